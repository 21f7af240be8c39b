/*
 * Checks that another vehicle's marker appears on the main map only after the show-all-vehicles
 * setting is on, and that the marker moves when that vehicle moves.
 */
package de.garbenor.farmpilot.app.map;

import static org.junit.Assert.assertTrue;

import com.google.android.m4b.maps.model.Marker;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.fleet.OtherVehicle;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AllVehiclesOnMapJobTest {

    /** With the setting "show all vehicles", an online vehicle of the client shows on the main map and follows its position. */
    @Test
    public void anotherOnlineVehicleShowsOnTheMapWithTheSetting() throws Exception {
        AppHost host = new AppHost().shortIntervals().start();
        assertTrue(host.login("driver", "secret"));
        host.closeTaskDataNotice(60000);
        OtherVehicle other = new OtherVehicle();
        // Before the setting is on, the marker must not appear within 5 s, so runUntil returning
        // false is the expected outcome here.
        assertTrue(!host.runUntil(() -> markerAt(host, 52.5101, 7.9902), 5000));

        MyApplicationContext.getSharedPreferencesHandler().setShowAllVehicles(true);
        assertTrue(host.runUntil(() -> markerAt(host, 52.5101, 7.9902), 60000));
        assertTrue(AppHost.server().commands.contains("GetAllVehicleData"));
        other.moveTo(52.52, 8.01);
        // Requiring the old spot to be empty shows that the marker moved, rather than a second
        // marker being added.
        assertTrue(host.runUntil(() -> markerAt(host, 52.52, 8.01) && !markerAt(host, 52.5101, 7.9902), 60000));
    }

    /**
     * Searches the default map's markers for one within 1e-6 degrees of the point on both axes,
     * about 0.1 m of latitude.
     */
    private static boolean markerAt(AppHost host, double lat, double lng) {
        for (Marker m : MapProbe.objects(MapProbe.defaultMap(host), Marker.class)) {
            if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lng) < 1e-6) return true;
        }
        return false;
    }
}
