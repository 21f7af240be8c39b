/*
 * Logs in, switches to a new user from the drawer's login entry, and checks that the old task set
 * is dropped at once. It then checks that the new user's task set, user name and server session
 * follow.
 */
package de.garbenor.farmpilot.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ChangeUserJobTest {

    @Test
    public void changeUserFromTheDrawerDropsTheOldTaskSetAndLoadsTheNewUsers() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        // Waits for task set "1000" so the first user's tasks are in place before the switch.
        assertTrue(host.runUntil(() -> "1000".equals(AppStatus.getInstance().getTaskSetId()), 30000));

        Steps.clickDrawer(host, R.string.title_login);
        assertTrue(host.runUntil(() -> host.fragment("LoginFragment") != null
                && host.fragment("LoginFragment").getView() != null, 5000));
        View view = host.fragment("LoginFragment").getView();
        Spinner users = view.findViewById(R.id.savedUsersSpinner);
        // The spinner starts on the logged-in user.
        assertEquals("driver", ((de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.LoginEntry) users.getSelectedItem()).getUser());
        // The last spinner entry is chosen; the next check expects it to show the user name field,
        // so that a new user can be typed.
        users.setSelection(users.getCount() - 1);
        host.runUntil(() -> false, 500);
        assertEquals(View.VISIBLE, view.findViewById(R.id.textUsername).getVisibility());

        Steps.enterLogin(view, "other", "secret");
        // These two checks run straight after the login is entered, with no wait, so the task wipe
        // and the settings reset must happen before the server answers.
        assertTrue(DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().dao.loadAll().isEmpty());
        assertTrue(MyApplicationContext.getSharedPreferencesHandler().isSettingsReset());
        assertTrue(host.runUntil(() -> "2000".equals(AppStatus.getInstance().getTaskSetId())
                && !DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().dao.loadAll().isEmpty(), 40000));
        assertEquals("other", AppStatus.getInstance().getLoginUserName());
        assertTrue(AppHost.server().getState().sessions.values().stream()
                .anyMatch(s -> s.user != null && "other".equals(s.user.name)));
    }
}
