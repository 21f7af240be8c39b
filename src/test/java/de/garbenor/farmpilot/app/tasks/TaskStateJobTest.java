package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.localTask;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.openDetails;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.serverAttribute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.enums.TaskStatus;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class TaskStateJobTest {

    /** Start, pause and stop in the details reach the server and the stored task; claim too. */
    @Test
    public void startPauseStopAndClaimFromTheDetails() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        View details = openDetails(host, "Harvest wheat");

        details.findViewById(R.id.buttonStart).performClick();
        assertTrue(host.runUntil(() -> status("TSK1", "2", TaskStatus.RUNNING), 20000));
        assertEquals("TSK1", TaskHandler.getInstance().getRunningTask().getIdRef());

        details.findViewById(R.id.buttonPause).performClick();
        assertTrue(host.runUntil(() -> status("TSK1", "3", TaskStatus.PAUSED), 20000));

        details.findViewById(R.id.buttonStop).performClick();
        assertTrue(host.runUntil(() -> status("TSK1", "4", TaskStatus.FINISHED), 20000));

        details = openDetails(host, "Harvest barley");
        details.findViewById(R.id.claimButton).performClick();
        String vehicle = AppStatus.getInstance().getTerminalId();
        assertTrue(host.runUntil(() -> serverClaim("TSK2").startsWith(vehicle)
                && localTask("TSK2") != null && localTask("TSK2").isClaimedByMe(), 20000));
    }

    private static boolean status(String idRef, String server, TaskStatus local) {
        try {
            Task task = localTask(idRef);
            return server.equals(serverAttribute(idRef, "G")) && task != null && task.getStatusEnum() == local;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String serverClaim(String idRef) {
        try {
            String claim = serverAttribute(idRef, "P0_IdOfClaimingVehicle");
            return claim == null ? "" : claim;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
