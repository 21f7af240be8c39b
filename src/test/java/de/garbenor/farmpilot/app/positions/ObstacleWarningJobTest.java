package de.garbenor.farmpilot.app.positions;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
        for (Task task : DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().dao.loadAll()) {
            if ("TSK2".equals(task.getIdRef())) millField = task;
        }
        TaskHandler.getInstance().startTask(millField, false);
        assertTrue(host.runUntil(() -> TaskHandler.getInstance().getRunningTask() != null, 10000));
        String title = host.app.getString(R.string.obstacle_warning_dialog_title);
        // 300 m away: no warning; 55 m away: the warning
        feed(host, 52.5177, 7.9950);
        // the location request's interval (3 s) passes before the next fix
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        assertTrue(!showsText(ShadowDialog.getLatestDialog(), title));
        feed(host, 52.5155, 7.9950);
        assertTrue(host.runUntil(() -> showsText(ShadowDialog.getLatestDialog(), title), 5000));
    }

    private static boolean showsText(Dialog dialog, String text) {
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text);
    }

    private static boolean find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void feed(AppHost host, double lat, double lng) {
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(4f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
    }
}
