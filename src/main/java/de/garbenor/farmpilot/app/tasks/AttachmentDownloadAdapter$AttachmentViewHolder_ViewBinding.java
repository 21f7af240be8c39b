/*
 * Looks up the five views of an attachment list row inside a given view and stores them in the
 * fields of an AttachmentDownloadAdapter.AttachmentViewHolder, and unbind clears those fields
 * again. Every lookup is required, so a layout missing one of these ids fails while the binding is
 * built instead of leaving a null field for the holder to trip over later.
 */
package de.garbenor.farmpilot.app.tasks;

import android.view.View;
import android.widget.TextView;

import butterknife.R;
import butterknife.Unbinder;
import butterknife.internal.Utils;

public class AttachmentDownloadAdapter$AttachmentViewHolder_ViewBinding implements Unbinder {
  private AttachmentDownloadAdapter.AttachmentViewHolder target;

  public AttachmentDownloadAdapter$AttachmentViewHolder_ViewBinding(
      AttachmentDownloadAdapter.AttachmentViewHolder target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.deleteButton = Utils.findRequiredView(source, de.garbenor.farmpilot.app.R.id.deleteButton, "field 'deleteButton'");
    target.downloadButton = Utils.findRequiredView(source, de.garbenor.farmpilot.app.R.id.downloadButton, "field 'downloadButton'");
    target.downloadSpinner = Utils.findRequiredView(source, de.garbenor.farmpilot.app.R.id.downloadSpinner, "field 'downloadSpinner'");
    target.errorView = Utils.findRequiredView(source, de.garbenor.farmpilot.app.R.id.errorView, "field 'errorView'");
  }

  @Override
  public void unbind() {
    AttachmentDownloadAdapter.AttachmentViewHolder target = this.target;
    // A second unbind throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.deleteButton = null;
    target.downloadButton = null;
    target.downloadSpinner = null;
    target.errorView = null;
  }
}
