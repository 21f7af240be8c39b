/*
 * Connects a KmlDownloadFragment to its layout: the constructor stores the RecyclerView in the
 * list field and wires the close view to onCloseClicked. It keeps the close view so that unbind
 * can detach the click listener and release both references; unbind can run only once.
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

public class KmlDownloadFragment_ViewBinding implements Unbinder {
  private KmlDownloadFragment target;

  private View view2131230956;

  @UiThread
  public KmlDownloadFragment_ViewBinding(final KmlDownloadFragment target, View source) {
    this.target = target;

    View view;
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.closeView, "method 'onCloseClicked'");
    view2131230956 = view;
    // DebouncingOnClickListener drops a click that follows too closely on an earlier one, so a
    // quick double tap calls onCloseClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    KmlDownloadFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;

    view2131230956.setOnClickListener(null);
    view2131230956 = null;
  }
}
