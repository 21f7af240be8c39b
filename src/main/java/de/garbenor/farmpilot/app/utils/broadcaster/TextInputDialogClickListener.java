/*
 * Callback for a text-input dialog's save button, receiving the entered text.
 */
package de.garbenor.farmpilot.app.utils.broadcaster;

import android.content.DialogInterface;

public interface TextInputDialogClickListener {

    void onSavePressed(DialogInterface dialog, String inputText);
}
