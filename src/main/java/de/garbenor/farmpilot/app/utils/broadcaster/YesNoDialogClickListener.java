/*
 * Callback pair for a yes/no dialog, each handed the dialog that was clicked.
 */
package de.garbenor.farmpilot.app.utils.broadcaster;

import android.content.DialogInterface;

public interface YesNoDialogClickListener {

    void onNoPressed(DialogInterface dialog);
    void onYesPressed(DialogInterface dialog);
}
