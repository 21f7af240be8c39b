/*
 * Holds a vehicle row for lists: either filled by Gson through the empty constructor, or copied
 * from a NewTrackedVehicle with its connection enum mapped to one of three status strings. The
 * terminal id is vehicleId with the "-clientId" suffix removed, and isMatchingTerminalId compares
 * against that value.
 */
package de.garbenor.farmpilot.app.members;

import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.settings.SharedPreferencesHandler;

/**
 * Used to represent vehicles in the vehicle list
 */
public class VehicleInfo {

    /**
     * These strings are the values SelectTerminalArrayAdapter switches on to choose a warning
     * icon.
     */
    public static final String STATUS_DISCONNECTED = "DISCONNECTED";
    public static final String STATUS_CONNECTED = "CONNECTED";
    public static final String STATUS_INACTIVE = "INACTIVE";


    public int gpsAccuracy;
    public String vehicleId;
    public String clientId;
    public String terminalGUId;
    public String communicationStatus;
    public String vehicleName;
    public LatLng location;
    SharedPreferencesHandler.VehicleLoadingStatus loadingStatus;

    /**
     * Create an empty representation of VehicleInfo to use for example for serialization/deserialization.
     */
    public VehicleInfo() {
    }

    public VehicleInfo(NewTrackedVehicle vehicle) {
        this.gpsAccuracy = vehicle.getGpsAccuracy();
        this.vehicleId = vehicle.getId();
        this.clientId = vehicle.getClientId();
        this.terminalGUId = vehicle.getTerminalGUId();
        // Only CONNECTED and DISCONNECTED keep their own string; every other status becomes
        // INACTIVE.
        switch (vehicle.getCommunicationStatus()) {
            case CONNECTED:
                this.communicationStatus = VehicleInfo.STATUS_CONNECTED;
                break;
            case DISCONNECTED:
                this.communicationStatus = VehicleInfo.STATUS_DISCONNECTED;
                break;
            default:
                this.communicationStatus = VehicleInfo.STATUS_INACTIVE;
                break;
        }
        this.vehicleName = vehicle.getName();
        this.location = vehicle.getLocation();
        this.loadingStatus = vehicle.getLoadingStatus();
    }

    /**
     * Gets the terminalId without the "-"+clientId extension
     *
     * @return the terminal id without client id.
     */
    public String getTerminalIdWithoutClientId() {
        // For example, vehicleId "T17-C3" with clientId "C3" gives "T17"; replace removes every
        // occurrence of the suffix, not only a trailing one.
        return vehicleId.replace("-" + clientId, "");
    }

    public boolean isMatchingTerminalId(String terminalId) {
        // A null id never matches, which is how the adapter shows no marker when no terminal id is
        // given.
        if (terminalId == null) {
            return false;
        }
        return terminalId.equals(getTerminalIdWithoutClientId());
    }

}
