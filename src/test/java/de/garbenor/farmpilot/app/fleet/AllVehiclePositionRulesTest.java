/*
 * Checks which entries of a vehicle list handed to AllVehiclePositionReceiver end up among the
 * vehicles NewVehicleTrackingHandler offers for the map. vehicle() builds each entry as a JSON
 * object. Each entry is turned into a string and put into a JSON array, which travels as the
 * "resultList" intent extra the receiver reads. The own terminal GUID is set first, because one
 * entry carries it and must be dropped.
 */
package de.garbenor.farmpilot.app.fleet;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.members.AllVehiclePositionReceiver;
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/** The rule by which the client's vehicle list (GetAllVehicleData) becomes other vehicles on the map. */
@RunWith(AppTestRunner.class)
public class AllVehiclePositionRulesTest {

    @Test
    public void allVehiclesLeaveOutTheOwnTerminalAndVehiclesWithoutPositionOrTerminal() throws Exception {
        // Must be set before onReceive, since V5 carries this GUID and is expected to be left out
        // as the own vehicle.
        AppStatus.getInstance().setTerminalGuid("own");
        // One entry per case: only V1 is kept. V2 has an empty position, V3 sits at 0,0, V4
        // carries the not-initialized GUID text and V5 the own GUID.
        JSONArray list = new JSONArray()
                .put(vehicle("V1", "52.5,8.0", "g1").toString())
                .put(vehicle("V2", "", "g2").toString())
                .put(vehicle("V3", "0,0", "g3").toString())
                .put(vehicle("V4", "52.6,8.1", "NOT INNITIALIZED").toString())
                .put(vehicle("V5", "52.7,8.2", "own").toString());
        new AllVehiclePositionReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent().putExtra("resultList", list.toString()));
        // Comparing the id key set fails on a missing V1 as well as on any extra vehicle.
        assertEquals(new HashSet<>(Arrays.asList("V1")), NewVehicleTrackingHandler.getInstance().getAllMembersToDisplayOnMap().keySet());
    }

    private static JSONObject vehicle(String id, String position, String guid) throws Exception {
        // Status, name and time are the same for every entry, so the cases differ only in position
        // and GUID.
        return new JSONObject().put("vehicleId", id).put("communicationStatus", "CONNECTED").put("vehicleName", id)
                .put("lastPositionLatLong", position).put("lastPositionTime", 0).put("terminalGUId", guid);
    }

}
