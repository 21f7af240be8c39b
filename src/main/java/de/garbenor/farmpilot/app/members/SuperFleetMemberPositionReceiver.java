/*
 * Receives a broadcast whose "resultList" extra holds a JSON array of vehicles. It parses each
 * entry into a NewTrackedVehicle and hands two lists to the NewVehicleTrackingHandler singleton:
 * the vehicles with a usable location and the master vehicles. Broadcasts are ignored while no
 * task set is active. Required keys are read with throwing getters, so one malformed vehicle
 * aborts the whole batch; onReceive prints the exception and the handler receives nothing from
 * that broadcast. Optional or unparsable fields fall back to defaults: 0 for GPS accuracy and load
 * status time, -1 for distance and direction, and BREAK for loading status.
 */
package de.garbenor.farmpilot.app.members;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.enums.VehicleConnectionStatus;
import de.garbenor.farmpilot.app.enums.VehicleType;
import de.garbenor.farmpilot.app.settings.SharedPreferencesHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * It is notified when new vehicle data in SuperFleet are fetched.
 */
public class SuperFleetMemberPositionReceiver extends BroadcastReceiver {

    // Json Tags

    private final static String WORK_STATE = "workState";
    /**
     * JSON keys used in each vehicle object of the result list.
     */
    private final static String LAT_LONG = "latLong";
    private final static String COMM_STATUS = "commStatus";
    private final static String DUR_TO_MASTER = "durToMas";
    private final static String DIST_TO_MASTER = "distToMas";
    private final static String NAME = "name";
    private final static String GPS_ACC = "gpsAcc";
    private final static String ID = "id";
    private final static String DIR_TO_MASTER = "dirToMas";
    private final static String DIST_TO_REF = "distToRef";
    private final static String ADDRESS = "address";
    private final static String LOAD_STATUS = "loadStatus";
    private final static String LOAD_STATUS_TIME = "loadStatusTime";
    private final static String IS_MASTER = "master";
    private final static String GROUP_ID = "groupId";
    private final static String OWN_VEHICLE = "refVehicle";
    

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            // Without an active task set there is nothing to track, so the broadcast is dropped
            // before parsing.
            if (AppStatus.getInstance().getTaskSetId() == null) {
                return;
            }

            Bundle bundle = intent.getExtras();

            String resultList = bundle.getString("resultList");

            JSONArray resultListVehicles = new JSONArray(resultList);

            ArrayList<NewTrackedVehicle> trackedVehicles =
                    new ArrayList<NewTrackedVehicle>();

            ArrayList<NewTrackedVehicle> masters =
                    new ArrayList<>();

            // getString also returns the JSON text of a nested object, so each element may be an
            // object or a string that contains one.
            for (int i = 0; i < resultListVehicles.length(); i++) {
                NewTrackedVehicle trackedVehicle =
                        parseVehicleFromJson(
                                new JSONObject(resultListVehicles.getString(i)));

                // Masters are collected even when they have no location, while the tracked list
                // keeps only vehicles whose position is not 0,0.
                if (trackedVehicle.isMaster()) {
                    masters.add(trackedVehicle);
                }

                if (trackedVehicle.getLocation() != null) {
                    trackedVehicles.add(trackedVehicle);
                }

            }

            // A missing extra reads as false.
            boolean update = bundle.getBoolean("farmpilot.update.timeline");

            boolean showArrow = bundle.getBoolean("farmpilot.update.timeline");

            // Members are set before masters, and both are set only after every element has
            // parsed.
            NewVehicleTrackingHandler.getInstance().setMembers(trackedVehicles,
                    update, showArrow);
            NewVehicleTrackingHandler.getInstance().setMasters(masters);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private NewTrackedVehicle parseVehicleFromJson(JSONObject vehicleJSON) throws
            JSONException {

        NewTrackedVehicle trackedVehicle =
                new NewTrackedVehicle(vehicleJSON.getString(ID));

        trackedVehicle.setLocation(getLocation(vehicleJSON));

        // commStatus arrives as a string and is parsed here; a NumberFormatException is not caught
        // here and reaches onReceive.
        trackedVehicle.setCommunicationStatus(
                VehicleConnectionStatus.fromInt(
                        Integer.parseInt(vehicleJSON.getString(COMM_STATUS))));

        trackedVehicle.setName(vehicleJSON.getString(NAME));

        // isNull is also true for an absent key, so a missing or null accuracy becomes 0.
        trackedVehicle.setGpsAccuracy(vehicleJSON.isNull(GPS_ACC) ?
                0 : vehicleJSON.getInt(GPS_ACC));

        trackedVehicle.setVehicleType(VehicleType.fromInt(
                vehicleJSON.getInt(WORK_STATE)));

        trackedVehicle.setDistanceInMeters(getDistanceToMaster(vehicleJSON));

        trackedVehicle.setDistToOwnVehicle(vehicleJSON.getInt(DIST_TO_REF));

        trackedVehicle.setDurationIsSec(getDurationIsSec(vehicleJSON));

        trackedVehicle.setDirection(getDirection(vehicleJSON));

        trackedVehicle.setAddress(vehicleJSON.getString(ADDRESS));

        trackedVehicle.setLoadStatusTime(getLoadStatusTime(vehicleJSON));

        trackedVehicle.setMaster(vehicleJSON.getBoolean(IS_MASTER));

        trackedVehicle.setGroupId(vehicleJSON.getString(GROUP_ID));

        trackedVehicle.setOwnVehicle(vehicleJSON.getBoolean(OWN_VEHICLE));

        trackedVehicle.setLoadingStatus(getVehicleLoadingStatus(vehicleJSON));


        return trackedVehicle;
    }

