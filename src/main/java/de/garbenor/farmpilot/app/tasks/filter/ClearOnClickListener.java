/*
 * Empties the text of the view it was built with when clicked; each constructor sets only one of
 * the two fields, so the other stays null and its null check skips it.
 */
package de.garbenor.farmpilot.app.tasks.filter;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class ClearOnClickListener implements View.OnClickListener {
    EditText editText;
    TextView textView;

    public ClearOnClickListener(EditText editText) {
        this.editText = editText;
    }

    public ClearOnClickListener(TextView textView) {
        this.textView = textView;
    }

    @Override
    public void onClick(View v) {
        if (editText != null) {
            editText.setText("");
        }
        if (textView != null) {
            textView.setText("");
        }
    }
}
