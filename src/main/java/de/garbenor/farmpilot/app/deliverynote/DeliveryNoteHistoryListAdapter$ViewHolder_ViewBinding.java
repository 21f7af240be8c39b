/*
 * Fills a history row holder's four TextView fields from one row view. The holder's constructor
 * calls ButterKnife.bind with itself, which reaches this class once for each inflated row. unbind
 * nulls the fields and may run only once.
 */
package de.garbenor.farmpilot.app.deliverynote;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;

public class DeliveryNoteHistoryListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private DeliveryNoteHistoryListAdapter.ViewHolder target;

  public DeliveryNoteHistoryListAdapter$ViewHolder_ViewBinding(
      DeliveryNoteHistoryListAdapter.ViewHolder target, View source) {
    this.target = target;

    // The field number is filled from deliveryNumberTextView. The other three ids match their
    // field names.
    target.number = Utils.findRequiredViewAsType(source, R.id.deliveryNumberTextView, "field 'number'", TextView.class);
    target.dateTextField = Utils.findRequiredViewAsType(source, R.id.dateTextField, "field 'dateTextField'", TextView.class);
    target.fieldDescriptionTextField = Utils.findRequiredViewAsType(source, R.id.fieldDescriptionTextField, "field 'fieldDescriptionTextField'", TextView.class);
    // Each lookup throws if the row layout passed in lacks the id or has a different view type
    // there. Both the normal and the canceled row layout are bound this way, so each must contain
    // all four ids.
    target.destinationCompanyNameTextField = Utils.findRequiredViewAsType(source, R.id.destinationCompanyNameTextField, "field 'destinationCompanyNameTextField'", TextView.class);
  }

  @Override
  public void unbind() {
    DeliveryNoteHistoryListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.number = null;
    target.dateTextField = null;
    target.fieldDescriptionTextField = null;
    target.destinationCompanyNameTextField = null;
  }
}
