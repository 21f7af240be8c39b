/*
 * Binds the fragment's title, list and download-all button fields and wires the download-all and
 * close buttons to their handler methods; unbind clears the fields and detaches both click
 * listeners. The clicked views are kept in fields so unbind can reach them to remove their
 * listeners.
 */
package de.garbenor.farmpilot.app.tasks;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.R;
import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AttachmentDownloadFragment_ViewBinding implements Unbinder {
  private AttachmentDownloadFragment target;

  private View downloadButtonView;

  private View closeButtonView;

  public AttachmentDownloadFragment_ViewBinding(final AttachmentDownloadFragment target,
      View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.list = Utils.findRequiredViewAsType(source, de.garbenor.farmpilot.app.R.id.list, "field 'list'", RecyclerView.class);
    View view;
    // This view is both a field and a click target, so it is looked up once and then cast to
    // Button.
    view = Utils.findRequiredView(source, de.garbenor.farmpilot.app.R.id.downloadAllButton, "field 'downloadButton' and method 'onDownloadAllButtonClicked'");
    target.downloadButton = Utils.castView(view, de.garbenor.farmpilot.app.R.id.downloadAllButton, "field 'downloadButton'", Button.class);
    downloadButtonView = view;
    // The debouncing listener filters rapid repeated clicks before calling the handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDownloadAllButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, de.garbenor.farmpilot.app.R.id.closeButton, "method 'onCloseClicked'");
    closeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClicked();
      }
    });
  }

  @Override
  public void unbind() {
    AttachmentDownloadFragment target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.list = null;
    target.downloadButton = null;

    downloadButtonView.setOnClickListener(null);
    downloadButtonView = null;
    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
  }
}
