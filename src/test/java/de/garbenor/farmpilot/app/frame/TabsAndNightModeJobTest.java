/*
 * On a landscape tablet configuration, checks that the tab bar shows the map, task list or
 * favourites container, with the others hidden, after a short startup run. The night mode button
 * then stores the mode in preferences and restarts the app through ProcessPhoenix.
 */
package de.garbenor.farmpilot.app.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class TabsAndNightModeJobTest {

    @Test
    public void theTabBarSwitchesMapListAndFavouritesAndTheHeaderSwitchesNightMode() throws Exception {
        AppHost host = new AppHost().start();
        Activity activity = host.activity();
        // The condition is never true, so this just lets the app run for the whole limit, giving
        // startup time to settle before views are looked up.
        host.runUntil(() -> false, 1000);
        View map = activity.findViewById(R.id.mapFragmentContainer);
        View list = activity.findViewById(R.id.tasklistFragmentContainer);
        View favourites = activity.findViewById(R.id.favlistFragmentContainer);

        activity.findViewById(R.id.list_tab).performClick();
        idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        // The hidden container is checked as not VISIBLE, so it may be GONE or INVISIBLE.
        assertTrue(map.getVisibility() != View.VISIBLE);
        activity.findViewById(R.id.fav_tab).performClick();
        idle();
        assertEquals(View.VISIBLE, favourites.getVisibility());
        assertTrue(list.getVisibility() != View.VISIBLE);
        activity.findViewById(R.id.map_tab).performClick();
        idle();
        assertEquals(View.VISIBLE, map.getVisibility());
        assertTrue(favourites.getVisibility() != View.VISIBLE);

        // Night mode is stored and the app restarts into it.
        activity.findViewById(R.id.actionbutton_nightMode).performClick();
        // The setting is stored before the restart.
        assertTrue(MyApplicationContext.getSharedPreferencesHandler().isTaskListNightMode());
        Intent restart = shadowOf(host.app).getNextStartedActivity();
        // The restart goes through ProcessPhoenix, so the next started activity is its component,
        // not the main screen.
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", restart.getComponent().getClassName());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
