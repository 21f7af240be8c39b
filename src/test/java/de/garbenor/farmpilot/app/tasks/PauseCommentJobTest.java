/*
 * Checks that, with a comment forced on pause, pausing a running task asks for a comment and sends
 * both the pause and the comment to the server. The setting is switched on through the real
 * settings screen. The task is then started, and its status attribute G on the server is awaited.
 * Pause opens a dialog whose text is saved. The test waits until the server has status 3 and the
 * comment, then checks the local task as well.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.localTask;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.openDetails;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.serverAttribute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.frame.Steps;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.settings.SettingsActivity;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class PauseCommentJobTest {

    /**
     * With "comment on pause" switched on, pause in the details asks for a comment; saving it pauses
     * the task and the server gets the pause and the comment.
     */
    @Test
    public void pauseAsksForACommentThatReachesTheServer() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        switchOnCommentOnPause(host);
        View details = openDetails(host, "Harvest wheat");
        details.findViewById(R.id.buttonStart).performClick();
        // Attribute G of the server's TSK1 becomes "2" once the start has arrived, so this wait
        // makes sure the task runs before pause is pressed.
        assertTrue(host.runUntil(() -> "2".equals(serverAttribute("TSK1", "G")), 20000));

        details.findViewById(R.id.buttonPause).performClick();
        host.runUntil(() -> true, 0);
        // While the comment dialog is open after pause is pressed, TSK1 is still the running task.
        assertEquals("TSK1", TaskHandler.getInstance().getRunningTask().getIdRef());
        EditText comment = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        comment.setText("Rain, back tomorrow");
        TaskJobs.tapInDialog(host, host.app.getString(R.string.alertSave));

        assertTrue(host.runUntil(() -> "3".equals(serverAttribute("TSK1", "G"))
                && "Rain, back tomorrow".equals(comment("TSK1")), 20000));
        Task task = localTask("TSK1");
        assertTrue(task != null && task.getStatusEnum() == TaskStatus.PAUSED
                && "Rain, back tomorrow".equals(task.getCommentAllocation()));
    }

    /** Opens the settings from the drawer and taps the "comment on pause" switch. */
    private static void switchOnCommentOnPause(AppHost host) {
        Steps.clickDrawer(host, R.string.title_config);
        // The drawer click only records an intent for the settings screen under Robolectric. The
        // test builds the settings activity from that intent itself to reach its preference list.
        Intent intent = Shadows.shadowOf(host.activity()).getNextStartedActivity();
        ListView list = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get().getListView();
        // Every adapter item is examined and each one with the matching key is clicked; the
        // assertion after the loop confirms that the setting took effect.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && "pref_force_comment_on_pause".equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        assertTrue(MyApplicationContext.getSharedPreferencesHandler().isForceComentOnPause());
    }

    /** The task's free comment (CAN C) in the server's task set 1000. */
    private static String comment(String idRef) {
        try {
            ServerState state = AppHost.server().getState();
            synchronized (state) {
                // Returns the C attribute of the task's first CAN element, or null while the task
                // has none, so the wait keeps polling.
                org.w3c.dom.NodeList cans = state.taskSets.get("1000").xml.task(idRef).getElementsByTagName("CAN");
                return cans.getLength() == 0 ? null : ((org.w3c.dom.Element) cans.item(0)).getAttribute("C");
            }
        } catch (Exception e) {
            // Any exception, including a missing task set or task, fails the test as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }
}
