package de.garbenor.farmpilot.app.update;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * The rule of the Play-Store version check: only a store version newer in one of its first three
 * parts asks for an update; anything else, including a page without a version, asks nothing.
 */
@RunWith(AppTestRunner.class)
public class AppVersionCheckTest {

    @SuppressWarnings("unchecked")
    private static boolean newer(String online, String current) throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity is made, not started: no network check runs.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName())).get();
        Method rule = MainActivity.class.getDeclaredMethod("checkOnlineNewer", String.class, String.class);
        rule.setAccessible(true);
        return (Boolean) rule.invoke(activity, online, current);
    }

    @Test
    public void aNewerStoreVersionAsksForTheUpdate() throws Exception {
        assertEquals(true, newer("2.10.0", "2.9.5"));
        assertEquals(true, newer("3.0.0", "2.9.9"));
        assertEquals(true, newer("2.9.6", "2.9.5"));
    }

    @Test
    public void theSameOrAnOlderStoreVersionOrOneThatCannotBeReadAsksNothing() throws Exception {
        assertEquals(false, newer("2.9.5", "2.9.5"));
        assertEquals(false, newer("2.9.4", "2.9.5"));
        assertEquals(false, newer("2.9.5.1", "2.9.5.0"));
        assertEquals(false, newer("Varies with device", "2.9.5"));
        assertEquals(false, newer("2.9", "2.9.5"));
    }
}
