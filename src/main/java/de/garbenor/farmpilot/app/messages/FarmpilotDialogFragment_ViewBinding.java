/*
 * Connects FarmpilotDialogFragment's annotated view fields to the views in a given root, and later
 * releases them. The constructor looks up each id in source. Butter Knife's Utils throws when a
 * required id is missing or, for the typed lookups, has the wrong type, so the layout must contain
 * all nine ids. unbind clears the same fields.
 */
package de.garbenor.farmpilot.app.messages;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.flexbox.FlexboxLayout;

import de.garbenor.farmpilot.app.R;

// Generated code from Butter Knife. Do not modify!
public class FarmpilotDialogFragment_ViewBinding implements Unbinder {
  private FarmpilotDialogFragment target;

  @UiThread
  public FarmpilotDialogFragment_ViewBinding(FarmpilotDialogFragment target, View source) {
    this.target = target;

    target.titleViewContainer = Utils.findRequiredView(source, R.id.titleViewContainer, "field 'titleViewContainer'");
    target.titleView = Utils.findRequiredViewAsType(source, R.id.titleView, "field 'titleView'", TextView.class);
    target.buttonBox = Utils.findRequiredViewAsType(source, R.id.buttonBox, "field 'buttonBox'", FlexboxLayout.class);
    target.messageView = Utils.findRequiredViewAsType(source, R.id.messageView, "field 'messageView'", TextView.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", ListView.class);
    target.listViewFrame = Utils.findRequiredView(source, R.id.listViewFrame, "field 'listViewFrame'");
    target.spinner = Utils.findRequiredView(source, R.id.spinner, "field 'spinner'");
    target.dialogDismissButton = Utils.findRequiredView(source, R.id.dialogDismissButton, "field 'dialogDismissButton'");
    target.dialogTitleMarginLeft = Utils.findRequiredView(source, R.id.dialogTitleMarginLeft, "field 'dialogTitleMarginLeft'");
  }

  @Override
  @CallSuper
  public void unbind() {
    FarmpilotDialogFragment target = this.target;
    // Clearing target first makes a second unbind throw instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to the views so they can be freed along
    // with the view hierarchy.
    target.titleViewContainer = null;
    target.titleView = null;
    target.buttonBox = null;
    target.messageView = null;
    target.listView = null;
    target.listViewFrame = null;
    target.spinner = null;
    target.dialogDismissButton = null;
    target.dialogTitleMarginLeft = null;
  }
}
