/*
 * Shared behaviour for measure rows edited in one EditText; subclasses supply the layout, a value
 * transform and an input check. Each text change is passed through manipulateValue and checked by
 * inputAllowed. A rejected text loses its last character; an accepted one is stored, with commas
 * turned into points, in both currentValue and the element's value attribute. After every change
 * the required-field error on the EditText is refreshed.
 */
package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.utils.ViewUtil;

import org.jdom2.Element;

abstract class ATextFieldMeasureFormEntry extends AMeasureFormEntry {

	public ATextFieldMeasureFormEntry(Context context, LinearLayout parent,	Element mdtElement) {
		super(context, parent, mdtElement);
	}
	
	/**
	 * Mirrors the stored value; it has no initializer, so the assignment made in initView during
	 * construction survives.
	 */
	String currentValue;
	EditText editText;

	@Override
	void initView(LinearLayout parent) {
		View view = getInflater().inflate(getViewResourceId(), parent, false);
		setLabel(view, mdtElement);

		editText = (EditText) view.findViewById(R.id.measure_form_element_edit1);
		// On phones the field moves below the label and spans the full width.
		if (AppStatus.getInstance().isPhone()) {
			setLayoutParamsForPhone(editText, R.id.measure_form_element_label);
			ViewUtil.Companion.setWidthToMatchParent(editText);
		}

		currentValue = mdtElement.getAttributeValue(ATTRIBUTE_VALUE);

		// The stored value is shown as it is, so decimals appear with points.
		editText.setText(currentValue);
		if (isRequiredFieldEmpty()) {
			editText.setError(context.getString(R.string.measure_form_editor_error_required_field));
		} else {
			editText.setError(null);
		}
		// The watcher is added after the initial setText, so loading a value does not write it
		// back or run the input check.
		editText.addTextChangedListener(getTextChangedListener());
		this.view = view;
	}
	
	private TextWatcher getTextChangedListener() {
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String value = manipulateValue(s.toString());

				if (!inputAllowed(value)) {
					// This drops the last character of the transformed text, not necessarily the
					// one just typed; setText fires this watcher again, so the shorter text goes
					// through the same check.
					value = value.substring(0, value.length() - 1);
					editText.setText(value);
					editText.setSelection(value.length());
				} else {
					// E.g. typed "2,5" is stored as "2.5".
					currentValue = commasToPoints(value);
					updateMeasureXML(currentValue);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isRequiredFieldEmpty()) {
					editText.setError(context.getString(R.string.measure_form_editor_error_required_field));
				} else {
					editText.setError(null);
				}
			}
		};
	}

	abstract int getViewResourceId();

	public abstract boolean inputAllowed(String value);
	
	public abstract String manipulateValue(String value);

	@Override
	boolean isEmpty() {
		// Both null and the empty string count as empty.
		return currentValue == null || "".equals(currentValue);
	}
	
	@Override
	public void resetValue() {
		currentValue = "";
		updateMeasureXML(currentValue);
		// setText fires the watcher, which passes the empty text through the same transform and
		// check.
		editText.setText(currentValue);
	}
}
