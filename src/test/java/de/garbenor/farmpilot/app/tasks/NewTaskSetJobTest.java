package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.find;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.list;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.localTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.server.ServerState;
import de.garbenor.farmpilot.server.TaskSetXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

@RunWith(AppTestRunner.class)
public class NewTaskSetJobTest {

    /**
     * The office finishes the task set and publishes a new one: the next ping (100) brings the
     * "new task data" alert and the download button, which (once the user confirms finishing the old set) loads the new set into
     * the list.
     */
    @Test
    public void newTaskSetIsAnnouncedAndDownloaded() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        ServerState state = AppHost.server().getState();
        synchronized (state) {
            state.taskSets.get("1000").finished = true;
            ServerState.TaskSet next = new ServerState.TaskSet();
            next.id = "3000";
            next.clientId = "C100";
            next.xml = new TaskSetXml(Paths.get("stubs", "server", "data", "tasksets", "2000.xml"));
            state.taskSets.put(next.id, next);
        }
        TaskJobs.firePingAlarm(host);
        String alert = host.app.getString(R.string.alertNewTaskDataAvailable);
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().contains(alert)) != null, 30000));
        TaskJobs.tapInDialog(host, host.app.getString(R.string.alertOk));

        View download = host.activity().findViewById(R.id.actionbutton_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        host.runUntil(() -> true, 0);
        // the question that reports the user's answer can't be closed with back (FarmpilotDialogBuilder)
        android.app.Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.withText(question.getWindow().getDecorView(), host.app.getString(R.string.alertFinishTaskSetMessage)) != null);
        assertFalse(shadowOf(question).isCancelable());
        TaskJobs.tapInDialog(host, host.app.getString(R.string.alertYes));
        // rows are laid out only once the list holds the new set: the old set's tasks belong to the closed database
        assertTrue(host.runUntil(() -> localTask("TSK21") != null && holds((TaskListAdapter) list(host).getAdapter(), "TSK21")
                && TaskJobs.row(list(host), "Sow sugar beet") != null, 40000));
        assertTrue(AppHost.server().commands.contains("Finishtasksetupdate"));
        assertEquals(null, localTask("TSK1"));
        assertEquals("3000", state.sessions.values().iterator().next().taskSetId);
        // and the new task data is announced in the status bar too (MyApplicationContext)
        String title = host.app.getString(R.string.incTaskHandling_notification_titel);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.runUntil(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))), 5000));
    }

    private static boolean holds(TaskListAdapter adapter, String idRef) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null && idRef.equals(adapter.getItem(i).getIdRef())) return true;
        }
        return false;
    }
}
