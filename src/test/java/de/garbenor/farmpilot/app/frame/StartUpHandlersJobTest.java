/*
 * Logs in, waits for the new task data alert and then sends broadcasts the way the service does.
 * Each broadcast must produce its dialog or indicator change once the main looper runs: a failed
 * download alert, the master offline indicator shown and hidden, an obstacle warning and the day
 * tour list dialog. Each dialog is dismissed so the next check looks at a fresh one.
 */
package de.garbenor.farmpilot.app.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.ServiceToAppBroadcaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class StartUpHandlersJobTest {

    @Test
    public void theAppAnswersTheServicesBroadcasts() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        // The task set download ends with the "new task data loaded" alert.
        String loaded = host.app.getString(R.string.alertNewTaskDataLoaded);
        String loadedPlain = host.app.getString(R.string.alertNewTaskDataLoadedWithoutExtras);
        // Either variant of the loaded alert is accepted, since the app may show the one without
        // extras.
        assertTrue(host.runUntil(() -> Steps.latestDialogShows(loaded) || Steps.latestDialogShows(loadedPlain), 30000));
        // Dismissed so a still-showing old dialog cannot satisfy a later latestDialogShows check.
        ShadowDialog.getLatestDialog().dismiss();

        // What the service sends when a task set download failed.
        ServiceToAppBroadcaster.broadcastEvaluationFinished("farmpilot.newtaskdata.received.intent", false, null);
        // Receivers run on the main looper, so the queued work has to run before the result is
        // checked.
        idle();
        assertTrue(Steps.latestDialogShows(host.app.getString(R.string.alertNewTaskDataLoadedFail)));
        ShadowDialog.getLatestDialog().dismiss();

        // False means master offline and shows the indicator; true hides it again with GONE.
        ServiceToAppBroadcaster.broadcastMasterStatus(false);
        idle();
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.masterOfflineIndicator).getVisibility());
        ServiceToAppBroadcaster.broadcastMasterStatus(true);
        idle();
        assertEquals(View.GONE, host.activity().findViewById(R.id.masterOfflineIndicator).getVisibility());

        AppLocalBroadcaster.broadObstacleWarning(25f);
        idle();
        assertTrue(Steps.latestDialogShows(host.app.getString(R.string.obstacle_warning_dialog_title)));
        ShadowDialog.getLatestDialog().dismiss();

        // A successful evaluation under the day tour list action brings up its own dialog; an
        // empty UpdateInformation is enough here.
        ServiceToAppBroadcaster.broadcastEvaluationFinished("daytourlist.received", true, new UpdateInformation());
        idle();
        assertTrue(Steps.latestDialogShows(host.app.getString(R.string.day_tour_list_received_dialog_title)));
    }

    /**
     * Runs every task queued on the main looper, but does not advance the clock.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
