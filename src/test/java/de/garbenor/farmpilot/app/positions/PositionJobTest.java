package de.garbenor.farmpilot.app.positions;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PositionJobTest {

    @Test
    public void fedGpsPositionsReachTheServer() throws Exception {
        AppHost host = new AppHost().shortIntervals().start();
        assertTrue(host.login("driver", "secret"));
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5071);
        location.setLongitude(8.0042);
        location.setAccuracy(3f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        ServerState state = AppHost.server().getState();
        assertTrue(host.runUntil(() -> {
            for (ServerState.Session session : state.sessions.values()) {
                for (double[] p : session.vehicle.positions) {
                    if (Math.abs(p[0] - 52.5071) < 1e-5 && Math.abs(p[1] - 8.0042) < 1e-5) return true;
                }
            }
            return false;
        }, 80000));
        assertTrue(AppHost.server().commands.contains("PositionV2"));
    }
}
