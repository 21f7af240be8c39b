/*
 * Connects a FileViewHolder to its row layout. The constructor finds the four status views and the
 * two text views in the source view and assigns them to the holder's fields. unbind nulls the same
 * six fields and the stored target, so it works only once per binding.
 */
package de.garbenor.farmpilot.app.map.kml;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;

public class KmlDownloadAdapter$FileViewHolder_ViewBinding implements Unbinder {
  private KmlDownloadAdapter.FileViewHolder target;

  @UiThread
  public KmlDownloadAdapter$FileViewHolder_ViewBinding(KmlDownloadAdapter.FileViewHolder target,
      View source) {
    this.target = target;

    // Each lookup is required, so a row layout that lacks one of these ids fails here when the
    // holder is built, not later when updateView toggles visibility.
    target.checkedIcon = Utils.findRequiredView(source, R.id.checkedIcon, "field 'checkedIcon'");
    target.uncheckedIcon = Utils.findRequiredView(source, R.id.uncheckedIcon, "field 'uncheckedIcon'");
    target.errorView = Utils.findRequiredView(source, R.id.errorView, "field 'errorView'");
    target.downloadSpinner = Utils.findRequiredView(source, R.id.downloadSpinner, "field 'downloadSpinner'");
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.detailText = Utils.findRequiredViewAsType(source, R.id.detailText, "field 'detailText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    KmlDownloadAdapter.FileViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.checkedIcon = null;
    target.uncheckedIcon = null;
    target.errorView = null;
    target.downloadSpinner = null;
    target.title = null;
    target.detailText = null;
  }
}
