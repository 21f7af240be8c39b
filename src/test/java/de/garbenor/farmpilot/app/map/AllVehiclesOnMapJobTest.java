package de.garbenor.farmpilot.app.map;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.google.android.m4b.maps.model.Marker;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.fleet.OtherVehicle;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AllVehiclesOnMapJobTest {

    @Test
    public void withAllVehiclesShownAVehicleOutsideTheFleetIsDrawn() throws Exception {
        AppHost host = new AppHost().start();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_key_map_show_all_vehicles", true).commit();
        assertTrue(host.login("driver", "secret"));
        // a vehicle of the client, in no fleet of the app's vehicle
        OtherVehicle other = new OtherVehicle();
        other.moveTo(52.5205, 7.9777);
        assertTrue(host.runUntil(() -> {
            for (Marker m : MapProbe.objects(MapProbe.defaultMap(host), Marker.class)) {
                if (Math.abs(m.getPosition().latitude - 52.5205) < 1e-6 && Math.abs(m.getPosition().longitude - 7.9777) < 1e-6) return true;
            }
            return false;
        }, 60000));
        assertTrue(AppHost.server().commands.contains("GetAllVehicleData"));
    }
}
