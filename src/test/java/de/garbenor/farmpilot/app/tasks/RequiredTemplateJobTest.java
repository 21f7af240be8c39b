/*
 * Adds a form template (MAT) with one decimal data field (MDT) to task TSK4 on the server before
 * the driver logs in, so the task arrives with it. It then starts "Transport grass" and presses
 * Stop. The form editor fragment must open. The task must stay running both on the server (state
 * "2") and locally, and no Taskstop may be sent. formShown() finds the editor by scanning the
 * activity's fragments.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.localTask;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.serverAttribute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.measureform.MeasureFormEditorFragment;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Element;

import java.util.Collections;

@RunWith(AppTestRunner.class)
public class RequiredTemplateJobTest {

    /** Stop on a task with its own (required) form template opens that form and does not finish. */
    @Test
    public void stopOnATaskWithARequiredFormOpensTheForm() throws Exception {
        AppHost host = new AppHost().start();
        ServerState state = AppHost.server().getState();
        // Both children are added under the server state's lock and before login, so the first
        // task download already carries the template.
        synchronized (state) {
            Element mat = state.taskSets.get("1000").xml.addChild(state.taskSets.get("1000").xml.task("TSK4"), "MAT",
                    "A", "MAT9", "B", "7d1c2f0a-0009-4c11-9a0e-000000000009", "C", "Delivery check", "D", "Required");
            state.taskSets.get("1000").xml.addChild(mat, "MDT", "A", "1", "B", "Load (t)", "C", "decimal", "F", "1");
        }
        assertTrue(host.login("driver", "secret"));
        host.activity().findViewById(R.id.list_tab).performClick();
        RecyclerView list = TaskJobs.list(host);
        // The list must show all four tasks and the "Transport grass" row before the test goes on;
        // 60 s allows for the first full download after login.
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == 4
                && TaskJobs.row(list, "Transport grass") != null, 60000));
        // A task data notice appears after the download and is closed before the details are
        // opened.
        host.closeTaskDataNotice(20000);

        View details = TaskJobs.openDetails(host, "Transport grass");
        details.findViewById(R.id.buttonStart).performClick();
        assertTrue(host.runUntil(() -> "2".equals(serverAttribute("TSK4", "G")) && localTask("TSK4", task -> task.getStatusEnum() == TaskStatus.RUNNING), 20000));

        details.findViewById(R.id.buttonStop).performClick();
        // Success here is the form editor being in the fragment manager; a dialog alone would not
        // count.
        assertTrue(host.runUntil(() -> formShown(host), 5000));
        // The extra 2 s give any stop that was wrongly sent time to show up in the checks below.
        host.runUntil(() -> false, 2000);
        assertEquals("2", serverAttribute("TSK4", "G"));
        assertEquals(TaskStatus.RUNNING, localTask("TSK4").getStatusEnum());
        assertEquals(0, Collections.frequency(AppHost.server().commands, "Taskstop"));
    }

    /**
     * Returns true as soon as any fragment of the activity's support fragment manager is a
     * MeasureFormEditorFragment; an empty manager gives false.
     */
    private static boolean formShown(AppHost host) {
        for (Fragment f : ((FragmentActivity) host.activity()).getSupportFragmentManager().getFragments()) {
            if (f instanceof MeasureFormEditorFragment) return true;
        }
        return false;
    }
}
