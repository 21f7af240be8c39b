/*
 * Raises the test server's minimum app version before the app starts, then checks that after login
 * the app shows the version-too-old dialog.
 */
package de.garbenor.farmpilot.app.lock;

import static org.junit.Assert.assertTrue;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class VersionTooOldJobTest {

    @Test
    public void aServerThatNeedsANewerAppShowsTheVersionTooOldDialog() throws Exception {
        // This is set before start, so the server holds the value from the app's first contact.
        AppHost.server().getState().remoteSettings.addProperty("minAppVersion", "999.0.0");
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        String title = host.app.getString(R.string.version_to_old_title);
        assertTrue(host.runUntil(() -> Steps.latestDialogShows(title), 120000));
    }
}
