package de.garbenor.farmpilot.app;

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
        assertTrue(host.runUntil(() -> !DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().dao.loadAll().isEmpty(), 30000));
    }
}
