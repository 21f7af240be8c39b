/*
 * Turns on the driving lock and feeds simulated GPS fixes fast enough to trigger it. It then
 * checks that the locking screen appears, and that it goes away once the fast fixes stop.
 */
package de.garbenor.farmpilot.app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class DrivingLockJobTest {

    @Test
    public void drivingFastLocksTheScreenUntilTheVehicleSlowsDown() throws Exception {
        AppHost host = new AppHost();
        // The preference is committed before start so the app reads it when it starts up.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("pref_lock_app_driving_to_fast", true).commit();
        host.start();
        assertTrue(host.login("driver", "secret"));
        // The condition never holds, so this only lets the app run for 2 s after login before any
        // fix arrives.
        host.runUntil(() -> false, 2000);

        // Six fixes 50 m apart every 3 s: 60 km/h.
        LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        long time = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            // Each step north is 0.00045 degrees, and at about 111 km per degree that gives
            // roughly 50 m.
            location.setLatitude(52.0 + i * 0.00045);
            location.setLongitude(8.0);
            location.setAccuracy(5);
            location.setTime(time + i * 3000L);
            location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
            // Advancing the main looper by 3 s per fix keeps the simulated clock in step with the
            // fix times, which are also 3000 ms apart.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        }
        View lock = host.activity().findViewById(R.id.lockingScreenDrivingClickView);
        assertTrue(lock != null && lock.isShown());

        // No more fast fixes: the lock ends after its 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Eleven seconds leave a one-second margin past the end of the lock.
        assertEquals(View.GONE, host.activity().findViewById(R.id.lockingScreenContainer).getVisibility());
    }
}
