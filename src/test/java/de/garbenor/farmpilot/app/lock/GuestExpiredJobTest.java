/*
 * Logs in with an expired guest account and checks, in order, that the expiry flag is set, that
 * the locking screen shows the expired message, that the task set is emptied and that the flag
 * stays set.
 */
package de.garbenor.farmpilot.app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class GuestExpiredJobTest {

    @Test
    public void anExpiredGuestAccountWipesTheTaskSetAndLocksTheApp() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("guest-expired", "guest"));
        // The flag can take long to arrive, so this poll allows up to 120 s; the screen check
        // after it gets only 5 s.
        assertTrue(host.runUntil(() -> MyApplicationContext.getSharedPreferencesHandler().isGuestAccessExpired(), 120000));
        assertTrue(host.runUntil(() -> host.activity().findViewById(R.id.lockingScreenInfoTextCenter) != null, 5000));
        TextView text = host.activity().findViewById(R.id.lockingScreenInfoTextCenter);
        assertEquals(host.app.getString(R.string.service_status_account_expired), text.getText().toString());
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.lockingScreenContainer).getVisibility());
        // The service wipes the task set after setting the flag, on its own thread.
        assertTrue(host.runUntil(() -> {
            try {
                return DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().dao.loadAll().isEmpty();
            } catch (RuntimeException reopened) {
                return false;
            }
        }, 30000));
        // The flag must still be set after the wipe.
        assertTrue(MyApplicationContext.getSharedPreferencesHandler().isGuestAccessExpired());
    }
}
