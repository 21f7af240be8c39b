/*
 * Connects the history fragment's list and delete-all button fields to the views of its inflated
 * layout, and nulls them again on unbind.
 */
package de.garbenor.farmpilot.app.deliverynote;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;

public class DeliveryNoteHistoryFragment_ViewBinding implements Unbinder {
  private DeliveryNoteHistoryFragment target;

  /**
   * Either lookup throws if the id is missing from the layout or the view there is not of the
   * stated class.
   */
  public DeliveryNoteHistoryFragment_ViewBinding(DeliveryNoteHistoryFragment target, View source) {
    this.target = target;

    target.deliveryNoteList = Utils.findRequiredViewAsType(source, R.id.deliveryNoteList, "field 'deliveryNoteList'", ListView.class);
    target.deleteAllDeliveryNoteButton = Utils.findRequiredViewAsType(source, R.id.deleteAllDeliveryNotesButton, "field 'deleteAllDeliveryNoteButton'", Button.class);
  }

  @Override
  public void unbind() {
    DeliveryNoteHistoryFragment target = this.target;
    // A second unbind fails because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.deliveryNoteList = null;
    target.deleteAllDeliveryNoteButton = null;
  }
}
