/*
 * Turns a JSON array of tracked vehicles into NewTrackedVehicle objects and keeps only those
 * flagged as master or as the own vehicle. Each element is read field by field. A missing key or a
 * bad value drops just that element. Input that is not a JSON array yields an empty list.
 */
package de.garbenor.farmpilot.app.map.showmasters;

import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.members.NewTrackedVehicle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovedVehicleReader {
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String OWN_VEHICLE = "refVehicle";
    private static final String GROUP_ID = "groupId";
    private static final String LAT_LONG = "latLong";
    /**
     * latLong arrives as one string "lat,lng", split on this separator.
     */
    private static final String LAT_LONG_SEPARATOR = ",";
    private static final String LAT_LONG_TIME = "latLongTime";
    private static final String DIST_TO_REF = "distToRef";
    private static final String IS_MASTER = "master";
    private static final String SET_ID = "setId";
    private static final String JOB_ID = "jobId";
    private static final String JOB_NAME = "jobName";
    private static final String ADDRESS = "address";

    /**
     * Never returns null: parse errors are printed and the list holds whatever was collected
     * before and after them.
     */
    public static List<NewTrackedVehicle> getMastersAndSelf(String allApprovedVehicles) {
        List<NewTrackedVehicle> result = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(allApprovedVehicles);
            for (int i = 0; i < array.length(); i++) {
                try {
                    // Every key below is required, since getString, getBoolean, getDouble and
                    // getInt throw when a key is missing or cannot be converted.
                    JSONObject jsonVehicle = array.getJSONObject(i);
                    NewTrackedVehicle vehicle =
                            new NewTrackedVehicle(jsonVehicle.getString(ID));
                    vehicle.setName(jsonVehicle.getString(NAME));
                    vehicle.setOwnVehicle(jsonVehicle.getBoolean(OWN_VEHICLE));
                    vehicle.setGroupId(jsonVehicle.getString(GROUP_ID));
                    vehicle.setLocation(
                            new LatLng(
                                    Double.parseDouble(jsonVehicle.getString(LAT_LONG).split(LAT_LONG_SEPARATOR)[0]),
                                    Double.parseDouble(jsonVehicle.getString(LAT_LONG).split(LAT_LONG_SEPARATOR)[1])
                            )
                    );
                    vehicle.setLatLongTimeInMillis(jsonVehicle.getDouble(LAT_LONG_TIME));
                    vehicle.setDistToOwnVehicle(jsonVehicle.getInt(DIST_TO_REF));
                    vehicle.setSetId(jsonVehicle.getString(SET_ID));
                    vehicle.setJobId(jsonVehicle.getString(JOB_ID));
                    vehicle.setJobName(jsonVehicle.getString(JOB_NAME));
                    vehicle.setAddress(jsonVehicle.getString(ADDRESS));
                    vehicle.setMaster(jsonVehicle.getBoolean(IS_MASTER));

                    // Other approved vehicles are parsed in full but left out of the result.
                    if (vehicle.isMaster() || vehicle.isOwnVehicle()) {
                        result.add(vehicle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
