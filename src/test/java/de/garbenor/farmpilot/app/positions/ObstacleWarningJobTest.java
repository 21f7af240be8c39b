/*
 * Checks the obstacle warning. After login, and once a lookup at a position inside the task set's
 * fields returns a result, the task with id ref TSK2 is started and two GPS fixes are fed. After
 * the far fix no dialog with the warning title may be showing, and after the near fix that dialog
 * must appear within five seconds.
 */
package de.garbenor.farmpilot.app.positions;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.tasks.TaskHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class ObstacleWarningJobTest {

    @Test
    public void comingNearAnObstacleOfTheRunningTasksFieldWarns() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        // the task set is loaded and its fields are searchable
        assertTrue(host.runUntil(() -> !de.garbenor.farmpilot.app.tasks.TaskSetHandler.getInstance()
                .getTaskContaining(new com.google.android.m4b.maps.model.LatLng(52.515, 7.995)).isEmpty(), 40000));
        host.closeTaskDataNotice(60000);
        Task millField = null;
        // Keeps the last task whose id ref is TSK2; the start call below is given whatever this
        // finds.
        for (Task task : DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().dao.loadAll()) {
            if ("TSK2".equals(task.getIdRef())) millField = task;
        }
        TaskHandler.getInstance().startTask(millField, false);
        assertTrue(host.runUntil(() -> TaskHandler.getInstance().getRunningTask() != null, 10000));
        String title = host.app.getString(R.string.obstacle_warning_dialog_title);
        // 300 m away: no warning; 55 m away: the warning
        host.gps(52.5177, 7.9950);
        // the location request's interval (3 s) passes before the next fix
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        // Checked once right after the idle, without polling; the two fixes share a longitude and
        // differ by 0.0022° of latitude, about 245 m.
        assertTrue(!showsText(ShadowDialog.getLatestDialog(), title));
        host.gps(52.5155, 7.9950);
        assertTrue(host.runUntil(() -> showsText(ShadowDialog.getLatestDialog(), title), 5000));
    }

    private static boolean showsText(Dialog dialog, String text) {
        // A null latest dialog, as before any dialog exists, or one no longer showing counts as
        // not showing the text.
        return dialog != null && dialog.isShowing() && AppHost.withText(dialog.getWindow().getDecorView(), text) != null;
    }

}
