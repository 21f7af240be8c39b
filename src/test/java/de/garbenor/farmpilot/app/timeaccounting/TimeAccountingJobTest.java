/*
 * Drives the time accounting screen: a new employee's working time is started with a chosen
 * activity, stopped with a comment and distance, and both ends are checked in the server's working
 * times and the local job records. openWithNewEmployee is shared with LongWorkingTimeJobTest; open
 * and done return copies of server fields taken under the server state lock.
 */
package de.garbenor.farmpilot.app.timeaccounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonArray;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.fleet.Ui;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryJobXml;
import de.garbenor.farmpilot.app.greendao.generatedJob.JobRecord;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(AppTestRunner.class)
public class TimeAccountingJobTest {

    @Test
    public void startAndStopWorkingTimeOfAnEmployeeReachTheServer() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        android.view.View screen = openWithNewEmployee(host, "E-1");
        Spinner activities = screen.findViewById(R.id.timeaccounting_job_type_spinner);
        // Three activities; index 1 is the one the server record later shows as Harvesting.
        assertEquals(3, activities.getCount());
        activities.setSelection(1);
        // Runs the host one second, so the selection is taken in before start is tapped.
        host.runUntil(() -> false, 1000);
        screen.findViewById(R.id.btn_timer_start).performClick();
        assertTrue(host.runUntil(() -> open().containsKey("E-1"), 30000));
        // The open entry for E-1 is a JSON array whose second element holds the activity name.
        assertEquals("Harvesting", ((JsonArray) open().get("E-1")).get(1).getAsString());
        List<JobRecord> rows = DaoFactoryJobXml.getInstance().getExtendedJobRecordDao().getAllJobRecords();
        assertEquals("RUNNING", rows.get(0).getState());

        ((EditText) screen.findViewById(R.id.timeaccounting_comment)).setText("Field 7");
        ((EditText) screen.findViewById(R.id.timeaccounting_distance)).setText("1200");
        screen.findViewById(R.id.btn_timer_stop).performClick();
        assertTrue(host.runUntil(() -> !done().isEmpty(), 30000));
        // done holds pairs [start values, stop values]; get(0).get(1) takes the stop values of the
        // first finished time, with the employee id at 0 and the comment at 3.
        JsonArray stop = done().get(0).get(1).getAsJsonArray();
        assertEquals("E-1", stop.get(0).getAsString());
        assertEquals("Field 7", stop.get(3).getAsString());
        assertEquals("FINISHED", DaoFactoryJobXml.getInstance().getExtendedJobRecordDao().getAllJobRecords().get(0).getState());
        // Back closes the screen onto the map again
        host.activity().onBackPressed();
        assertTrue(host.runUntil(() -> host.activity().findViewById(R.id.mapFragmentContainer).isShown(), 5000));
    }

    /** Opens time accounting from the work-status strip, once its activities are in, and enters a new employee id. */
    static android.view.View openWithNewEmployee(AppHost host, String employee) throws Exception {
        host.activity().findViewById(R.id.workStatusFragment).performClick();
        // Waits for the fragment and for all five job templates, so the screen is used only once
        // its activities are stored locally.
        assertTrue(host.runUntil(() -> host.fragment(TimeAccountingFragment.class.getName()) != null
                && DaoFactoryJobXml.getInstance().getExtendedJobTemplateDao().getAll().size() == 5, 30000));
        android.view.View screen = host.fragment(TimeAccountingFragment.class.getName()).getView();
        screen.findViewById(R.id.btn_ta_new).performClick();
        // The new-employee button opens a dialog with a text field; OK is clicked under that
        // field's root view.
        assertTrue(host.runUntil(() -> Ui.dialogView(R.id.editTextView) != null, 5000));
        EditText id = Ui.dialogView(R.id.editTextView);
        id.setText(employee);
        Ui.click(id.getRootView(), host.app.getString(R.string.alertOk));
        return screen;
    }

    /** The server's open working times by employee id (MoreCommands keeps them to itself). */
    static java.util.Map<?, ?> open() {
        return (java.util.Map<?, ?>) serverField("workingTime");
    }

    /** The server's finished working times: [start values, stop values]. */
    @SuppressWarnings("unchecked")
    static List<JsonArray> done() {
        return (List<JsonArray>) serverField("workingTimeDone");
    }

    static Object serverField(String name) {
        try {
            synchronized (AppHost.server().getState()) {
                Object value = AppHost.serverField(name);
                // Copies the map or list while the lock is held, so callers iterate a snapshot
                // that later server writes do not change; a value of another type fails the cast.
                return value instanceof java.util.Map ? new java.util.LinkedHashMap<>((java.util.Map<?, ?>) value)
                        : new java.util.ArrayList<>((List<?>) value);
            }
        } catch (Exception e) {
            // Any failure, a bad cast included, is rethrown unchecked, so the polling lambdas need
            // no try block.
            throw new RuntimeException(e);
        }
    }
}
