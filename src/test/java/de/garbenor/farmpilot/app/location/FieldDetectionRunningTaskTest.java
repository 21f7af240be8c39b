package de.garbenor.farmpilot.app.location;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.tasks.TaskHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Entering the field of the task already running asks nothing (FieldDetector.isStartedTask). */
@RunWith(AppTestRunner.class)
public class FieldDetectionRunningTaskTest {

    @Test
    public void enteringTheRunningTasksFieldShowsNoVetoDialog() throws Exception {
        AppHost host = new AppHost().start();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("pref_fielddetection_start_tasks", true)
                .putString("pref_key_general_choose_automatic_field_detection_accept_field_delay", "1")
                .commit();
        assertTrue(host.login("driver", "secret"));
        // the task set is loaded and its fields are searchable
        assertTrue(host.runUntil(() -> !de.garbenor.farmpilot.app.tasks.TaskSetHandler.getInstance()
                .getTaskContaining(new com.google.android.m4b.maps.model.LatLng(52.515, 7.995)).isEmpty(), 40000));
        feed(host, 52.5000, 7.9800);
        for (Task task : DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().dao.loadAll()) {
            if ("TSK2".equals(task.getIdRef())) TaskHandler.getInstance().startTask(task, false);
        }
        assertTrue(host.runUntil(() -> TaskHandler.getInstance().getRunningTask() != null, 10000));
        Dialog before = ShadowDialog.getLatestDialog();
        if (before != null) before.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        feed(host, 52.5150, 7.9950);
        host.runUntil(() -> false, 4000);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == null || latest == before || !latest.isShowing()
                || latest.getWindow().getDecorView().findViewById(R.id.field_detection_accept_button) == null);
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
