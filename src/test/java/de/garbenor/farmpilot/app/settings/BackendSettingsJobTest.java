/*
 * Checks backend-managed settings. Before startup, the test server's remote settings turn on
 * backend config and set an admin PIN and the avoid-input flag. After login the app must apply
 * them. The settings screen opened from the drawer must then show the PIN and driving-lock
 * preferences disabled, while the vehicle name stays editable.
 */
package de.garbenor.farmpilot.app.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class BackendSettingsJobTest {

    @Test
    public void settingsManagedByTheBackendTakeItsValuesAndAreGreyedOut() throws Exception {
        // Changed before the host starts, so the settings the app fetches already carry these
        // values.
        JsonObject backend = AppHost.server().getState().remoteSettings.getAsJsonObject("backendSettings");
        backend.addProperty("enableBackendConfig", true);
        backend.addProperty("adminPin", "4321");
        backend.addProperty("avoidInput", true);
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        SharedPreferencesHandler prefs = MyApplicationContext.getSharedPreferencesHandler();
        // the service thread applies the values one by one after the flag: wait for the lock and the PIN
        assertTrue(host.runUntil(() -> prefs.isBackendSettingsActivated() && prefs.isLockAppWhileDriving()
                && "4321".equals(android.preference.PreferenceManager.getDefaultSharedPreferences(host.app)
                .getString("pref_key_admin_pin", "")), 60000));

        Steps.clickDrawer(host, R.string.title_config);
        android.content.Intent started = shadowOf(host.activity()).getNextStartedActivity();
        // Skips every other activity the drawer click started until the settings one turns up.
        while (!SettingsActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(host.activity()).getNextStartedActivity();
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        assertFalse(settings.findPreference("pref_key_admin_pin").isEnabled());
        assertFalse(settings.findPreference("pref_lock_app_driving_to_fast").isEnabled());
        assertTrue(settings.findPreference("TERMINAL_NAME").isEnabled());
    }
}
