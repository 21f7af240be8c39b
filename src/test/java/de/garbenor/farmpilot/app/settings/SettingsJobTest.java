/*
 * Walks the settings as a user would. After login the drawer opens the settings, which must
 * request the vehicle data and lead to exactly ten sub-screens, each opening with entries of its
 * own. The screen shows the server URL and device model, and sends a typed vehicle name and
 * comment to the server. It also stores the traffic limit, guards switches with an admin PIN, and
 * stores a minimum zoom for field names without touching the offline interval. click opens
 * preference dialogs, and collectIntents gathers every sub-screen intent from the root screen.
 */
package de.garbenor.farmpilot.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.DeploymentSettings;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class SettingsJobTest {

    @Test
    public void settingsOpenFromTheDrawerWithTheirScreensAndSendTheVehicleName() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        host.closeTaskDataNotice(60000);
        Steps.clickDrawer(host, R.string.title_config);
        // Uses the first activity started by the drawer click as the settings intent.
        Intent intent = shadowOf(host.activity()).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        List<String> commands = AppHost.server().commands;
        assertTrue(host.runUntil(() -> commands.contains("GetVehicleData"), 10000));

        // The root screen leads to every sub-screen, and each opens with its own entries.
        List<Intent> subScreens = new ArrayList<>();
        collectIntents(settings.getPreferenceScreen(), subScreens);
        // Counts intents, not screens by title: a group carrying an intent counts once, and so
        // does each child with its own intent.
        assertEquals(10, subScreens.size());
        for (Intent sub : subScreens) {
            SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, sub).setup().get();
            // The intent's action serves as the failure message, naming the sub-screen at fault;
            // TERMINAL_NAME must appear only on the root screen.
            assertTrue(sub.getAction(), screen.getPreferenceScreen().getPreferenceCount() > 0);
            assertEquals(sub.getAction(), null, screen.findPreference("TERMINAL_NAME"));
        }

        // The server the app talks to is shown.
        assertEquals(DeploymentSettings.getFarmpilotUrl(host.app),
                settings.findPreference("pref_android_deployment_target_override").getSummary().toString());

        // Vehicle name and comment go to the server.
        click(settings.findPreference("TERMINAL_NAME"));
        // The name dialog opened by the click above receives the text and is confirmed; the
        // comment follows the same way.
        Steps.typeInLatestDialog("Tractor 7");
        Steps.clickInLatestDialog(host.app.getString(R.string.alertOk));
        click(settings.findPreference("TERMINAL_COMMENT"));
        Steps.typeInLatestDialog("front loader");
        Steps.clickInLatestDialog(host.app.getString(R.string.alertOk));
        ServerState.Vehicle vehicle = AppHost.server().getState().sessions.values().iterator().next().vehicle;
        // Both values reach the server asynchronously, so its vehicle is polled for up to 20 s.
        assertTrue(host.runUntil(() -> "Tractor 7".equals(vehicle.name) && "front loader".equals(vehicle.comment), 20000));
        assertEquals("Tractor 7", settings.findPreference("TERMINAL_NAME").getSummary().toString());

        // Device info and the daily traffic limit.
        assertEquals(android.os.Build.MODEL, settings.findPreference("pref_device").getSummary().toString());
        // The limit is entered as a bare number: 3 is stored as the string 3 while the summary
        // shows 3 GB.
        click(settings.findPreference("pref_key_max_network_traffic"));
        Steps.typeInLatestDialog("3");
        Steps.clickInLatestDialog(host.app.getString(R.string.alertOk));
        assertEquals("3 GB", settings.findPreference("pref_key_max_network_traffic").getSummary().toString());
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(host.app).getString("pref_key_max_network_traffic", ""));

        // An admin PIN protects the switches: a wrong PIN leaves the switch, the right one flips it.
        click(settings.findPreference("pref_key_admin_pin"));
        Steps.typeInLatestDialog("1234");
        Steps.clickInLatestDialog(host.app.getString(R.string.alertOk));
        assertEquals("1234", PreferenceManager.getDefaultSharedPreferences(host.app).getString("pref_key_admin_pin", ""));
        ParalyzedSwitchPreference lock = (ParalyzedSwitchPreference) settings.findPreference("pref_lock_app_driving_to_fast");
        android.widget.ListView list = settings.getListView();
        // Clicking the switch row opens a PIN prompt instead of flipping the switch.
        lock.getView(null, list).performClick();
        Steps.typeInLatestDialog("9999");
        Steps.clickInLatestDialog(host.app.getString(R.string.alertOk));
        // 9999 does not match 1234, so the switch keeps its value false.
        assertFalse(lock.getValue());
        // Typed into the latest dialog again, so a PIN prompt must be showing after the wrong
        // attempt.
        Steps.typeInLatestDialog("1234");
        Steps.clickInLatestDialog(host.app.getString(R.string.alertOk));
        assertTrue(lock.getValue());
        // The flipped switch must also show through the preferences handler.
        assertTrue(de.garbenor.farmpilot.app.MyApplicationContext.getSharedPreferencesHandler().isLockAppWhileDriving());

        // Picking a minimum zoom for field names stores it and leaves the offline recording interval alone.
        SharedPreferencesHandler handler = de.garbenor.farmpilot.app.MyApplicationContext.getSharedPreferencesHandler();
        // Read before the zoom change, so the check at the end shows it stayed the same.
        int interval = handler.getOfflineIntervallOfPositionDetection();
        Intent markers = null;
        // Finds the markers sub-screen by its action among the intents collected above; a later
        // match would replace an earlier one.
        for (Intent sub : subScreens) if (SettingsActivity.MARKERS_SUBSETTINGS.equals(sub.getAction())) markers = sub;
        SettingsActivity markerScreen = Robolectric.buildActivity(SettingsActivity.class, markers).setup().get();
        Preference minZoom = markerScreen.findPreference("pref_key_map_show_field_name_min_zoom");
        click(minZoom);
        android.widget.ListView zooms = (android.widget.ListView) Steps.findView(
                org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
        // Position 5 of the zoom list must come out as zoom 15 in both the summary and the
        // handler.
        shadowOf(zooms).performItemClick(5);
        // The summary is polled, since it may update after the click returns.
        assertTrue(host.runUntil(() -> "Zoom 15".equals(minZoom.getSummary().toString()), 5000));
        assertEquals(15, handler.getMinZoomForFieldAndFarmerName());
        assertEquals(interval, handler.getOfflineIntervallOfPositionDetection());
    }

    private static void click(Preference preference) {
        // Opens the preference's dialog by calling its click listener, bypassing the list view.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static void collectIntents(PreferenceGroup group, List<Intent> intents) {
        // Recurses into nested groups depth-first, adding a preference's own intent before those
        // of its children.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference.getIntent() != null) intents.add(preference.getIntent());
            if (preference instanceof PreferenceGroup) collectIntents((PreferenceGroup) preference, intents);
        }
    }
}
