/*
 * Checks device replacement. After login, the replacement switch in the settings opens a chooser
 * filled from the server's member list. Picking Tractor 2 and confirming must mark the device as a
 * replacement and send SetVehicleSubstitute. The device must then take over that vehicle's
 * terminal id with no GUID and restart its process through ProcessPhoenix.
 */
package de.garbenor.farmpilot.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;
import de.garbenor.farmpilot.app.members.VehicleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(AppTestRunner.class)
public class DeviceReplacementJobTest {

    @Test
    public void theDeviceReplacesAChosenVehicleAndRestartsAsIt() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        host.closeTaskDataNotice(60000);
        Steps.clickDrawer(host, R.string.title_config);
        // Uses the first activity the drawer click started as the settings intent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(host.activity()).getNextStartedActivity()).setup().get();

        ParalyzedSwitchPreference replacement = (ParalyzedSwitchPreference) settings.findPreference("pref_replacement_device");
        // Builds the switch's row view against the settings list and clicks it.
        replacement.getView(null, settings.getListView()).performClick();
        String choose = host.app.getString(R.string.terminal_choose_title);
        assertTrue(host.runUntil(() -> Steps.latestDialogShows(choose), 30000));
        List<String> commands = AppHost.server().commands;
        // Checked only once the chooser is up, by which time the member list has been requested.
        assertTrue(commands.contains("Getallmember"));
        ListView list = (ListView) Steps.findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Keeps the last row named Tractor 2; row stays -1 when none matches, and the test
            // then fails.
            if ("Tractor 2".equals(((VehicleInfo) list.getAdapter().getItem(i)).vehicleName)) row = i;
        }
        if (row < 0) fail("Tractor 2 not offered");
        // Position and id are both the row index; no item view is passed.
        list.performItemClick(null, row, row);
        Steps.clickInLatestDialog(host.app.getString(R.string.alertOk));

        assertTrue(host.runUntil(() -> MyApplicationContext.getSharedPreferencesHandler().isReplacementDevice(), 20000));
        assertTrue(commands.contains("SetVehicleSubstitute"));
        assertEquals("T-TRACTOR-2", AppStatus.getInstance().getTerminalId());
        assertEquals(null, AppStatus.getInstance().getTerminalGuid());
        // The restart is started from the application context, so it is read from the
        // application's shadow rather than the activity's.
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix",
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }
}
