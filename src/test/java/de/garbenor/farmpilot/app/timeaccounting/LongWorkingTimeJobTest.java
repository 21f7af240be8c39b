package de.garbenor.farmpilot.app.timeaccounting;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.fleet.Ui;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryJobXml;
import de.garbenor.farmpilot.app.greendao.generatedJob.JobRecord;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(AppTestRunner.class)
public class LongWorkingTimeJobTest {

    /** The strip shows the start of the running working time; past 10 hours its minute tick warns once per 30 minutes (setting on). */
    @Test
    public void theStripShowsTheStartAndWarnsAfterTenHours() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_key_working_hours_dialog", true).commit();
        host.closeTaskDataNotice(60000);
        android.view.View screen = TimeAccountingJobTest.openWithNewEmployee(host, "E-1");
        host.runUntil(() -> false, 1000);
        screen.findViewById(R.id.btn_timer_start).performClick();
        assertTrue(host.runUntil(() -> TimeAccountingJobTest.open().containsKey("E-1"), 30000));

        // Back from the time accounting screen: the strip shows the running working time.
        host.activity().onBackPressed();
        TextView time = host.activity().findViewById(R.id.work_status_start_time);
        assertTrue(host.runUntil(() -> host.fragment(TimeAccountingFragment.class.getName()) == null && time.length() > 0, 10000));
        JobRecord record = DaoFactoryJobXml.getInstance().getExtendedJobRecordDao().getJobRecordByState("RUNNING").get(0);
        String start = new SimpleDateFormat("HH:mm", Locale.GERMANY).format(record.getStartTime());
        assertTrue(time.getText().toString().startsWith("Start: " + start + " Duration: "));

        // Ten and a half hours later (the record started that long ago), the next minute tick.
        record.setStartTime(new Date(System.currentTimeMillis() - (10 * 60 + 30) * 60 * 1000L));
        DaoFactoryJobXml.getInstance().getExtendedJobRecordDao().insertOrReplace(record);
        String message = host.app.getString(R.string.over10hours_dialog_message);
        assertTrue(host.runUntil(() -> Ui.dialog() != null && Ui.text(Ui.dialog(), message) != null, 60000));
        assertTrue(time.getText().toString().contains("Duration: 10h 3"));

        // Closed; ten minutes on, the next tick warns no more (one warning per 30 minutes).
        Ui.click(Ui.dialog(), host.app.getString(R.string.over10hours_dialog_button));
        record.setStartTime(new Date(System.currentTimeMillis() - (10 * 60 + 40) * 60 * 1000L));
        assertTrue(host.runUntil(() -> time.getText().toString().contains("Duration: 10h 4"), 60000));
        assertTrue(Ui.dialog() == null || Ui.text(Ui.dialog(), message) == null);
    }
}
