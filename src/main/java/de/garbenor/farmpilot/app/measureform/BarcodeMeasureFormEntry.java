/*
 * Measure row whose value is a scanned barcode. The scan button starts a scan through the main
 * activity and writes a non-empty result into both the text field and the element; the clear
 * button empties both. Nothing here writes typed text back, and emptiness is read from the
 * element. On phones the scan button moves below the label and the text field stretches between
 * the scan and clear buttons. When not editable, both buttons lose their listeners and the clear
 * button is hidden.
 */
package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.barcode.ScanCallBack;
import de.garbenor.farmpilot.app.utils.ViewUtil;

import org.jdom2.Element;

public class BarcodeMeasureFormEntry extends AMeasureFormEntry {
	public BarcodeMeasureFormEntry(Context context, LinearLayout parent, Element mdtElement) {
		super(context, parent, mdtElement);
	}
	
	EditText scannedCode;

	@Override
	void initView(LinearLayout parent) {
		View view = getInflater().inflate(R.layout.measure_form_element_barcode, parent, false);
		setLabel(view, mdtElement);
		
		ImageView scanButton = (ImageView)view.findViewById(R.id.scanButton);
		final ImageView clearButton = (ImageView)view.findViewById(R.id.clearButton);
		scannedCode = (EditText)view.findViewById(R.id.scannedCodeTxt);

		// Shows the value stored in attribute "E", which may be null.
		scannedCode.setText(getValue());
		
		if (AppStatus.getInstance().isPhone()) {
			setLayoutParamsForPhone(scanButton, R.id.measure_form_element_label);
			
			// The clear button is pinned to the right edge rather than placed beside the text
			// field.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) clearButton.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.removeRule(RelativeLayout.RIGHT_OF);
			params.removeRule(RelativeLayout.END_OF);
			clearButton.setLayoutParams(params);
			
			ViewUtil.Companion.setWidthToMatchParent(scannedCode);

			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) scannedCode.getLayoutParams();
			
			// The text field fills the space between the scan button and the clear button.
			params2.addRule(RelativeLayout.START_OF, R.id.clearButton);
			params2.addRule(RelativeLayout.END_OF, R.id.scanButton);
			scannedCode.setLayoutParams(params2);

		}
		
		// The initial error follows the stored value, so a required row with no value starts
		// flagged.
		if (isRequiredFieldEmpty()) {
			scannedCode.setError(context.getString(R.string.measure_form_editor_error_required_field));
		} else {
			scannedCode.setError(null);
		}
                
                // This flag is read once here, while the view is built.
                if (isEditable()) {
                    scanButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                    MainActivity.getInstance().initScan(new ScanCallBack() {
                                            @Override
                                            public void onScanFinished(String result) {
                                                    // A null or empty scan result leaves the previous
                                                    // value and the error state unchanged.
                                                    if (result != null && result.length() > 0) {
                                                            scannedCode.setText(result);
                                                            updateMeasureXML(result);
                                                            // Only required rows ever get an error, so only they
                                                            // need it cleared.
                                                            if (isFieldRequired(mdtElement)) {
                                                                    scannedCode.setError(null);
                                                            }
                                                    }
                                            }
                                    });
                            }
                    });

                    clearButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                    scannedCode.setText("");
                                    updateMeasureXML("");
                                    if (isFieldRequired(mdtElement)) {
                                            scannedCode.setError(context.getString(R.string.measure_form_editor_error_required_field));
                                    }
                            }
                    });
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    scanButton.setOnClickListener(null);
                    clearButton.setOnClickListener(null);
                    // INVISIBLE rather than GONE keeps the button's space in the layout.
                    clearButton.setVisibility(View.INVISIBLE);
                }
		
		this.view = view;
	}

	@Override
	public void resetValue() {
		// Resetting writes the element first; the error state is not updated here.
		updateMeasureXML("");
		scannedCode.setText("");
	}

	@Override
	boolean isEmpty() {
		// Reads the element rather than the text field, so only scans and clears change the
		// result.
		return getValue() == null || "".equals(getValue());
	}
}
