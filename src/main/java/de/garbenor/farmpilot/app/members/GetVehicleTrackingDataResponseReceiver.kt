/*
 * Applies a tracking-data response to the vehicle currently followed in NewVehicleTrackingHandler.
 * onReceive parses the "eventResult" JSON array. If the array is empty, no vehicle is followed, or
 * any step throws, the tracking database is cleared. Otherwise updateTrackingTaskset merges or
 * clears the task set and broadcasts a tasks-changed update, then updateVehicle writes position
 * and status, and finally the loading dialog is hidden.
 */
package de.garbenor.farmpilot.app.members

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.m4b.maps.model.LatLng

import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.enums.VehicleConnectionStatus
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml
import de.garbenor.farmpilot.app.parser.isoxml.DatabaseParser
import de.garbenor.farmpilot.app.parser.isoxml.DatabaseParserResultListener
import de.garbenor.farmpilot.app.tasks.UpdateInformation
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster

import org.json.JSONArray

class GetVehicleTrackingDataResponseReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            val eventResult = intent.extras!!.getString("eventResult")
            val resultArray = JSONArray(eventResult)
            val vehicle = NewVehicleTrackingHandler.instance.trackedVehicle
            // This early return also skips hiding the loading dialog.
            if(resultArray.length() == 0 || vehicle == null){
                DaoFactoryIsoXml.getInstanceTracking().clearDb()
                return
            }

            updateTrackingTaskset(resultArray)
            updateVehicle(resultArray, vehicle)

            AppLocalBroadcaster.broadcastHideLoadingStatusDialogIntent()
        } catch (e: Exception) {
            DaoFactoryIsoXml.getInstanceTracking().clearDb()
            e.printStackTrace()
        }
    }

    /**
     * Reads fixed positions: index 1 is latitude, 2 longitude and 3 the integer connection status;
     * index 0 is not read here.
     */
    fun updateVehicle(resultArray: JSONArray, trackedVehicle: NewTrackedVehicle) {
        trackedVehicle.location = LatLng(resultArray.getDouble(1), resultArray.getDouble(2))
        trackedVehicle.communicationStatus = VehicleConnectionStatus.fromInt(resultArray.getInt(3))
        NewVehicleTrackingHandler.instance.trackedVehicle = trackedVehicle
    }

    /**
     * Index 4, when present, holds the task-set text passed to DatabaseParser; a shorter array
     * clears the tracking database instead.
     */
    fun updateTrackingTaskset(resultArray: JSONArray) {
        if(resultArray.length() >= 5) {
            val parserResult = resultArray.getString(4)
            DatabaseParser.getInstance().parseAndMergeTrackingTaskset(
                MainActivity.getInstance(),
                parserResult,
                object : DatabaseParserResultListener {
                    override fun onParserFinished(information: UpdateInformation) {
                    }
                }
            )
        } else
            DaoFactoryIsoXml.getInstanceTracking().clearDb()
        // The change broadcast is sent with SUCCESS in both branches and is marked as a tracking
        // update.
        val information = UpdateInformation()
        information.status = UpdateInformation.UpdateStatus.SUCCESS
        information.isTrackingUpdate = true
        AppLocalBroadcaster.broadcastTasksChanged(information)
    }
}
