/*
 * Gson deserializer for a JSON array of vehicles. It drops any entry whose vehicleName matches the
 * app's terminal name, ignoring case. When the flag is set it also drops the vehicle currently
 * tracked by NewVehicleTrackingHandler. Every entry that remains is deserialized into VehicleInfo
 * through the Gson context.
 */
package de.garbenor.farmpilot.app.members;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import de.garbenor.farmpilot.app.AppStatus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Deserializes the vehicle list. Removes the vehicle running the app.
 */
public class VehicleDeserializer implements JsonDeserializer<List<VehicleInfo>> {

    // If this flag is true, VT will also filter trackedVehicle out if it is different from terminalName
    private boolean isFilterTrackedVehicleOut;
    public VehicleDeserializer(boolean isFilterTrackedVehicleOut) {
        this.isFilterTrackedVehicleOut = isFilterTrackedVehicleOut;
    }

    @Override
    public List<VehicleInfo> deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        // A null element yields a null list rather than an empty one.
        if(json == null)
            return null;

        final String appRunningOnVehicleName = AppStatus.getInstance().getTerminalName();
        ArrayList<VehicleInfo> ret = new ArrayList <>();
        NewTrackedVehicle trackedVehicle = NewVehicleTrackingHandler.getInstance().getTrackedVehicle();
        // With no tracked vehicle the name is "", so the second filter removes only vehicles with
        // an empty name.
        final String trackedVehicleName = trackedVehicle != null ? trackedVehicle.getName() : "";
        for(JsonElement element : json.getAsJsonArray())
        {
            // Each element must be an object with a string vehicleName. If the terminal name is
            // null, equalsIgnoreCase returns false and the first filter removes nothing.
            if(!element.getAsJsonObject().get("vehicleName").getAsString().equalsIgnoreCase(appRunningOnVehicleName)
                    && !(isFilterTrackedVehicleOut
                    && element.getAsJsonObject().get("vehicleName").getAsString().equalsIgnoreCase(trackedVehicleName)
            )){
                ret.add((VehicleInfo) context.deserialize(element, VehicleInfo.class));
            }
        }

        return ret;
    }
}
