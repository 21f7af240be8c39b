/*
 * Connects a FileViewHolder to its row layout. The constructor stores the visibility switch and
 * the detail text in the holder and forwards each checked change of the switch to
 * onVisibilityChanged. unbind drops both references and detaches the listener.
 */
package de.garbenor.farmpilot.app.map.kml;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;

public class KmlManagementAdapter$FileViewHolder_ViewBinding implements Unbinder {
  private KmlManagementAdapter.FileViewHolder target;

  private View view7f0803de;

  @UiThread
  public KmlManagementAdapter$FileViewHolder_ViewBinding(final KmlManagementAdapter.FileViewHolder target,
      View source) {
    this.target = target;

    View view;
    // The switch is looked up once and then used both for the field and for the listener. The
    // description string only appears in the error message.
    view = Utils.findRequiredView(source, R.id.visibilitySwitch, "field 'switchView' and method 'onVisibilityChanged'");
    target.switchView = Utils.castView(view, R.id.visibilitySwitch, "field 'switchView'", Switch.class);
    // The view is kept here so that unbind can remove the listener after the holder's field has
    // been cleared.
    view7f0803de = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Every change of the checked state reaches the holder, including setChecked calls made
        // from code as well as taps.
        target.onVisibilityChanged(button, checked);
      }
    });
    target.detailText = Utils.findRequiredViewAsType(source, R.id.detailText, "field 'detailText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    KmlManagementAdapter.FileViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Once target is null, a second unbind throws.
    this.target = null;

    target.switchView = null;
    target.detailText = null;

    ((CompoundButton) view7f0803de).setOnCheckedChangeListener(null);
    // The listener was removed first, so the switch no longer calls into the holder.
    view7f0803de = null;
  }
}
