/*
 * Checks switching the language. With the app in English, the language preference offers two
 * entries, and picking the second stores de and finishes the settings activity. The settings
 * activity then starts again with a German title and summary. A main activity rebuilt from the
 * host's intent must show German tab and drawer labels too, and find locates the chooser's list in
 * the dialog's view tree.
 */
package de.garbenor.farmpilot.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class LanguageJobTest {

    @Test
    public void choosingALanguageStoresItAndRestartsTheSettingsInIt() throws Exception {
        AppHost host = new AppHost().start();
        // Runs without login; the drawer click alone has to start the settings.
        Steps.clickDrawer(host, R.string.title_config);
        Intent intent = shadowOf(host.activity()).getNextStartedActivity();
        // Skips any other started activity until the settings one turns up.
        while (!SettingsActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(host.activity()).getNextStartedActivity();
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Preference language = settings.findPreference("pref_key_language");
        assertEquals("English", language.getSummary().toString());

        // Calls the click listener directly instead of going through a view.
        language.getOnPreferenceClickListener().onPreferenceClick(language);
        ListView choices = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(2, choices.getCount());
        // Position 1, the second of the two entries, is the one stored as de.
        shadowOf(choices).performItemClick(1);

        assertEquals("de", MyApplicationContext.getSharedPreferencesHandler().getLanguage());
        assertTrue(settings.isFinishing());
        // The restart intent is taken from the finishing settings activity's shadow and built into
        // a fresh activity, which must pick up the stored locale.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals("de", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Deutsch", again.findPreference("pref_key_language").getSummary().toString());
        assertEquals("Sprache", again.findPreference("pref_key_language").getTitle().toString());
        // the main screen, started again, shows its tab labels and its drawer in German too
        android.app.Activity main = Robolectric.buildActivity(host.activity().getClass(), host.activity().getIntent()).setup().get();
        assertEquals("Liste", ((android.widget.TextView) main.findViewById(R.id.list_txt)).getText().toString());
        ListView drawer = main.findViewById(R.id.drawer_list_primary);
        assertTrue(java.util.stream.IntStream.range(0, drawer.getCount())
                .mapToObj(drawer::getItemAtPosition).anyMatch("Einstellungen"::equals));
    }

    private static android.view.View find(android.view.View view) {
        // Depth-first with parents before children: returns the first ListView found, or null when
        // the tree has none.
        if (view instanceof ListView) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
