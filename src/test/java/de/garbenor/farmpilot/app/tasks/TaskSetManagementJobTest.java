/*
 * Drives the task set management screen from the header's overflow menu: the current set is
 * finished and uploaded, then an older finished set is picked from the history dialog and loaded.
 * Before the app starts, the test adds set 900 to the server state, so the history lists two sets.
 * Each check polls server commands, AppStatus and the stored tasks with runUntil.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.list;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.localTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.server.ServerState;
import de.garbenor.farmpilot.server.TaskSetXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

@RunWith(AppTestRunner.class)
public class TaskSetManagementJobTest {

    /** From the overflow menu: the task set is finished and sent back, then an older one is loaded from the history. */
    @Test
    public void taskSetIsFinishedAndAnOlderOneLoadedFromTheHistory() throws Exception {
        ServerState state = AppHost.server().getState();
        // The state is locked while the set is added, as TaskJobs.serverAttribute reads it under
        // the same lock.
        synchronized (state) {
            ServerState.TaskSet older = new ServerState.TaskSet();
            older.id = "900";
            older.clientId = "C100";
            older.finished = true;
            // Set 900 reuses the XML of 2000.xml; after loading, the test looks for its task TSK21
            // and the row "Sow sugar beet".
            older.xml = new TaskSetXml(Paths.get("stubs", "server", "data", "tasksets", "2000.xml"));
            state.taskSets.put(older.id, older);
        }
        AppHost host = TaskJobs.startWithTaskList();
        String manage = host.app.getString(R.string.overflow_manage_taskset);
        TaskJobs.overflowMenu(host, manage);
        assertTrue(host.runUntil(() -> management(host) != null, 5000));
        assertEquals(AppStatus.getTaskSetName(), TaskJobs.text(management(host), R.id.tasksetName));

        management(host).findViewById(R.id.uploadButton).performClick();
        host.runUntil(() -> true, 0);
        // The upload is confirmed in a dialog, so Yes is tapped before waiting on the server.
        TaskJobs.tapInDialog(host, host.app.getString(R.string.alertYes));
        java.util.List<String> commands = AppHost.server().commands;
        // localTask also returns null while the database is busy, so TSK1 missing counts only
        // together with the server command and the cleared task set id.
        assertTrue(host.runUntil(() -> commands.contains("Finishtasksetupdate")
                && AppStatus.getInstance().getTaskSetId() == null && localTask("TSK1") == null, 20000));
        assertTrue(state.taskSets.get("1000").finished);

        TaskJobs.overflowMenu(host, manage);
        assertTrue(host.runUntil(() -> management(host) != null, 5000));
        management(host).findViewById(R.id.historyButton).performClick();
        // One-element array, so the lambda can hand the found list out, as captured locals must be
        // effectively final.
        ListView[] sets = new ListView[1];
        assertTrue(host.runUntil(() -> {
            View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            sets[0] = (ListView) TaskJobs.find(root, v -> v instanceof ListView);
            return sets[0] != null && sets[0].getAdapter() != null && sets[0].getAdapter().getCount() == 2;
        }, 20000));
        // The history order is not relied on: the row whose job description key is 900 is
        // searched, and -1 stays if none matches.
        int older = -1;
        for (int i = 0; i < 2; i++) {
            if (((TaskSetInformations) sets[0].getAdapter().getItem(i)).getJobDescriptionPk() == 900) older = i;
        }
        View row = sets[0].getAdapter().getView(older, null, sets[0]);
        assertEquals("9.8 ha", TaskJobs.text(row, R.id.area));
        sets[0].performItemClick(row, older, older);
        assertTrue(host.runUntil(() -> "900".equals(AppStatus.getInstance().getTaskSetId()) && localTask("TSK21") != null
                && TaskJobs.row(list(host), "Sow sugar beet") != null, 40000));
    }

    private static View management(AppHost host) {
        androidx.fragment.app.Fragment fragment = host.fragment(TaskSetManagementFragment.class.getName());
        return fragment == null ? null : fragment.getView();
    }
}
