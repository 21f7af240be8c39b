/*
 * Checks the work status strip above the task list: the count and total area of the shown tasks
 * after login, and how both change once a task is finished while the list hides finished tasks.
 */
package de.garbenor.farmpilot.app.tasks;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class WorkStatusStripJobTest {

    /** The strip counts the tasks the list shows and their field area (4 fields of 10.8683 ha). */
    @Test
    public void theStripShowsTaskCountAndAreaAfterLoginAndAfterATaskIsFinished() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        TextView area = host.activity().findViewById(R.id.tasklistArea);
        TextView title = host.activity().findViewById(R.id.work_status_title);
        // 4 × 10.8683 = 43.4732 ha, shown rounded to two places as 43.47.
        assertTrue(host.runUntil(() -> "Tasks: 4 (43.47 ha)".equals(area.getText().toString()), 20000));
        assertTrue("Working time".equals(title.getText().toString()));
        assertTrue(host.activity().findViewById(R.id.work_status_start_time).getVisibility() == View.GONE);

        // The task list settings hide finished tasks: a finished task leaves the count.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("pref_filter_show_finished_tasks", false).commit();
        View details = TaskJobs.openDetails(host, "Harvest wheat");
        details.findViewById(R.id.buttonStart).performClick();
        // Waits until the server sees TSK1 running (G 2) before stopping it.
        assertTrue(host.runUntil(() -> "2".equals(TaskJobs.serverAttribute("TSK1", "G")), 20000));
        details.findViewById(R.id.buttonStop).performClick();
        // With one finished task hidden, 3 of 4 remain: 3 × 10.8683 = 32.6049, shown as 32.60 of
        // 43.47 ha.
        assertTrue(host.runUntil(() -> "Tasks: 3 of 4 (32.60 of 43.47ha)".equals(area.getText().toString()), 30000));
    }
}
