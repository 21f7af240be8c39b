/*
 * Points the app at an unreachable server, starts a login and cancels it. It then restores the
 * real server and checks that the cancelled login never reaches it.
 */
package de.garbenor.farmpilot.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class CancelLoginJobTest {

    @Test
    public void cancelStopsASwitchThatWaitsForTheServer() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.runUntil(() -> host.fragment("LoginFragment") != null, 15000));
        View view = host.fragment("LoginFragment").getView();
        // The server can't be reached: the login is retried every few seconds.
        setServer(host, "127.0.0.1:1");
        Steps.enterLogin(view, "driver", "secret");
        // The progress container shows right after the credentials are entered, before any server
        // answer.
        assertEquals(View.VISIBLE, view.findViewById(R.id.loginProcessContainer).getVisibility());
        // The never-true condition lets 4 s pass while the login keeps trying.
        host.runUntil(() -> false, 4000);

        view.findViewById(R.id.cancelLoginButton).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.loginContainer).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.loginProcessContainer).getVisibility());
        // With the real server back, 15 s of running would let a still-live retry get through, so
        // the absence of a "Register" command shows that the cancel stopped it.
        setServer(host, AppHost.server().getHostAndPort());
        host.runUntil(() -> false, 15000);
        assertFalse(AppHost.server().commands.contains("Register"));
    }

    /**
     * Overrides the server address through the preference; commit writes it at once, so the login
     * attempts that follow use it.
     */
    private static void setServer(AppHost host, String hostAndPort) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("pref_android_deployment_target_override", hostAndPort).commit();
    }
}
