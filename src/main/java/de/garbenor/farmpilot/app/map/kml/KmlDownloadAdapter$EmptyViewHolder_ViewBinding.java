/*
 * Connects an EmptyViewHolder to its row: the constructor finds the required text view in the
 * source view and stores it on the holder, and unbind clears that field.
 */
package de.garbenor.farmpilot.app.map.kml;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;

public class KmlDownloadAdapter$EmptyViewHolder_ViewBinding implements Unbinder {
  private KmlDownloadAdapter.EmptyViewHolder target;

  @UiThread
  public KmlDownloadAdapter$EmptyViewHolder_ViewBinding(KmlDownloadAdapter.EmptyViewHolder target,
      View source) {
    this.target = target;

    target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    KmlDownloadAdapter.EmptyViewHolder target = this.target;
    // A null target means unbind has already run, so a second call throws instead of doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text = null;
  }
}
