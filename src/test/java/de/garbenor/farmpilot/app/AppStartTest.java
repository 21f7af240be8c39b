package de.garbenor.farmpilot.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherActivityShowsTheMainScreenAndANewUserTheLoginDialog() throws Exception {
        AppHost host = new AppHost().start();
        assertNotNull(host.activity().findViewById(R.id.drawer_layout));
        assertNotNull(host.activity().findViewById(R.id.header_meue));
        assertTrue(host.runUntil(() -> host.fragment("LoginFragment") != null, 15000));
    }
}
