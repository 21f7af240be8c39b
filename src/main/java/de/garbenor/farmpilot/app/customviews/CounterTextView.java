/*
 * Only passes each of the three standard view constructors to AppCompatTextView, adding no
 * behaviour of its own.
 */
package de.garbenor.farmpilot.app.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CounterTextView extends AppCompatTextView {

    public CounterTextView(Context context) {
        super(context);
    }

    public CounterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CounterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
