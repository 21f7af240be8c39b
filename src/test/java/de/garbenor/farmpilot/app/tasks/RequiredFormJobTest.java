/*
 * Turns on the "Forms required" preference, then starts "Harvest wheat" (TSK1) until both the
 * server and the local store show it running. It then presses Stop with no form submitted. The app
 * must show the form-required notice and leave the task as it was. TSK1 stays at server state "2"
 * and locally RUNNING, and no Taskstop reaches the server.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.localTask;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(AppTestRunner.class)
public class RequiredFormJobTest {

    /** With "Forms required" set, Stop on a task with no submitted form is refused with a notice. */
    @Test
    public void stopWithoutASubmittedFormIsRefused() throws Exception {
        // commit() writes the setting synchronously and before the app starts, so it is in place
        // when the app first reads its preferences.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("pref_measure_forms_require", true).commit();
        AppHost host = TaskJobs.startWithTaskList();
        View details = TaskJobs.openDetails(host, "Harvest wheat");
        details.findViewById(R.id.buttonStart).performClick();
        assertTrue(host.runUntil(() -> "2".equals(serverAttribute("TSK1", "G")) && localTask("TSK1", task -> task.getStatusEnum() == TaskStatus.RUNNING), 20000));

        details.findViewById(R.id.buttonStop).performClick();
        // A refusal leaves nothing to wait for, so this runs the loop a fixed 3 s before the
        // dialog and the unchanged state are checked.
        host.runUntil(() -> false, 3000);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String message = host.app.getString(R.string.measure_form_required_message);
        // The notice is found by its exact text anywhere in the newest dialog's view tree, not by
        // a view id.
        assertNotNull(TaskJobs.find(root, v -> v instanceof TextView && message.equals(((TextView) v).getText().toString())));
        assertEquals("2", serverAttribute("TSK1", "G"));
        assertEquals(TaskStatus.RUNNING, localTask("TSK1").getStatusEnum());
        // Counts Taskstop entries in the server log; zero proves the stop was never sent, not
        // merely that it failed later.
        assertEquals(0, Collections.frequency(AppHost.server().commands, "Taskstop"));
    }
}
