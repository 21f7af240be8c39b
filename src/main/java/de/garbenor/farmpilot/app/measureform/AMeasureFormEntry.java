/*
 * Base for one input row of a measure form, bound to a JDOM element whose attribute "A" holds the
 * measure id and "E" the stored value. The constructor reads the id, lets the subclass build its
 * view through initView, then adds that view to the parent, so subclasses must set the view field
 * inside initView. Subclasses read and write the value through getValue and updateMeasureXML,
 * which edit the element in place. Each subclass reports isEmpty, and the base combines that with
 * the "F" attribute to flag empty required fields. Helpers swap decimal separators and move a
 * control below its label on phones.
 */
package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.garbenor.farmpilot.app.R;

import org.jdom2.Element;

abstract class AMeasureFormEntry {

	final static public String ATTRIBUTE_MEASURE_ID = "A";
	final static public String ATTRIBUTE_FORM_TYPE = "C";
	final static public String ATTRIBUTE_VALUE = "E";
	
	/**
	 * Defaults to true; it is read when initView builds the controls.
	 */
	boolean editable = true;
	
	/**
	 * Created lazily from the context, which the constructor assigns before calling initView.
	 */
	protected LayoutInflater getInflater() {
		if (inflater == null) {
			inflater = LayoutInflater.from(context);
		}
		return inflater;
	}

	private LayoutInflater inflater;
	Context context;
	Element mdtElement;
	final String measureId;
	View view;
        
        public boolean isEditable() {
                return editable;
        }
        
        public void setEditable(boolean editable) {
                this.editable = editable;
        }

	public AMeasureFormEntry(Context context, LinearLayout parent, Element mdtElement) {
		this.mdtElement = mdtElement;
		this.context = context;
		this.measureId = mdtElement.getAttributeValue(ATTRIBUTE_MEASURE_ID);
		// initView runs inside this constructor, before subclass field initializers; fields a
		// subclass assigns in initView must have no initializer, or that initializer would
		// overwrite them afterwards.
		initView(parent);
		// getView must return a non-null view once initView is done.
		parent.addView(getView());
	}

	public View getView() {
		return view;
	}

	abstract void initView(LinearLayout parent);

        public boolean isFieldRequired(Element mdtElement) {
		// Only "1" or "true" mark a field as required; any other value, "0" or a missing attribute
		// means optional.
		if (mdtElement != null && mdtElement.getAttributeValue("F") != null && (mdtElement.getAttributeValue("F").equals("1") || mdtElement.getAttributeValue("F").equals("true"))) {
			return true;
		}
		return false;
	}

	protected void setLabel(View view, Element measureDefElement) {
		String label = measureDefElement.getAttributeValue("B");
		TextView labelView = (TextView)view.findViewById(R.id.measure_form_element_label);
		
		// A missing "B" attribute leaves the label text from the layout.
		if (label != null) {
			labelView.setText(label);
		}
	}

	abstract boolean isEmpty();
	
	protected boolean isRequiredFieldEmpty() {
		// An optional field is never flagged, however empty.
		return isFieldRequired(mdtElement) && isEmpty();
	}

	abstract public void resetValue();

	/**
	 * Turns "3.5" into "3,5"; null passes through.
	 */
	protected String pointsToCommas(String text) {
            if (text == null) {
                return text;
            } else {
                return text.replace('.', ',');
            }
	}

	protected boolean hasToManyCommasOrPoints(String text) {
            if (text == null) {
                return false;
            } else {
                // Counts by removing each separator and comparing lengths: "1,5.2" has one comma
                // and one point, total 2, so true; "1,5" gives false, and null gives false.
                int totalCommas = text.length() - text.replace(",", "").length();
                int totalPoints = text.length() - text.replace(".", "").length();
                return totalCommas + totalPoints > 1;
            }
	}

	/**
	 * Turns "2,5" into "2.5"; null passes through.
	 */
	protected String commasToPoints(String text) {
            if (text == null) {
                return text;
            } else {
                return text.replace(',', '.');
            }
	}

	protected String getValue() {
		return mdtElement.getAttributeValue(ATTRIBUTE_VALUE);
	}

	public void updateMeasureXML(String value) {
		mdtElement.setAttribute(ATTRIBUTE_VALUE, value);
	}
	
	protected void setLayoutParamsForPhone(View view, int labelId) {
		// The cast needs the view to sit in a RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		// The rules placing the view beside the label are removed so it can sit below the label at
		// the start edge.
		params.removeRule(RelativeLayout.END_OF);
		params.removeRule(RelativeLayout.RIGHT_OF);
		params.addRule(RelativeLayout.ALIGN_PARENT_START);
		params.addRule(RelativeLayout.BELOW, labelId);
		view.setLayoutParams(params);
	}
}
