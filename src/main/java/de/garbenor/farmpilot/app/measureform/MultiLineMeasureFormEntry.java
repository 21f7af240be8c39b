/*
 * Multi-line text entry for a measure form: it supplies the multi-line layout, accepts any input
 * and passes values through unchanged, leaving all other handling to ATextFieldMeasureFormEntry.
 */
package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.widget.LinearLayout;

import de.garbenor.farmpilot.app.R;

import org.jdom2.Element;

public class MultiLineMeasureFormEntry extends ATextFieldMeasureFormEntry {

    public MultiLineMeasureFormEntry(Context context, LinearLayout rootView, Element mdtElement) {
        super(context, rootView, mdtElement);
    }

    @Override
    int getViewResourceId() {
        return R.layout.measure_form_element_multiline;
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
