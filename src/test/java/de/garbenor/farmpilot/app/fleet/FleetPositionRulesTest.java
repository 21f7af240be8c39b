/*
 * Checks how master/slave fleet positions reach NewVehicleTrackingHandler. They are passed to
 * SuperFleetMemberPositionReceiver as a "resultList" JSON array of member strings. The same intent
 * is delivered twice: without a task set id no other member is kept, and with one both master and
 * slave show. The slave preference is then switched off without a new delivery.
 * getMembersToDisplayOnMap must therefore honour the setting at read time, not when positions
 * arrive.
 */
package de.garbenor.farmpilot.app.fleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler;
import de.garbenor.farmpilot.app.members.SuperFleetMemberPositionReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/** The rules by which the fleet positions (Getmasterslavepositions) become vehicles on the map. */
@RunWith(AppTestRunner.class)
public class FleetPositionRulesTest {

    @Test
    public void fleetPositionsCountOnlyWithATaskSetAndShowSlavesOnlyWithTheSetting() throws Exception {
        AppStatus.getInstance().setTaskSetId(null);
        // OWN is the reference vehicle, MASTER has the master flag and SLAVE has workState 1.
        JSONArray list = new JSONArray()
                .put(member("OWN", false, 0, true).toString())
                .put(member("MASTER", true, 0, false).toString())
                .put(member("SLAVE", false, 1, false).toString());
        Intent intent = new Intent().putExtra("resultList", list.toString());
        new SuperFleetMemberPositionReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        // With a null task set id, the whole list is ignored, master and slave included.
        assertTrue(NewVehicleTrackingHandler.getInstance().getMembersWithoutOwn().isEmpty());

        AppStatus.getInstance().setTaskSetId("1000");
        new SuperFleetMemberPositionReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        // OWN is absent because, as the reference vehicle, it is the own one and not shown as
        // another member.
        assertEquals(new HashSet<>(Arrays.asList("MASTER", "SLAVE")), NewVehicleTrackingHandler.getInstance().getMembersToDisplayOnMap().keySet());
        // commit rather than apply, so the value is written before the next assertion reads the
        // display members.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_map_show_slave_vehicles", false).commit();
        assertEquals(new HashSet<>(Arrays.asList("MASTER")), NewVehicleTrackingHandler.getInstance().getMembersToDisplayOnMap().keySet());
    }

    private static JSONObject member(String id, boolean master, int workState, boolean own) throws Exception {
        // Position, distances and status are the same for all members, so only id, master flag,
        // workState and refVehicle vary between the cases.
        return new JSONObject().put("id", id).put("name", id).put("latLong", "52.5,8.0").put("commStatus", 1)
                .put("gpsAcc", JSONObject.NULL).put("workState", workState).put("distToMas", "100").put("durToMas", 10)
                .put("dirToMas", "0").put("distToRef", 100).put("address", "").put("loadStatus", "-")
                .put("master", master).put("groupId", "G1").put("refVehicle", own);
    }
}
