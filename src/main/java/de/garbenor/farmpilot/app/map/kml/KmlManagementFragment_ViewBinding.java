/*
 * Connects a KmlManagementFragment to its layout. The constructor stores the RecyclerView in list
 * and routes clicks on the add and close views to onAddClicked and onCloseClicked. unbind clears
 * the field and both click listeners.
 */
package de.garbenor.farmpilot.app.map.kml;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;

public class KmlManagementFragment_ViewBinding implements Unbinder {
  private KmlManagementFragment target;

  private View view2131230841;

  private View view2131230956;

  @UiThread
  public KmlManagementFragment_ViewBinding(final KmlManagementFragment target, View source) {
    this.target = target;

    // Throws if the view is missing or is not a RecyclerView.
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.add, "method 'onAddClicked'");
    // Kept so that unbind can detach this view's listener.
    view2131230841 = view;
    // The debouncing listener drops taps that come in right after one another, so a quick double
    // tap does not open two download dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onAddClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.close, "method 'onCloseClicked'");
    view2131230956 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onCloseClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    KmlManagementFragment target = this.target;
    // Once target is null, a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;

    // Both listeners are removed so the views no longer call into the fragment.
    view2131230841.setOnClickListener(null);
    view2131230841 = null;
    view2131230956.setOnClickListener(null);
    view2131230956 = null;
  }
}
