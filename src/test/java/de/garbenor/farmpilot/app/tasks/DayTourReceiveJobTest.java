/*
 * Checks that a day tour the server addresses to this vehicle is announced by a ping, fetched,
 * applied and acknowledged. Tour 77 (TSK3, then TSK1) is put into the stub server's state, with
 * this terminal's vehicle as its only receiver. A ping broadcast then starts the exchange. The
 * test waits for the order numbers and the received-dialog together. TSK2, which is not in the
 * tour, must keep no number, and the receivers of the tour must end up empty.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.localTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.LinkedHashSet;

@RunWith(AppTestRunner.class)
public class DayTourReceiveJobTest {

    /** A day tour sent to this vehicle is announced with the ping (170), fetched, applied and acknowledged. */
    @Test
    public void dayTourSentToThisVehicleIsReceivedAndAcknowledged() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        ServerState state = AppHost.server().getState();
        // The stub server's state is changed under its own lock, the same lock the test's later
        // reads take.
        synchronized (state) {
            ServerState.TaskSet set = state.taskSets.get("1000");
            set.tours.put("77", Arrays.asList("TSK3", "TSK1"));
            // The receiver is the vehicle of the session belonging to this terminal, found by its
            // terminal GUID.
            set.tourReceivers.put("77", new LinkedHashSet<>(Arrays.asList(
                    state.sessions.get(AppStatus.getInstance().getTerminalGuid()).vehicle)));
        }
        host.app.sendBroadcast(new Intent("farmpilot.ping"));
        String message = host.app.getString(R.string.day_tour_list_received_dialog_message);
        // TSK3 is first in the tour, so it gets 0; the wait also requires the latest dialog to
        // show the received message.
        assertTrue(host.runUntil(() -> localTask("TSK3", task -> Integer.valueOf(0).equals(task.getDayTourOrderNumber()))
                && ShadowDialog.getLatestDialog() != null
                && AppHost.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message) != null, 30000));
        assertEquals(Integer.valueOf(1), localTask("TSK1").getDayTourOrderNumber());
        // TSK2 is not in the tour and must be left with no order number at all.
        assertNull(localTask("TSK2").getDayTourOrderNumber());
        assertTrue(host.runUntil(() -> {
            synchronized (state) {
                // An empty receiver set shows that the app has acknowledged the tour to the
                // server.
                return state.taskSets.get("1000").tourReceivers.get("77").isEmpty();
            }
        }, 20000));
    }
}
