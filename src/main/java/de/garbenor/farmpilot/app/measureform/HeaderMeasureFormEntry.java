/*
 * A form entry that only shows a label from its MDT element. It is never empty and has nothing to
 * reset.
 */
package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import de.garbenor.farmpilot.app.R;

import org.jdom2.Element;

class HeaderMeasureFormEntry extends AMeasureFormEntry {


    public HeaderMeasureFormEntry(Context context, LinearLayout myLayout, Element MDT) {
        super(context, myLayout, MDT);
    }


    @Override
    void initView(LinearLayout myLayout) {
        View memberView = getInflater().inflate(R.layout.measure_form_element_header, myLayout, false);
        setLabel(memberView, mdtElement);
        this.view = memberView;
    }

    @Override
    boolean isEmpty() {
        // Always reports a value, so a header can never make a required check fail.
        return false;
    }

    @Override
    public void resetValue() {

    }


}
