/*
 * Copies the three views that MessageHistoryFragment marks with @BindView from the inflated layout
 * into its fields, and clears them again on unbind.
 */
package de.garbenor.farmpilot.app.messages;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;

public class MessageHistoryFragment_ViewBinding implements Unbinder {
  private MessageHistoryFragment target;

  public MessageHistoryFragment_ViewBinding(MessageHistoryFragment target, View source) {
    this.target = target;

    // ButterKnife's findRequiredViewAsType throws if the id is missing from the layout or the view
    // has a different type.
    target.newMessageButton = Utils.findRequiredViewAsType(source, R.id.newMessageButton, "field 'newMessageButton'", ImageView.class);
    target.messageList = Utils.findRequiredViewAsType(source, R.id.messageList, "field 'messageList'", ListView.class);
    target.deleteAllMessagesButton = Utils.findRequiredViewAsType(source, R.id.deleteAllMessagesButton, "field 'deleteAllMessagesButton'", Button.class);
  }

  @Override
  public void unbind() {
    MessageHistoryFragment target = this.target;
    // target is cleared on the first call, so a second unbind throws instead of clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.newMessageButton = null;
    target.messageList = null;
    target.deleteAllMessagesButton = null;
  }
}
