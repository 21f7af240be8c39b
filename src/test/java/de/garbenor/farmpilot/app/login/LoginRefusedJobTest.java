/*
 * Exercises the login form's own checks and a rejected password: show-password and clear, then an
 * empty password, then an empty user, then wrong credentials answered by the server.
 */
package de.garbenor.farmpilot.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.garbenor.farmpilot.app.AppTestRunner;

@RunWith(AppTestRunner.class)
public class LoginRefusedJobTest {

    @Test
    public void anEmptyFieldAndAWrongPasswordAreRefusedWithTheirMessages() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.runUntil(() -> host.fragment("LoginFragment") != null, 15000));
        View view = host.fragment("LoginFragment").getView();
        TextView error = view.findViewById(R.id.errorTextView);

        // Show password, and clear empties both fields.
        android.widget.EditText password = view.findViewById(R.id.textPassword);
        password.setText("secret");
        view.findViewById(R.id.showPasswordLayout).performClick();
        assertTrue(((android.widget.CheckBox) view.findViewById(R.id.showPasswordCheckBox)).isChecked());
        // With the box checked, the password field uses HideReturnsTransformationMethod, so the
        // text shows in plain.
        assertTrue(password.getTransformationMethod() instanceof android.text.method.HideReturnsTransformationMethod);
        view.findViewById(R.id.buttonClearEntries).performClick();
        assertEquals("", password.getText().toString());

        // An empty field is refused at once, with no wait, so these checks come from the form
        // itself.
        Steps.enterLogin(view, "driver", "");
        assertEquals(host.app.getString(R.string.config_password_empty), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        // The same error view is reused; its text is replaced by the empty-user message.
        Steps.enterLogin(view, "", "secret");
        assertEquals(host.app.getString(R.string.config_user_empty), error.getText().toString());

        Steps.enterLogin(view, "driver", "wrong");
        String wrong = host.app.getString(R.string.config_change_user_error_credentials);
        // Wrong credentials need the server's answer, so this one polls up to 30 s for both the
        // text and the visibility.
        assertTrue(host.runUntil(() -> wrong.equals(error.getText().toString()) && error.getVisibility() == View.VISIBLE, 30000));
        assertEquals(View.VISIBLE, view.findViewById(R.id.loginContainer).getVisibility());
        // The login form stays shown, and AppStatus holds no terminal guid after the refusal.
        assertNull(AppStatus.getInstance().getTerminalGuid());
    }
}
