/*
 * Callbacks for a two-button dialog; each receives the dialog so it can dismiss it.
 */
package de.garbenor.farmpilot.app.utils;

import android.content.DialogInterface;

public interface YesNoDialogClickListener {
    void onYesPressed(DialogInterface dialog);

    void onNoPressed(DialogInterface dialog);
}
