/*
 * Starts "Harvest wheat" (TSK1) and waits until it runs on the server and locally. It then presses
 * Start on "Harvest barley" (TSK2). The app must show the start prompt, and Cancel is tapped in
 * it. TSK1 must still be the running task. TSK2 must stay at server state "1" and not be running
 * locally. The server must have received exactly one Taskstart.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.localTask;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.openDetails;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.serverAttribute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.enums.TaskStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(AppTestRunner.class)
public class RunningTaskFirstJobTest {

    /** Start on a second task while one runs asks what to do with it; Cancel starts nothing. */
    @Test
    public void startingASecondTaskAsksAndCancelKeepsTheRunningOne() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        openDetails(host, "Harvest wheat").findViewById(R.id.buttonStart).performClick();
        // Server state "2" together with a local RUNNING status is taken as proof that the first
        // start went through.
        assertTrue(host.runUntil(() -> "2".equals(serverAttribute("TSK1", "G")) && localTask("TSK1", task -> task.getStatusEnum() == TaskStatus.RUNNING), 20000));

        openDetails(host, "Harvest barley").findViewById(R.id.buttonStart).performClick();
        // Because the condition is already true, this pumps the loop just once so that the prompt
        // dialog exists before it is read.
        host.runUntil(() -> true, 0);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String message = host.app.getString(R.string.alert_task_start_message);
        assertNotNull(TaskJobs.find(root, v -> v instanceof TextView && message.equals(((TextView) v).getText().toString())));
        // The button is found by its localized Cancel text, so this works only while that string
        // resource matches the button label.
        TaskJobs.tapInDialog(host, host.app.getString(R.string.alertCancel));
        // A fixed 3 s pause lets any start wrongly sent after Cancel reach the server before the
        // counts are checked.
        host.runUntil(() -> false, 3000);

        assertEquals("TSK1", TaskHandler.getInstance().getRunningTask().getIdRef());
        assertEquals("1", serverAttribute("TSK2", "G"));
        assertEquals(TaskStatus.RUNNING, localTask("TSK1").getStatusEnum());
        assertTrue(localTask("TSK2").getStatusEnum() != TaskStatus.RUNNING);
        // The single Taskstart is the one sent for TSK1; a second one would mean Cancel still
        // started TSK2.
        assertEquals(1, Collections.frequency(AppHost.server().commands, "Taskstart"));
    }
}
