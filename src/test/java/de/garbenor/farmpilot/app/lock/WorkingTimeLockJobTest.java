/*
 * With forced working time switched on, checks that the app starts behind the
 * working-time-not-started screen and that tapping that screen opens the time-accounting fragment.
 */
package de.garbenor.farmpilot.app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class WorkingTimeLockJobTest {

    @Test
    public void forcedWorkingTimeCoversTheAppUntilTheWorkingTimeIsStarted() throws Exception {
        AppHost host = new AppHost();
        // Committed before start so the app sees the setting from launch; no login happens, so the
        // screen has to show without one.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("pref_key_is_force_start_working_time", true).commit();
        host.start();
        assertTrue(host.runUntil(() -> host.activity().findViewById(R.id.workingTimeNotStartedScreen).getVisibility() == View.VISIBLE, 10000));
        host.activity().findViewById(R.id.workingTimeNotStartedScreen).performClick();
        // The fragment is looked up by its full class name.
        assertTrue(host.runUntil(() -> host.fragment("de.garbenor.farmpilot.app.timeaccounting.TimeAccountingFragment") != null, 5000));
    }
}
