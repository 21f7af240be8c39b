/*
 * Binds the single text view of the empty-list row into an EmptyViewHolder and clears it again on
 * unbind; a second unbind throws, since the first one drops the target.
 */
package de.garbenor.farmpilot.app.tasks;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;

public class AttachmentDownloadAdapter$EmptyViewHolder_ViewBinding implements Unbinder {
  private AttachmentDownloadAdapter.EmptyViewHolder target;

  public AttachmentDownloadAdapter$EmptyViewHolder_ViewBinding(
      AttachmentDownloadAdapter.EmptyViewHolder target, View source) {
    this.target = target;

    // Required lookup, so a layout without this id fails here rather than later in the holder.
    target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
  }

  @Override
  public void unbind() {
    AttachmentDownloadAdapter.EmptyViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text = null;
  }
}
