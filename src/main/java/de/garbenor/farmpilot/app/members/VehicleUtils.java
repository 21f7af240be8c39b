/*
 * Fetches the fleet's vehicles from the server and turns the JSON result into VehicleInfo lists.
 * requestAllVehiclesForMasterSwitch sends a get-all-master-member event, parses the reply through
 * getVehicleListFromEventResultList, drops the current master by name and hands the rest to the
 * master-switch dialog. Parsing uses a VehicleDeserializer built with the includeMasters flag, and
 * extractDisconnectedVehicles filters an already parsed list.
 */
package de.garbenor.farmpilot.app.members;

import android.content.Intent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.members.selforganizingfleet.SelfOrganizingFleetHandler;
import de.garbenor.farmpilot.app.utils.JSONUtils;
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class VehicleUtils {

    /**
     * Requests all master and member vehicles from the server and displays them, without the current master, in the
     * displaySwitchMasterDialog.
     */
    public static void requestAllVehiclesForMasterSwitch() {
        // A terminal that is itself master only sees an error toast and sends no request.
        if (AppStatus.getInstance().isMaster()) {
            Toast.makeText(MainActivity.getInstance(), R.string.change_master_error_no_fleet_member,
                    Toast.LENGTH_LONG).show();
            return;
        }
        ServerConnector.OnResultRecivedListener listener = new ServerConnector.OnResultRecivedListener() {
            @Override
            public void onSuccess(String communicationDataId, String command, String resultList) {
                try {
                    // Parsing runs with includeMasters false; any exception from parsing or from
                    // showing the dialog is only printed, so no dialog appears then.
                    List<VehicleInfo> vehicleList = getVehicleListFromEventResultList(resultList, false);
                    SelfOrganizingFleetHandler.displaySwitchMasterDialog(getListWithoutMaster(vehicleList));
                } catch (Exception e) {
                    e.printStackTrace();
                } 
            }

            private List<VehicleInfo> getListWithoutMaster(List<VehicleInfo> vehicleList) {
                String ownMasterTerminalId = AppStatus.getInstance().getMasterName();
                // Without a known master name the list is returned unchanged; otherwise every
                // vehicle whose vehicleName equals it is removed, including duplicates of that
                // name.
                if (ownMasterTerminalId != null && !ownMasterTerminalId.isEmpty()) {
                    List<VehicleInfo> newList = new ArrayList<>();
                    for (VehicleInfo vehicle : vehicleList) {
                        if (!vehicle.vehicleName.equals(ownMasterTerminalId)) {
                            newList.add(vehicle);
                        }
                    }
                    vehicleList = newList;
                }
                return vehicleList;
            }


            @Override
            public void onFailure(String communicationDataId, String command, String errorMessage) {
                // Failures such as event timeouts are ignored
            }

        };
        // The wait time is 15 * 1000 + 5000 = 20000 ms, and the UI stays blocked while the event
        // is pending.
        ServerConnector.sendEventAndBlockUi(JSONUtils.createGetAllMasterMemberEventJson(), listener, MainActivity
                        .getInstance(), 15
                        * 1000 + 5000
                , true);
    }

    public static List<VehicleInfo> getVehicleListFromEventResultList(Intent serverIntent, boolean includeMasters) {
        // The intent must carry extras, since the "resultList" string is read from them directly.
        String resultsList = serverIntent.getExtras().getString("resultList");
        return getVehicleListFromEventResultList(resultsList, includeMasters);
    }

    public static List<VehicleInfo> getVehicleListFromEventResultList(String resultList, boolean includeMasters) {
        List<VehicleInfo> vehicleList = new ArrayList<VehicleInfo>();
        // A null or empty result gives an empty list without calling Gson, so callers never
        // receive null from this branch.
        if (resultList != null && !resultList.equals("")) {
            // The TypeToken keeps the generic list type, so the adapter registered for it handles
            // the whole array.
            Type vehicleListType = new TypeToken<ArrayList<VehicleInfo>>() {
            }.getType();
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(vehicleListType, new VehicleDeserializer(includeMasters));
            Gson vehicleGson = gsonBuilder.create();
            vehicleList = vehicleGson.fromJson(resultList, vehicleListType);
        }

        return vehicleList;
    }

    // Either disconnected vehicles or a specific vehicle is returned by using the terminalId
    public static List<VehicleInfo> extractDisconnectedVehicles(List<VehicleInfo> vehicles, String terminalId) {
        List<VehicleInfo> returnList = new ArrayList<>();
        for (VehicleInfo vehicleInfo : vehicles) {
            // The constant-first equals also works when communicationStatus is null; a vehicle
            // both disconnected and matching is added only once.
            if ("DISCONNECTED".equals(vehicleInfo.communicationStatus) || vehicleInfo
                    .isMatchingTerminalId(terminalId)) {
                returnList.add(vehicleInfo);
            }
        }
        return returnList;
    }
}
