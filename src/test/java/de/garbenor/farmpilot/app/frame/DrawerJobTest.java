/*
 * Logs in, dismisses the task data notice and clicks each drawer entry in turn. Each click must
 * open its fragment, dialog or activity, or send its server command, before the next one is tried.
 * History, delivery notes and measure forms open fragments; tracking and master choice query the
 * server and show a dialog; settings and the privacy policy start activities; the day trip list
 * sets a preference; finish closes the activity and disconnects.
 */
package de.garbenor.farmpilot.app.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DrawerJobTest {

    @Test
    public void everyDrawerEntryOpensItsScreenOrDoesItsAction() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        // The task data notice is closed first so its dialog cannot be mistaken for the ones
        // checked below.
        host.closeTaskDataNotice(60000);

        Steps.clickDrawer(host, R.string.title_fleet_message);
        // Fragments are matched by class name as their tag.
        assertTrue(host.runUntil(() -> host.fragment("de.garbenor.farmpilot.app.messages.MessageHistoryFragment") != null, 3000));
        Steps.clickDrawer(host, R.string.delivery_note_history);
        assertTrue(host.runUntil(() -> host.fragment("de.garbenor.farmpilot.app.deliverynote.DeliveryNoteHistoryFragment") != null, 3000));
        Steps.clickDrawer(host, R.string.measure_form_editor_title_without_task);
        assertTrue(host.runUntil(() -> host.fragment("de.garbenor.farmpilot.app.measureform.MeasureFormOverviewFragment") != null, 3000));

        Steps.clickDrawer(host, R.string.title_fleet_vehicle_tracking);
        String choose = host.app.getString(R.string.terminal_choose_title);
        assertTrue(host.runUntil(() -> Steps.latestDialogShows(choose), 30000));
        // The server must have received the member query that fills this chooser.
        assertTrue(AppHost.server().commands.contains("Getallmember"));
        // Dismissing the dialog keeps it from standing in for the latest dialog in later checks.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        Steps.clickDrawer(host, R.string.title_fleet_vehicle_radar);
        assertTrue(host.runUntil(() -> host.fragment("de.garbenor.farmpilot.app.map.showmasters.ShowMastersMapFragment") != null, 30000));

        Steps.clickDrawer(host, R.string.title_fleet_choose_master);
        String masters = host.app.getString(R.string.choose_master_title);
        String none = host.app.getString(R.string.terminal_choose_no_terminal);
        // Either the master list title or the no-terminal message passes, since the dialog shows
        // one of the two depending on what the server returns.
        assertTrue(host.runUntil(() -> Steps.latestDialogShows(masters) || Steps.latestDialogShows(none), 30000));
        assertTrue(AppHost.server().commands.contains("Getmastervehicles"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        Steps.clickDrawer(host, R.string.title_config);
        // Settings and privacy start activities rather than fragments, so the shadow's queue of
        // started intents is checked.
        Intent settings = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        Steps.clickDrawer(host, R.string.privacy_policy);
        Intent privacy = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(host.app.getString(R.string.privacy_policy_url), privacy.getDataString());

        Steps.clickDrawer(host, R.string.title_day_trip_list);
        // This entry opens nothing checked here; the test asserts only that editing mode is set in
        // shared preferences.
        assertTrue(MyApplicationContext.getSharedPreferencesHandler().isDayTourListEditingMode());

        // The list reference is taken before the activity finishes, and the final wait reads it.
        java.util.List<String> commands = AppHost.server().commands;
        Steps.clickDrawer(host, R.string.title_finish);
        assertTrue(host.activity().isFinishing());
        // Finishing must also send "Disconnect" to the server.
        assertTrue(host.runUntil(() -> commands.contains("Disconnect"), 30000));
    }
}
