package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.widget.LinearLayout;

import de.garbenor.farmpilot.app.R;

import org.jdom2.Element;

/**
 * Decimal number with a comma or a point as separator, e.g. "-1,5" or "2.25". The value is
 * stored with a point ("1.5"); at most one separator is allowed.
 */
public class DecimalMeasureFormEntry extends ATextFieldMeasureFormEntry {

    public DecimalMeasureFormEntry(Context context, LinearLayout rootView, Element mdtElement) {
        super(context, rootView, mdtElement);
    }

    @Override
    int getViewResourceId() {
        return R.layout.measure_form_element_numeric;
    }

    /**
     * Empty input, a lone "-" and unfinished numbers such as "1," are allowed while typing.
     */
    @Override
    public boolean inputAllowed(String value) {
        if (hasToManyCommasOrPoints(value)) {
            return false;
        }
        return value.matches("-?[0-9]*,?[0-9]*");
    }

    /**
     * Points become commas, so both separators are checked the same way.
     */
    @Override
    public String manipulateValue(String value) {
        return pointsToCommas(value);
    }
}
