/*
 * Logs in with an account the test server refuses and checks that the app locks itself behind the
 * access-denied screen, showing that message and the account name.
 */
package de.garbenor.farmpilot.app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AccessDeniedJobTest {

    @Test
    public void aDeniedAccountLocksTheAppWithTheAccessDeniedScreen() throws Exception {
        AppHost host = new AppHost().start();
        host.login("locked", "locked");
        // Both conditions must hold at once, because the lock flag in the preferences can be set
        // before the locking screen's view exists, and the lines below read that view.
        assertTrue(host.runUntil(() -> MyApplicationContext.getSharedPreferencesHandler().isAppLocked()
                && host.activity().findViewById(R.id.lockingScreenInfoTextCenter) != null, 30000));
        TextView text = host.activity().findViewById(R.id.lockingScreenInfoTextCenter);
        assertEquals(host.app.getString(R.string.service_status_acces_denied), text.getText().toString());
        assertEquals("locked", ((TextView) host.activity().findViewById(R.id.lockingScreenInfoAccountName)).getText().toString());
    }
}
