/*
 * Numeric entry with optional integer bounds read from the element's "D" attribute as "min.max".
 * The bounds are parsed before the base class builds the view, so setLabel and inputAllowed can
 * use them. The label gains a bounds suffix, and inputAllowed rejects integers outside the bounds
 * and text that is not an integer.
 */
package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.garbenor.farmpilot.app.R;

import org.jdom2.Element;

public class NumericRangeMeasureFormEntry extends ATextFieldMeasureFormEntry {

    /**
     * Stays null when its part of "D" is missing or not an integer, which means that side is
     * unbounded.
     */
    private Integer minValue;
    private Integer maxValue;

    public NumericRangeMeasureFormEntry(Context context, LinearLayout rootView, Element mdtElement) {
        super(context, rootView, mdtElement);
    }

    @Override
    void initView(LinearLayout parent) {
        // Must come before super.initView so the bounds are set when the base view setup runs.
        initMinMaxValues();
        super.initView(parent);
    }

    private void initMinMaxValues() {
        String dAttrValue = mdtElement.getAttributeValue("D");
        // Splits on a literal dot: "5.20" gives min 5 and max 20, "5" leaves max null because
        // index 1 is missing, and ".20" leaves min null because "" does not parse.
        String[] splitLowerHigher = dAttrValue.split("\\.");
        try {
            minValue = Integer.parseInt(splitLowerHigher[0]);
        } catch (Exception e) { }

        try {
            maxValue = Integer.parseInt(splitLowerHigher[1]);
        } catch (Exception e) { }
    }

    @Override
    protected void setLabel(View view, Element mdtElement) {
        String titleAttrValue = mdtElement.getAttributeValue("B");

        TextView label = (TextView) view.findViewById(R.id.measure_form_element_label);

        if (titleAttrValue != null) {
            // Appends the bounds on a new line, e.g. "B" = "Depth" with 5 and 20 gives
            // "Depth\n(<min> 5 <max> 20)"; if "B" is absent, the label text is left untouched.
            if (minValue != null || maxValue != null) {
                titleAttrValue += "\n(";
                if(minValue != null) {
                    titleAttrValue += context.getString(R.string.minimum_abbreviation) + " " + minValue + " ";
                }
                if(maxValue != null) {
                    titleAttrValue += context.getString(R.string.maximum_abbreviation) + " " + maxValue;
                }
                titleAttrValue += ")";
            }
            label.setText(titleAttrValue);
        }
    }

    @Override
    public boolean inputAllowed(String newInput) {
        // Empty text is allowed so the field can be cleared; all other text must parse as an int.
        if (newInput.isEmpty()) {
            return true;
        } else {
            try {
                Integer intValue = Integer.parseInt(newInput);
                // With bounds 5 and 20, "7" passes and "21" fails; decimals, a lone "-" and values
                // beyond int range fail in the catch.
                if (minValue != null && maxValue != null) {
                    return intValue >= minValue && intValue <= maxValue;
                } else if (minValue != null) {
                    return intValue >= minValue;
                } else if (maxValue != null) {
                    return intValue <= maxValue;
                } else {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
    }

    @Override
    int getViewResourceId() {
        return R.layout.measure_form_element_numeric;
    }

    @Override
    public String manipulateValue(String value) {
        return value;
    }
}
