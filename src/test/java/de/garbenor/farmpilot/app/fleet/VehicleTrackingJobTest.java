/*
 * Covers tracking of a picked vehicle across a paused screen and a server error. Reflection on the
 * replacement server's private "server" field and "handle" method swaps its HTTP context. The new
 * context blocks every request until a latch is released and can answer a single request with 503.
 * The test pauses the activity while the vehicle list is held back, then checks the loading dialog
 * goes. It then picks "Tractor 1" and follows its position through moves, including one after the
 * failed request.
 */
package de.garbenor.farmpilot.app.fleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;
import de.garbenor.farmpilot.app.members.NewTrackedVehicle;
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler;
import de.garbenor.farmpilot.app.members.VehicleInfo;
import de.garbenor.farmpilot.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(AppTestRunner.class)
public class VehicleTrackingJobTest {

    @Test
    public void aPickedVehicleIsTrackedPeriodically() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        OtherVehicle other = new OtherVehicle();

        // The server's context is wrapped: it holds the app's requests back until released, and can
        // answer one with HTTP 503.
        ReplacementServer server = AppHost.server();
        // Reflection reaches the private HttpServer and request handler, so the context can be
        // swapped while passed requests are still handled as before.
        Field field = ReplacementServer.class.getDeclaredField("server");
        Method handle = ReplacementServer.class.getDeclaredMethod("handle", HttpExchange.class);
        field.setAccessible(true);
        handle.setAccessible(true);
        HttpServer http = (HttpServer) field.get(server);
        CountDownLatch held = new CountDownLatch(1);
        AtomicBoolean hiccup = new AtomicBoolean(false);
        // The old context must go first: createContext throws for a path that is already
        // registered.
        http.removeContext(ReplacementServer.PATH);
        http.createContext(ReplacementServer.PATH, exchange -> {
            try {
                // Every request waits here until held is counted down; afterwards await returns at
                // once.
                held.await();
                // getAndSet clears the flag in the same step, so exactly one request gets the 503
                // and the test can poll the flag to see it happened.
                if (hiccup.getAndSet(false)) {
                    // 11 is the byte length of "Unavailable".
                    exchange.sendResponseHeaders(503, 11);
                    exchange.getResponseBody().write("Unavailable".getBytes());
                    exchange.close();
                    return;
                }
                handle.invoke(server, exchange);
            } catch (ReflectiveOperationException | InterruptedException e) {
                // Reflection and interrupt errors are rethrown as IOException, the only checked
                // exception the handler may throw.
                throw new java.io.IOException(e);
            }
        });

        // The vehicle list is asked for behind the loading dialog; when the answer comes while the
        // screen is paused, the loading dialog goes, and the list is asked for again once resumed.
        Steps.clickDrawer(host, R.string.title_fleet_vehicle_tracking);
        // The loading dialog shows while the vehicle list request is blocked at the latch.
        assertTrue(host.runUntil(() -> loading(), 10000));
        host.activity.pause();
        // Released only after the pause, so the answer arrives while the screen is paused.
        held.countDown();
        assertTrue(host.runUntil(() -> !loading(), 20000));
        host.activity.resume();

        Steps.clickDrawer(host, R.string.title_fleet_vehicle_tracking);
        assertTrue(host.runUntil(() -> Ui.dialogView(R.id.listView) != null
                && ((ListView) Ui.dialogView(R.id.listView)).getAdapter() != null, 20000));
        ListView list = Ui.dialogView(R.id.listView);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Tractor 1".equals(((VehicleInfo) list.getAdapter().getItem(i)).vehicleName)) row = i;
        }
        list.performItemClick(null, row, row);
        // The test has not moved the other vehicle yet, so this first position comes from the
        // server's own data.
        assertTrue(host.runUntil(() -> at(52.5101, 7.9902), 30000));

        other.moveTo(52.52, 8.01);
        assertTrue(host.runUntil(() -> at(52.52, 8.01), 60000));
        assertEquals("Tractor 1", NewVehicleTrackingHandler.getInstance().getTrackedVehicle().getName());

        // A server hiccup: the app's next request is answered with HTTP 503, later ones as before.
        hiccup.set(true);
        // The flag turns false again only once some request has taken the 503.
        assertTrue(host.runUntil(() -> !hiccup.get(), 30000));
        // tracking goes on: the app's later requests get through and the new position shows
        other.moveTo(52.53, 8.02);
        assertTrue(host.runUntil(() -> at(52.53, 8.02), 60000));
    }

    /** True while a loading dialog shows. */
    static boolean loading() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    /**
     * True when the tracked vehicle has a location within 1e-6 degrees of both given values; false
     * while nothing is tracked or no location is known.
     */
    static boolean at(double lat, double lon) {
        NewTrackedVehicle tracked = NewVehicleTrackingHandler.getInstance().getTrackedVehicle();
        return tracked != null && tracked.getLocation() != null
                && Math.abs(tracked.getLocation().latitude - lat) < 1e-6 && Math.abs(tracked.getLocation().longitude - lon) < 1e-6;
    }
}
