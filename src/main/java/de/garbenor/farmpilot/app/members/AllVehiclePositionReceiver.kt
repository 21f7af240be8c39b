/*
 * Turns a broadcast listing every fleet vehicle's last known position into NewTrackedVehicle
 * objects, then hands the filtered list to NewVehicleTrackingHandler in a single call. onReceive
 * reads the "resultList" JSON array and builds each vehicle through parseVehicleFromJson, which
 * uses getLocation and getLastPositionTime. It keeps only vehicles that have a position and a
 * terminal GUID and that are not this device's own terminal. Any parse error aborts the whole
 * batch, so the handler is then not updated.
 */
package de.garbenor.farmpilot.app.members

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.m4b.maps.model.LatLng

import de.garbenor.farmpilot.app.AppStatus
import de.garbenor.farmpilot.app.enums.VehicleConnectionStatus

import org.json.JSONArray
import org.json.JSONObject

class AllVehiclePositionReceiver : BroadcastReceiver() {
    companion object {
        private const val ID = "vehicleId"
        private const val COMM_STATUS = "communicationStatus"
        private const val VEHICLE_NAME = "vehicleName"
        private const val POS = "lastPositionLatLong"
        private const val POS_TIME = "lastPositionTime"
        private const val TERMINAL_GUID = "terminalGUId"
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            val result = intent.extras!!.getString("resultList")
            val resultList = JSONArray(result)
            val trackedVehicles = arrayListOf<NewTrackedVehicle>()
            for (i in 0 until resultList.length()) {
                // Each array element is read as a string and parsed again, so every element must
                // be JSON object text.
                val jsonVehicle = JSONObject(resultList.getString(i))
                val vehiclePo = parseVehicleFromJson(jsonVehicle)
                // A vehicle whose JSON lacked the GUID field keeps the default marker and is
                // dropped; the final check drops this device's own terminal.
                if (vehiclePo.location != null && vehiclePo.terminalGUId != "NOT INNITIALIZED" && vehiclePo.terminalGUId != AppStatus.getInstance().terminalGuid) {
                    trackedVehicles.add(vehiclePo)
                }
            }

            NewVehicleTrackingHandler.instance.setAllVehiclePositions(trackedVehicles)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * ID, communication status and name use getString, so a missing key throws; the exception is
     * caught in onReceive and the whole list is discarded.
     */
    private fun parseVehicleFromJson(vehicleJson: JSONObject): NewTrackedVehicle {
        val id = vehicleJson.getString(ID)
        val vehicle = NewTrackedVehicle(id)
        vehicle.location = getLocation(vehicleJson)
        vehicle.communicationStatus = VehicleConnectionStatus.fromString(vehicleJson.getString(COMM_STATUS))
        vehicle.name = vehicleJson.getString(VEHICLE_NAME)
        vehicle.latLongTimeInMillis = getLastPositionTime(vehicleJson)
        vehicle.terminalGUId = vehicleJson.optString(TERMINAL_GUID, "NOT INNITIALIZED")
        return vehicle
    }

    /**
     * Falls back to 0.0 when the time is missing or not numeric, so a bad timestamp alone does not
     * reject the vehicle.
     */
    private fun getLastPositionTime(vehicleJson: JSONObject): Double {
        var time = 0.0
        try {
            time = vehicleJson.getDouble(POS_TIME)
        } catch (e: Exception) {
        }
        return time
    }

    /**
     * Expects "lat,lng" text: "52.5,13.4" gives LatLng(52.5, 13.4), while an empty value, the
     * literal "null" or exactly 0,0 yields null, which the caller filters out.
     */
    private fun getLocation(vehiclePosition: JSONObject): LatLng? {
        val pos = vehiclePosition.getString(POS)
        if (pos.isNullOrEmpty() || vehiclePosition.getString(POS) == "null") return null
        val split = vehiclePosition.getString(POS).split(",").toTypedArray()
        val p = LatLng(split[0].toDouble(), split[1].toDouble())
        if (p.longitude == 0.0 && p.latitude == 0.0) return null
        return p
    }
}
