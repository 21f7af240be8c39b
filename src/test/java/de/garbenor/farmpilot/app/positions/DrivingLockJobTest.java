/*
 * Checks the driving lock: with the lock preference on before startup, a logged-in app fed a run
 * of fast GPS fixes shows the locking screen, and a run of slow fixes hides it again. Each fix
 * enters through the location manager's shadow in feed. After each fix the main looper idles past
 * the request interval, so the app takes one fix before the next arrives.
 */
package de.garbenor.farmpilot.app.positions;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DrivingLockJobTest {

    @Test
    public void drivingFasterThan30KmhLocksTheScreenAndSlowingDownUnlocksIt() throws Exception {
        AppHost host = new AppHost();
        // Written and committed before start, so the app sees the lock as enabled from the moment
        // it starts.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_lock_app_driving_to_fast", true).commit();
        host.start();
        assertTrue(host.login("driver", "secret"));
        long t0 = System.currentTimeMillis();
        // 15 m a second: 54 km/h
        for (int i = 0; i < 6; i++) {
            // Each step adds 0.000135° of latitude, about 15 m at roughly 111 km per degree, while
            // the fix time grows by 1000 ms.
            feed(host, 52.5000 + i * 0.000135, 7.9800, t0 + i * 1000L);
            // the location request's interval (3 s) passes before the next fix
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        }
        assertTrue(host.runUntil(() -> host.activity().findViewById(R.id.lockingScreenContainer).isShown(), 5000));
        // 1.5 m a second: 5.4 km/h
        for (int i = 6; i < 12; i++) {
            // Continues from the last fast fix at i = 5, so i = 6 lands one 0.0000135° step (about
            // 1.5 m) beyond it and the track has no jump.
            feed(host, 52.5000 + 5 * 0.000135 + (i - 5) * 0.0000135, 7.9800, t0 + i * 1000L);
            // the location request's interval (3 s) passes before the next fix
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        }
        assertTrue(host.runUntil(() -> !host.activity().findViewById(R.id.lockingScreenContainer).isShown(), 5000));
    }

    private static void feed(AppHost host, double lat, double lng, long time) {
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(4f);
        location.setTime(time);
        // Elapsed realtime comes from the shadowed clock, which the idle calls move on by 3.1 s
        // each, while the wall-clock time passed in steps by exactly one second.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
    }
}
