/*
 * Binds LoginFragment's view fields from a root view and routes the cancel button's clicks to
 * cancelUserSwitch, following the ButterKnife Unbinder pattern. The constructor does every lookup
 * at once, and the findRequired calls fail if an id is missing or a view has the wrong type. The
 * unbind method must run at most once: it nulls every bound field and the click listener, and a
 * second call throws IllegalStateException.
 */
package de.garbenor.farmpilot.app.login;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;

public class LoginFragment_ViewBinding implements Unbinder {
  private LoginFragment target;

  /**
   * Kept so that unbind can detach the click listener from the cancel button.
   */
  private View view7f0800c9;

  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    this.target = target;

    View view;
    target.loginProcessContainer = Utils.findRequiredView(source, R.id.loginProcessContainer, "field 'loginProcessContainer'");
    target.loginContainer = Utils.findRequiredView(source, R.id.loginContainer, "field 'loginContainer'");
    target.loginProgressText = Utils.findRequiredViewAsType(source, R.id.loginProgressText, "field 'loginProgressText'", TextView.class);
    target.errorTextView = Utils.findRequiredViewAsType(source, R.id.errorTextView, "field 'errorTextView'", TextView.class);
    target.loginTitle = Utils.findRequiredViewAsType(source, R.id.loginTitle, "field 'loginTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.cancelLoginButton, "field 'cancelLoginButton' and method 'cancelUserSwitch'");
    target.cancelLoginButton = Utils.castView(view, R.id.cancelLoginButton, "field 'cancelLoginButton'", Button.class);
    view7f0800c9 = view;
    // ButterKnife's debouncing listener drops rapid repeat clicks, so a double tap does not fire
    // cancelUserSwitch twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelUserSwitch();
      }
    });
  }

  @Override
  public void unbind() {
    LoginFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.loginProcessContainer = null;
    target.loginContainer = null;
    target.loginProgressText = null;
    target.errorTextView = null;
    target.loginTitle = null;
    target.cancelLoginButton = null;

    view7f0800c9.setOnClickListener(null);
    view7f0800c9 = null;
  }
}
