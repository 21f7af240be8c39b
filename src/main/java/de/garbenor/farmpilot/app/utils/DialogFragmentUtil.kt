/*
 * Stretches a dialog's window to fill the screen on phones. Other devices, and dialogs with no
 * window, are left as they are.
 */
package de.garbenor.farmpilot.app.utils

import android.app.Dialog
import android.view.WindowManager

import de.garbenor.farmpilot.app.AppStatus

class DialogFragmentUtil {
    companion object {
        fun onStartShowFullscreenIfPhone(dialog: Dialog?) {
            if (dialog?.window != null && AppStatus.getInstance().isPhone) {
                val dialogWindowLayout = dialog?.window?.attributes
                dialogWindowLayout?.width = WindowManager.LayoutParams.MATCH_PARENT
                dialogWindowLayout?.height = WindowManager.LayoutParams.MATCH_PARENT
                // Writing the changed attributes back to the window is what applies the new size.
                dialog?.window?.attributes = dialogWindowLayout
            }
        }
    }
}