    private SharedPreferencesHandler.VehicleLoadingStatus getVehicleLoadingStatus(
            JSONObject vehicleJSON) throws JSONException {

        SharedPreferencesHandler.VehicleLoadingStatus loadingStatus =
                SharedPreferencesHandler.VehicleLoadingStatus.BREAK;

        // "-" marks a status that was never set, and it keeps the BREAK default.
        if (vehicleJSON.getString(LOAD_STATUS).equals("-")) {
            Log.w(getClass().getName(), "loadingStatusValue not set");
        } else {
            try {
                loadingStatus = SharedPreferencesHandler.VehicleLoadingStatus
                        .getByValue(vehicleJSON.getInt(LOAD_STATUS));
            } catch (Exception ex) {
                Log.w(getClass().getName(), "loadingStatusValue could not be parsed [" +
                        vehicleJSON.getString(LOAD_STATUS) + "]", ex);
            }
        }
        return loadingStatus;
    }

    private long getLoadStatusTime(JSONObject vehicleJSON) throws JSONException {
        long loadStatusTime = 0L;
        if (vehicleJSON.has(LOAD_STATUS_TIME)) {
            String loadStatusTimeJSON =
                    vehicleJSON.getString(LOAD_STATUS_TIME);
            // A JSON null comes back from getString as the text "null", so this treats it like a
            // missing key and leaves the time at 0.
            if (loadStatusTimeJSON != null && !loadStatusTimeJSON.equals(
                    "null")) {
                try {
                    loadStatusTime = Long.parseLong(loadStatusTimeJSON);
                } catch (NumberFormatException ex) {
                    Log.w(getClass().getSimpleName(), ex.getMessage(), ex);
                }
            }
        }
        return loadStatusTime;
    }

    private Direction getDirection(JSONObject vehicleJSON) throws JSONException {
        int directionValue = -1;
        try {
            // Read as a string and parsed, so a JSON null or non-numeric text falls back to -1
            // instead of aborting the vehicle.
            directionValue = Integer.parseInt(vehicleJSON.getString
                    (DIR_TO_MASTER));
        } catch (NumberFormatException ex) {
            Log.e(getClass().getName(), "directionvalue could not be parsed",
                    ex);
            directionValue = -1;
        }

        return Direction.Companion.getByValue(directionValue);
    }

    private int getDurationIsSec(JSONObject vehicleJSON) throws JSONException {
        // A missing key throws a JSONException that aborts the batch; unlike distance there is no
        // fallback.
        int durationInSec = vehicleJSON.getInt(DUR_TO_MASTER);

        return durationInSec;
    }

    private int getDistanceToMaster(JSONObject vehicleJSON) throws JSONException {
        int distanceInMeters = -1;
        try {
            // For example, a JSON null gives "null", which fails to parse and yields -1.
            distanceInMeters = Integer.parseInt(vehicleJSON.getString
                    (DIST_TO_MASTER));
        } catch (NumberFormatException ex) {
            Log.e(getClass().getName(), "Distance could not be parsed", ex);
            distanceInMeters = -1;
        }
        return distanceInMeters;
    }

    private LatLng getLocation(JSONObject vehicleJSON) throws JSONException {
        // Expects "lat,lng": "52.1,9.3" gives lat 52.1 and lng 9.3. A value without a comma throws
        // ArrayIndexOutOfBoundsException, which is caught only in onReceive.
        String latStr = vehicleJSON.getString(LAT_LONG).split(",")[0];
        String lngStr = vehicleJSON.getString(LAT_LONG).split(",")[1];

        LatLng latLng = new LatLng(Double.valueOf(latStr),
                Double.valueOf(lngStr));

        // 0,0 is taken as no fix, and the null location keeps the vehicle out of the tracked list.
        if (latLng.longitude == 0 && latLng.latitude == 0) {
            latLng = null;
        }
        return latLng;
    }

}
