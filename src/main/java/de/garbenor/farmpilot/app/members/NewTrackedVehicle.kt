/*
 * Mutable model of one tracked vehicle: identity, position, connection state, job and load
 * details, plus distance and duration values. Its setters guard the state: location and direction
 * ignore null, and distance and duration ignore negative values, so each keeps its last accepted
 * value. Formatting helpers render these values for display. Comparison helpers decide identity
 * and fleet membership from id, clientId and groupId.
 */
package de.garbenor.farmpilot.app.members

import com.google.android.m4b.maps.model.LatLng

import de.garbenor.farmpilot.app.enums.VehicleConnectionStatus
import de.garbenor.farmpilot.app.enums.VehicleType
import de.garbenor.farmpilot.app.settings.SharedPreferencesHandler

class NewTrackedVehicle(val id: String) {
    /**
     * Assigning null leaves the previous position in place, so once a position is set it can be
     * replaced but never cleared.
     */
    var location: LatLng? = null
        set(value) {
            if(value != null)
                field = value
        }
    var gpsAccuracy = 0
    var clientId: String = "NOT INNITIALIZED"
    var terminalGUId: String = "NOT INNITIALIZED"
    var communicationStatus = VehicleConnectionStatus.UNKNOWN
    var name: String? = null
    var isMaster = false

    var distToOwnVehicle = 0
    private var durationIsSec = 0
    var latLongTimeInMillis: Double = 0.0
    var isOwnVehicle = false

    private var distanceInMeters = 0

    var vehicleType: VehicleType? = null
    var jobId: String? = null
    var setId: String? = null
    var jobName: String? = null
    var address: String? = null

    var loadStatusTime: Long = 0
    var loadingStatus: SharedPreferencesHandler.VehicleLoadingStatus = SharedPreferencesHandler.VehicleLoadingStatus.EMPTY

    var direction: Direction? = Direction.UNDEFINED
        set(value) {
            if(value != null)
                field = value
        }

    var groupId: String? = null

    /**
     * Copies the shared fields from a VehicleInfo; a null loading status falls back to EMPTY.
     */
    constructor(vehicleInfo : VehicleInfo) : this(vehicleInfo.vehicleId) {
        gpsAccuracy = vehicleInfo.gpsAccuracy
        clientId = vehicleInfo.clientId
        terminalGUId = vehicleInfo.terminalGUId
        communicationStatus = VehicleConnectionStatus.fromString(vehicleInfo.communicationStatus)
        name = vehicleInfo.vehicleName
        location = vehicleInfo.location
        loadingStatus = vehicleInfo.loadingStatus ?: SharedPreferencesHandler.VehicleLoadingStatus.EMPTY
    }

    /**
     * Formats seconds as hours:minutes and drops leftover seconds: 1800 gives "00:30", and 3725
     * gives 62 minutes, rest 2, hours 1, so "01:02".
     */
    fun getDurationAsString(): String {
        if(durationIsSec < 0)
            return "--:--"

        var quotient = durationIsSec / 60
        if(quotient <= 59)
            return "00:" + getAs2Decimal(quotient)
        val rest = quotient % 60;
        quotient = (quotient - rest) / 60
        return "" + getAs2Decimal(quotient) + ":" + getAs2Decimal(rest)
    }

    private fun getAs2Decimal(number: Int): String {
        return if(number <= 9) "0" + number else "" + number
    }

    /**
     * Kilometres come from integer division, so 999 gives "999 m" and 1500 gives "1 km".
     */
    fun getDistanceAsString(): String {
        if(distanceInMeters < 1000)
            return "" + distanceInMeters + " m"
        return "" + (distanceInMeters / 1000) + " km"
    }

    fun setDistanceInMeters(dist: Int) {
        if(dist >= 0)
            distanceInMeters = dist
    }

    fun setDurationIsSec(dur: Int) {
        if(dur >= 0)
            durationIsSec = dur
    }

    fun getDurationIsSec() = durationIsSec

    fun getDistanceInMeters() = distanceInMeters

    /**
     * Removes "-clientId" from the id, so id "T7-42" with clientId "42" gives "T7".
     */
    fun getTerminalIdWithoutClientId() : String {
        return id.replace("-$clientId", "")
    }

    fun isMatchingTerminalId(terminalId : String?) : Boolean {
        if (terminalId == null)
            return false
        return terminalId == getTerminalIdWithoutClientId()
    }

    /**
     * Two null group ids count as the same fleet, here and in isMemberOfSameFleet.
     */
    fun isMemberOfFleet(groupId: String?) : Boolean {
        return this.groupId == groupId
    }

    fun isMemberOfSameFleet(other: NewTrackedVehicle?) : Boolean {
        if(other == null)
            return false
        return groupId == other.groupId
    }

    /**
     * True only when this vehicle has the master flag and shares the other vehicle's group id.
     */
    fun isMasterOf(other: NewTrackedVehicle) : Boolean {
        return isMemberOfSameFleet(other) && isMaster
    }

    /**
     * Requires both an equal id and an equal group id.
     */
    fun isSameVehicle(other: NewTrackedVehicle?): Boolean {
        if(other == null)
            return false
        return other.id == id && other.groupId == groupId
    }

    companion object {
        const val TERMINAL_GUID_NOT_INITIALIZED = "NOT INNITIALIZED"
        @JvmStatic
        val STATUS_CONNECTED: String = "CONNECTED"
        @JvmStatic
        val STATUS_INACTIVE: String = "INACTIVE"
        @JvmStatic
        val STATUS_DISCONNECTED: String = "DISCONNECTED"
    }
}
