/*
 * Plain free-text entry: it supplies the text layout and overrides the two input hooks of
 * ATextFieldMeasureFormEntry so that every input is accepted and stored unchanged.
 */
package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.widget.LinearLayout;

import de.garbenor.farmpilot.app.R;

import org.jdom2.Element;

public class TextFieldMeasureFormEntry extends ATextFieldMeasureFormEntry {

    public TextFieldMeasureFormEntry(Context context, LinearLayout group, Element element) {
        super(context, group, element);
    }

    @Override
    int getViewResourceId() {
        return R.layout.measure_form_element_text;
    }

    @Override
    public boolean inputAllowed(String input) {
        return true;
    }

    @Override
    public String manipulateValue(String value) {
        return value;
    }

}
