/*
 * Checks navigation to a field's entrance. With the return-to-app preference on, a tap on a field
 * of the loaded task set opens the task details, and the navigation button starts an external
 * activity whose data URI holds the entrance latitude. A GPS fix close to that point must then
 * lead the app to start an intent that reopens it with the map fragment.
 */
package de.garbenor.farmpilot.app.map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.tasks.TaskDetailFragment;
import de.garbenor.farmpilot.app.tasks.TaskSetHandler;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class NavigationJobTest {

    @Test
    public void tapOnAFieldNavigateToItsEntranceAndReturnToTheAppOnArrival() throws Exception {
        AppHost host = new AppHost();
        // The preference is written before host.start() so the app sees it from launch; commit()
        // writes it synchronously.
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("pref_navigation_return_to_farmpilot", true).commit();
        host.start();
        assertTrue(host.login("driver", "secret"));
        assertTrue(host.runUntil(() -> !TaskSetHandler.getInstance().getTaskContaining(new LatLng(52.511, 7.988)).isEmpty(), 40000));
        FragmentActivity activity = (FragmentActivity) host.activity();
        GoogleMap map = MapProbe.defaultMap(host);
        ((GoogleMap.OnMapClickListener) MapProbe.read(map, GoogleMap.class, "mapClickListener")).onMapClick(new LatLng(52.511, 7.988));
        assertTrue(host.runUntil(() -> navigationButton(activity) != null, 5000));
        navigationButton(activity).performClick();
        // getNextStartedActivity removes the intent from Robolectric's queue, so the one read here
        // is not seen again in the later loop.
        Intent navigation = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(navigation);
        // The URI string is also the assertion message, so a failure shows what the app actually
        // sent.
        assertTrue(String.valueOf(navigation.getData()), String.valueOf(navigation.getData()).contains("52.5095"));
        // the distance monitor brings the app back once the vehicle is near the entrance
        host.runUntil(() -> false, 1000);
        MapProbe.feed(host, 52.5100, 7.9881, 0f);
        assertTrue(host.runUntil(() -> {
            Intent next;
            // Each poll drains every activity started since the last one and passes as soon as an
            // intent has the OPEN_APP_WITH_MAPS_FRAGMENT_INTENT extra set to true.
            while ((next = shadowOf(host.app).getNextStartedActivity()) != null) {
                if (next.getBooleanExtra("OPEN_APP_WITH_MAPS_FRAGMENT_INTENT", false)) return true;
            }
            return false;
        }, 5000));
    }

    /**
     * Only a button that is actually shown counts, so the caller's wait lasts until the task
     * details show the navigation button.
     */
    private static View navigationButton(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TaskDetailFragment && f.getView() != null) {
                View button = f.getView().findViewById(R.id.navigationButton);
                if (button != null && button.isShown()) return button;
            }
        }
        return null;
    }
}
