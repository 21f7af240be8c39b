/*
 * Measure row shown as a checkbox, where a stored value of "1" or "true" means checked and each
 * click writes "1" or "0" to the element. Unchecked counts as empty, so a required checkbox shows
 * its hint until it is ticked.
 */
package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;

import org.jdom2.Element;

public class CheckboxMeasureFormEntry extends AMeasureFormEntry {
	public CheckboxMeasureFormEntry(Context context, LinearLayout parent, Element mdtElement) {
		super(context, parent, mdtElement);
	}

	CheckBox checkBox;

	@Override
	void initView(LinearLayout parent) {
		View view = getInflater().inflate(R.layout.measure_form_element_checkbox, parent, false);
		setLabel(view, mdtElement);

		checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		final View requiredHint = view.findViewById(R.id.requiredHint);

		if (AppStatus.getInstance().isPhone()) {
			// On phones the layout holding the checkbox moves below the label.
			LinearLayout checkboxLayout = (LinearLayout) view.findViewById(R.id.checkboxLayout);
			setLayoutParamsForPhone(checkboxLayout, R.id.measure_form_element_label);
		}

		String label = getValue();
		// Anything else, including "0" or a missing value, shows unchecked.
		boolean checked = label != null && (label.equals("1") || label.equals("true"));
		checkBox.setChecked(checked);

		if (isRequiredFieldEmpty()) {
			requiredHint.setVisibility(View.VISIBLE);
		} else {
			requiredHint.setVisibility(View.INVISIBLE);	
		}

		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox has already toggled when the click listener runs, so isChecked
				// gives the new state.
				updateMeasureXML(checkBox.isChecked() ? "1" : "0");

				if (isRequiredFieldEmpty()) {
					requiredHint.setVisibility(View.VISIBLE);
				} else {
					requiredHint.setVisibility(View.INVISIBLE);	
				}
			}
		});

		this.view = view;
	}
	@Override
	boolean isEmpty() {
		// Before initView assigns the checkbox it counts as empty.
		if (checkBox != null) {
			return !checkBox.isChecked();
		}
		
		return true;
	}
	@Override
	public void resetValue() {
		// setChecked does not fire the click listener, so the "0" is written explicitly.
		checkBox.setChecked(false);
		updateMeasureXML("0");

		// An optional row never shows the hint, so only the required case needs updating after the
		// reset.
		if (isRequiredFieldEmpty()) {
			view.findViewById(R.id.requiredHint).setVisibility(View.VISIBLE);
		}
	}
}
