/*
 * Checks the position history. With the history preference on, two GPS fixes fed after the task
 * set has loaded must both be stored as PositionHistoryPoint rows. The map must then show a
 * polyline that contains both fixes. The preference is set before login, and the fixes come after
 * the task set, because loading a task set clears the history.
 */
package de.garbenor.farmpilot.app.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Polyline;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PositionHistoryPoint;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class PositionHistoryJobTest {

    @Test
    public void eachFixIsStoredAndDrawnAsTheHistoryLine() throws Exception {
        AppHost host = new AppHost().start();
        // Set before login so it is in place when the map and the history start working with it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_key_map_show_location_history", true).commit();
        assertTrue(host.login("driver", "secret"));
        // a new task set clears the history, so the fixes come after it is loaded
        assertTrue(host.runUntil(() -> !de.garbenor.farmpilot.app.tasks.TaskSetHandler.getInstance()
                .getTaskContaining(new LatLng(52.511, 7.988)).isEmpty(), 40000));
        MapProbe.feed(host, 52.5000, 7.9800, 0f);
        // Runs the main looper 3.1 s ahead on Robolectric's clock, so the two fixes reach the app
        // 3.1 s apart rather than at the same instant.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        MapProbe.feed(host, 52.5010, 7.9810, 0f);
        // A fixed one-second run lets the second fix be processed before the database is read.
        host.runUntil(() -> false, 1000);
        boolean first = false, second = false;
        for (PositionHistoryPoint p : DaoFactoryIsoXml.getInstanceProductive().getExtendedPositionHistoryPointDao().getAllPositionHistoryPoints()) {
            // Each fix is matched by latitude alone within 1e-9, and any stored point can satisfy
            // it.
            first |= Math.abs(p.getLatitude() - 52.5000) < 1e-9;
            second |= Math.abs(p.getLatitude() - 52.5010) < 1e-9;
        }
        assertTrue(first && second);
        GoogleMap map = MapProbe.defaultMap(host);
        assertTrue(host.runUntil(() -> {
            for (Polyline line : MapProbe.objects(map, Polyline.class)) {
                // LatLng equality is exact, so the line must hold the fed coordinates without
                // rounding.
                if (line.getPoints().contains(new LatLng(52.5000, 7.9800)) && line.getPoints().contains(new LatLng(52.5010, 7.9810))) return true;
            }
            return false;
        }, 5000));
    }
}
