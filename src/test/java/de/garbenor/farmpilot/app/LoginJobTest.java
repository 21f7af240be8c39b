package de.garbenor.farmpilot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class LoginJobTest {

    @Test
    public void rightCredentialsRegisterConnectAndLoadTheTaskSet() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        // storage allowed: the device's own id, not the fallback, names the vehicle on the server
        assertEquals(android.provider.Settings.Secure.getString(host.app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID),
                AppHost.server().getState().sessions.get(AppStatus.getInstance().getTerminalGuid()).vehicle.terminalId);
        assertTrue(host.runUntil(LoginJobTest::tasksStored, 30000));
    }

    /** The download closes and reopens the database, so a read may meet it closed. */
    private static boolean tasksStored() {
        try {
            return !DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().dao.loadAll().isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
