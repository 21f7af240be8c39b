/*
 * Numeric text entry for a measure form: it supplies the numeric layout, accepts every input and
 * passes values through unchanged; the rest comes from ATextFieldMeasureFormEntry.
 */
package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.widget.LinearLayout;

import de.garbenor.farmpilot.app.R;

import org.jdom2.Element;

public class NumericMeasureFormEntry extends ATextFieldMeasureFormEntry {

    public NumericMeasureFormEntry(Context context, LinearLayout rootView, Element mdtElement) {
        super(context, rootView, mdtElement);
    }

    @Override
    int getViewResourceId() {
        return R.layout.measure_form_element_numeric;
    }

    @Override
    public boolean inputAllowed(String newInput) {
        return true;
    }

    @Override
    public String manipulateValue(String value) {
        return value;
    }
}
