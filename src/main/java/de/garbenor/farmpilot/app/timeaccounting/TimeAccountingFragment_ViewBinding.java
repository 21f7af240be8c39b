/*
 * Binds TimeAccountingFragment's view fields to views found by id in the given source view, and
 * unbind sets them back to null. Each required lookup fails when no view with that id exists, and
 * the quoted string names the field in the error.
 */
package de.garbenor.farmpilot.app.timeaccounting;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;

public class TimeAccountingFragment_ViewBinding implements Unbinder {
  private TimeAccountingFragment target;

  public TimeAccountingFragment_ViewBinding(TimeAccountingFragment target, View source) {
    this.target = target;

    target.updateSpinner = Utils.findRequiredViewAsType(source, R.id.updateSpinner, "field 'updateSpinner'", ImageView.class);
    target.updateButton = Utils.findRequiredView(source, R.id.updateButton, "field 'updateButton'");
    target.updateButtonTitle = Utils.findRequiredViewAsType(source, R.id.updateButtonTitle, "field 'updateButtonTitle'", TextView.class);
    target.updateTime = Utils.findRequiredViewAsType(source, R.id.updateTime, "field 'updateTime'", TextView.class);
    target.updateDate = Utils.findRequiredViewAsType(source, R.id.updateDate, "field 'updateDate'", TextView.class);
    target.headerText = Utils.findRequiredViewAsType(source, R.id.timeaccounting_header_text, "field 'headerText'", TextView.class);
    target.headerButtons = Utils.findRequiredViewAsType(source, R.id.timeaccounting_header_buttons, "field 'headerButtons'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    TimeAccountingFragment target = this.target;
    // A second unbind call throws, because the target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped before its fields are cleared.
    this.target = null;

    target.updateSpinner = null;
    target.updateButton = null;
    target.updateButtonTitle = null;
    target.updateTime = null;
    target.updateDate = null;
    target.headerText = null;
    target.headerButtons = null;
  }
}
