/*
 * Turns on automatic task start on field detection, with delays of 2 and 3, then logs in and waits
 * until a task covers a test point. Two GPS fixes move the vehicle from outside into the field.
 * The veto dialog must appear, after which TSK1 runs and is stored as the active task.
 */
package de.garbenor.farmpilot.app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.tasks.TaskHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class FieldDetectionJobTest {

    @Test
    public void enteringAFieldStartsItsTaskWhenTheSettingIsOn() throws Exception {
        // Settings are written before login so the app reads them when field detection starts.
        AppHost host = new AppHost().start();
        // the field detection settings, as the user sets them
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("pref_fielddetection_start_tasks", true)
                .putString("pref_key_general_choose_automatic_field_detection_accept_field_delay", "2")
                .putString("pref_key_general_choose_automatic_field_detection_veto_delay", "3")
                .commit();
        assertTrue(host.login("driver", "secret"));
        // the task set is loaded and its fields are searchable
        assertTrue(host.runUntil(() -> !de.garbenor.farmpilot.app.tasks.TaskSetHandler.getInstance()
                .getTaskContaining(new com.google.android.m4b.maps.model.LatLng(52.515, 7.995)).isEmpty(), 40000));
        host.closeTaskDataNotice(60000);
        // The first fix lies outside every field and gives the detector a starting point.
        host.gps(52.5000, 7.9800);
        // the location request's interval (3 s) passes before the next fix
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        // into "Long Acre": after the accept delay the veto dialog counts down, then TSK1 runs
        host.gps(52.5110, 7.9880);
        // The dialog counts only when it shows the accept button, so other dialogs do not end the
        // wait.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(de.garbenor.farmpilot.app.R.id.field_detection_accept_button) != null, 5000));
        // Nothing is tapped, so the task starts when the veto countdown ends without a veto.
        assertTrue(host.runUntil(() -> TaskHandler.getInstance().getRunningTask() != null, 10000));
        assertEquals("TSK1", TaskHandler.getInstance().getRunningTask().getIdRef());
        // The running task must also be stored in the database, not only held in TaskHandler.
        assertNotNull(DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getActiveTask());
    }

}
