/*
 * Walks one driver through the state buttons in the details pane and checks each change on the
 * server and in the local database. status pairs the server's G attribute (2 running, 3 paused, 4
 * finished) with the stored task's status; serverClaim reads the claiming vehicle id. In the
 * steps, TSK1 is Harvest wheat, TSK2 Harvest barley and TSK3 Cut grass.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.localTask;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.openDetails;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.serverAttribute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(AppTestRunner.class)
public class TaskStateJobTest {

    /**
     * Start, pause, stop, claim and unclaim in the details reach the server and the stored task. Start on
     * the running task does nothing; start on another task asks to pause or stop the running one.
     */
    @Test
    public void startPauseStopAndClaimFromTheDetails() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        View details = openDetails(host, "Harvest wheat");

        details.findViewById(R.id.buttonStart).performClick();
        assertTrue(host.runUntil(() -> status("TSK1", "2", TaskStatus.RUNNING), 20000));
        assertEquals("TSK1", TaskHandler.getInstance().getRunningTask().getIdRef());

        Dialog before = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.buttonStart).performClick();
        // The condition never holds, so the host runs the full three seconds, time enough for a
        // dialog or a second Taskstart to appear.
        host.runUntil(() -> false, 3000);
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertEquals(1, Collections.frequency(AppHost.server().commands, "Taskstart"));

        details = openDetails(host, "Harvest barley");
        details.findViewById(R.id.buttonStart).performClick();
        host.runUntil(() -> true, 0);
        // Starting a second task while TSK1 runs opens a dialog; the pause choice should leave
        // TSK1 paused (G 3) and TSK2 running (G 2).
        TaskJobs.tapInDialog(host, host.app.getString(R.string.alert_task_start_pause));
        assertTrue(host.runUntil(() -> status("TSK1", "3", TaskStatus.PAUSED) && status("TSK2", "2", TaskStatus.RUNNING), 20000));

        details.findViewById(R.id.buttonPause).performClick();
        assertTrue(host.runUntil(() -> status("TSK2", "3", TaskStatus.PAUSED), 20000));

        // Pause and stop act on TSK2, whose details are still shown.
        details.findViewById(R.id.buttonStop).performClick();
        assertTrue(host.runUntil(() -> status("TSK2", "4", TaskStatus.FINISHED), 20000));

        details = openDetails(host, "Cut grass");
        details.findViewById(R.id.claimButton).performClick();
        String vehicle = AppStatus.getInstance().getTerminalId();
        // The server's claim value must begin with this terminal's id, and the stored task must
        // report being claimed by this device.
        assertTrue(host.runUntil(() -> serverClaim("TSK3").startsWith(vehicle)
                && localTask("TSK3", Task::isClaimedByMe), 20000));
        // a second tap releases the claim ("0": nobody claims it)
        details.findViewById(R.id.claimButton).performClick();
        assertTrue(host.runUntil(() -> "0".equals(serverClaim("TSK3"))
                && localTask("TSK3", task -> !task.isClaimedByMe()), 20000));
    }

    private static boolean status(String idRef, String server, TaskStatus local) {
        Task task = localTask(idRef);
        // The task is read once; a null task, as when the database is busy, yields false and the
        // poll tries again.
        return server.equals(serverAttribute(idRef, "G")) && task != null && task.getStatusEnum() == local;
    }

    private static String serverClaim(String idRef) {
        String claim = serverAttribute(idRef, "P0_IdOfClaimingVehicle");
        // A missing attribute becomes an empty string, so startsWith and equals in the polls never
        // meet null.
        return claim == null ? "" : claim;
    }
}
