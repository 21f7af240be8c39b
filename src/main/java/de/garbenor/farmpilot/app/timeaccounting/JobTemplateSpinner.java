/*
 * A Spinner that also reports when the already selected item is chosen again. The standard
 * selection listener is not notified in that case, so setSelection compares positions itself and
 * calls a separate reselection listener.
 */
package de.garbenor.farmpilot.app.timeaccounting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class JobTemplateSpinner extends Spinner {

    public interface OnReselectionListener {
        public void onItemReSelected(AdapterView<?> parent, View v, int position, long id);
    }

    private OnReselectionListener reselectionListener = null;

    public JobTemplateSpinner(Context context) {
        super(context);
    }

    public JobTemplateSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JobTemplateSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // notify the listener when the already selected item is selected again
        boolean sameSelected = position == getSelectedItemPosition();
        // The comparison is made before the super call, because afterwards the selected position
        // always equals the new one.
        super.setSelection(position, animate);
        if (sameSelected) {
            if (this.reselectionListener != null) {
                reselectionListener.onItemReSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }

    /**
     * Only one listener is kept; passing null stops reselection callbacks.
     */
    public void setOnReselectionListener(OnReselectionListener listener) {
        this.reselectionListener = listener;
    }
}
