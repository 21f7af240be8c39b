package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.widget.LinearLayout;

import de.garbenor.farmpilot.app.R;

import org.jdom2.Element;

/**
 * Count of items: a whole number of zero or more, e.g. "12". Signs and separators are rejected.
 */
public class CounterMeasureFormEntry extends ATextFieldMeasureFormEntry {

    public CounterMeasureFormEntry(Context context, LinearLayout rootView, Element mdtElement) {
        super(context, rootView, mdtElement);
    }

    @Override
    int getViewResourceId() {
        return R.layout.measure_form_element_numeric;
    }

    @Override
    public boolean inputAllowed(String value) {
        return value.matches("[0-9]*");
    }

    @Override
    public String manipulateValue(String value) {
        return value;
    }
}
