/*
 * Base dialog fragment that is full screen on phones and uses a styled dialog elsewhere.
 * onCreateDialog picks the theme, and onStart applies the phone layout and wires the dismiss
 * button.
 */
package de.garbenor.farmpilot.app.tasks.adhoc

import android.app.Dialog
import android.os.Bundle
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import de.garbenor.farmpilot.app.AppStatus
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.utils.DialogFragmentUtil

abstract class AdHocDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = if (AppStatus.getInstance().isPhone) {
            Dialog(activity!!, R.style.fullScreenDialog)
        } else {
            Dialog(activity!!, R.style.AlertDialogCustom)
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()

        if (AppStatus.getInstance().isPhone) {
            DialogFragmentUtil.onStartShowFullscreenIfPhone(dialog)
        }

        // Subclass layouts must contain dialogDismissButton; the !! throws if the view or that
        // button is missing.
        view?.findViewById<ImageView>(R.id.dialogDismissButton)!!.setOnClickListener { dismiss() }

    }
}
