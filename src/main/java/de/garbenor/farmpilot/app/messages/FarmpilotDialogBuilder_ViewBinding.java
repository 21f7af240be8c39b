/*
 * ButterKnife binding for FarmpilotDialogBuilder. The constructor looks up each required view in
 * the inflated dialog layout and writes it into the builder's package-private fields. unbind()
 * clears those fields again.
 */
package de.garbenor.farmpilot.app.messages;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.flexbox.FlexboxLayout;

import de.garbenor.farmpilot.app.R;

public class FarmpilotDialogBuilder_ViewBinding implements Unbinder {
  private FarmpilotDialogBuilder target;

  /**
   * Each findRequiredView call throws if the id is missing from source. The quoted string names
   * the field in that error. The AsType variant also checks the view's class.
   */
  public FarmpilotDialogBuilder_ViewBinding(FarmpilotDialogBuilder target, View source) {
    this.target = target;

    target.titleViewContainer = Utils.findRequiredView(source, R.id.titleViewContainer, "field 'titleViewContainer'");
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.buttonBox = Utils.findRequiredViewAsType(source, R.id.buttonBox, "field 'buttonBox'", FlexboxLayout.class);
    target.messageView = Utils.findRequiredViewAsType(source, R.id.messageView, "field 'messageView'", TextView.class);
    target.customViewContainer = Utils.findRequiredViewAsType(source, R.id.customViewContainer, "field 'customViewContainer'", FrameLayout.class);
    target.contentScrollView = Utils.findRequiredViewAsType(source, R.id.contentScrollView, "field 'contentScrollView'", ScrollView.class);
    target.contentScrollViewContainer = Utils.findRequiredViewAsType(source, R.id.contentScrollViewContainer, "field 'contentScrollViewContainer'", LinearLayout.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", ListView.class);
    target.listViewFrame = Utils.findRequiredView(source, R.id.listViewFrame, "field 'listViewFrame'");
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
    target.checkboxContainer = Utils.findRequiredViewAsType(source, R.id.checkbox_container, "field 'checkboxContainer'", LinearLayout.class);
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.checkBox, "field 'checkBox'", CheckBox.class);
    target.checkboxTextView = Utils.findRequiredViewAsType(source, R.id.checkbox_text, "field 'checkboxTextView'", TextView.class);
    target.dialogDismissButton = Utils.findRequiredView(source, R.id.dialog_dismiss_button, "field 'dialogDismissButton'");
    target.dialogTitleMarginLeft = Utils.findRequiredView(source, R.id.dialogTitleMarginLeft, "field 'dialogTitleMarginLeft'");
  }

  @Override
  public void unbind() {
    FarmpilotDialogBuilder target = this.target;
    // A second unbind() throws instead of failing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so the binding no longer holds the builder.
    this.target = null;

    // Afterwards the builder's view getters such as getCheckBox return null until the next
    // create().
    target.titleViewContainer = null;
    target.titleView = null;
    target.buttonBox = null;
    target.messageView = null;
    target.customViewContainer = null;
    target.contentScrollView = null;
    target.contentScrollViewContainer = null;
    target.listView = null;
    target.listViewFrame = null;
    target.container = null;
    target.checkboxContainer = null;
    target.checkBox = null;
    target.checkboxTextView = null;
    target.dialogDismissButton = null;
    target.dialogTitleMarginLeft = null;
  }
}
