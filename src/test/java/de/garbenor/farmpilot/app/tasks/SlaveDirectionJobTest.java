/*
 * Gives field PFD1 a second reference point on the server before the app starts. Once the app is
 * up, it makes the app's own session a slave of a new master session on the harvester, and a ping
 * brings that status. In the details of "Harvest wheat" the direction selector must be visible.
 * Tapping its target button must set the server session's work state to 2 and the app's direction
 * to TO_REF2. The source button must give 1 and TO_REF1.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.openDetails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.enums.SlaveDirection;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SlaveDirectionJobTest {

    /**
     * On a slave, the details of a task on a field with two reference points offer the direction
     * selector; the side the driver taps is kept and sent to the server (Slaveworkstate 2 / 1).
     */
    @Test
    public void theSideTappedOnASlaveReachesTheServer() throws Exception {
        // The server state is changed before the app starts, so the task data it downloads already
        // holds both reference points.
        ServerState state = AppHost.server().getState();
        synchronized (state) {
            // Long Acre gets a second partfield reference point (ref point 2).
            state.taskSets.get("1000").xml.addChild(state.taskSets.get("1000").xml.element("PFD", "PFD1"),
                    "PNT", "A", "10", "C", "52.512000", "D", "7.990000");
        }
        AppHost host = TaskJobs.startWithTaskList();
        ServerState.Session own;
        synchronized (state) {
            // The master session is created for user "chief" on terminal C100 with the harvester's
            // vehicle, and is bound to task set 1000 below.
            ServerState.Session master = state.newSession(state.users.get("chief"), "C100",
                    state.vehicleForTerminal("T-HARVESTER", "C100"), null);
            master.taskSetId = "1000";
            // The app's own session is looked up by the terminal guid the app reports; setting its
            // master to the master's vehicle is what makes this terminal a slave.
            own = state.sessions.get(AppStatus.getInstance().getTerminalGuid());
            own.master = master.vehicle;
        }
        host.app.sendBroadcast(new Intent("farmpilot.ping"));
        // The slave status comes only from the ping's reply, so the test waits for AppStatus to
        // report it before opening details.
        assertTrue(host.runUntil(() -> AppStatus.getInstance().isSlave(), 30000));

        View details = openDetails(host, "Harvest wheat");
        assertEquals(View.VISIBLE, details.findViewById(R.id.slaveDirectionSelector).getVisibility());
        details.findViewById(R.id.slaveDirectionSelectorTargetButton).performClick();
        // The work state is read through workState() because the server thread writes it; the
        // value 2 goes with the target button.
        assertTrue(host.runUntil(() -> workState(state, own) == 2, 20000));
        assertEquals(SlaveDirection.TO_REF2, AppStatus.getInstance().getSlaveDirection());

        details.findViewById(R.id.slaveDirectionSelectorSourceButton).performClick();
        assertTrue(host.runUntil(() -> workState(state, own) == 1, 20000));
        assertEquals(SlaveDirection.TO_REF1, AppStatus.getInstance().getSlaveDirection());
    }

    /**
     * Reads the session's work state under the server state's lock, the same lock the test uses
     * when it changes sessions.
     */
    private static int workState(ServerState state, ServerState.Session session) {
        synchronized (state) {
            return session.workState;
        }
    }
}
