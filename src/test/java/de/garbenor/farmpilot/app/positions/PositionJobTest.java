/*
 * Checks that one fed GPS fix reaches the test server: after login with short intervals, the
 * server state is polled for up to 80 s until some session's vehicle holds that position, then the
 * PositionV2 command must be logged.
 */
package de.garbenor.farmpilot.app.positions;

import static org.junit.Assert.assertTrue;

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
        host.gps(52.5071, 8.0042);
        ServerState state = AppHost.server().getState();
        assertTrue(host.runUntil(() -> {
            for (ServerState.Session session : state.sessions.values()) {
                for (double[] p : session.vehicle.positions) {
                    // A tolerance of 1e-5 degrees, about 1.1 m of latitude, absorbs rounding on
                    // the way to the server.
                    if (Math.abs(p[0] - 52.5071) < 1e-5 && Math.abs(p[1] - 8.0042) < 1e-5) return true;
                }
            }
            return false;
        }, 80000));
        assertTrue(AppHost.server().commands.contains("PositionV2"));
    }
}
