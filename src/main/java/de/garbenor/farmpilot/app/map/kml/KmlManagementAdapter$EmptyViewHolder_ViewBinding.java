/*
 * Connects an EmptyViewHolder to its layout. The constructor finds the TextView with id text
 * inside source and stores it in the holder's text field, and unbind clears it again.
 */
package de.garbenor.farmpilot.app.map.kml;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;

public class KmlManagementAdapter$EmptyViewHolder_ViewBinding implements Unbinder {
  private KmlManagementAdapter.EmptyViewHolder target;

  @UiThread
  public KmlManagementAdapter$EmptyViewHolder_ViewBinding(KmlManagementAdapter.EmptyViewHolder target,
      View source) {
    this.target = target;

    // Throws if the view is missing or is not a TextView, naming the field in the message.
    target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    KmlManagementAdapter.EmptyViewHolder target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text = null;
  }
}
