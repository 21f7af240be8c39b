/*
 * A callback that receives the dialog when its OK action fires.
 */
package de.garbenor.farmpilot.app.utils.broadcaster;

import android.content.DialogInterface;

public interface OkDialogClickListener {

    void onOkPressed(DialogInterface dialog);
}
