/*
 * A singleton that sends measure-form and delivery-note print jobs to one shared PrintingDialog.
 * It creates the dialog only when none exists. It shows the dialog once on the main activity's
 * fragment manager, then tells it to start printing after each job is added. The dismiss callback
 * clears the dialog reference and the flag, so the next job builds a new dialog.
 */
package de.garbenor.farmpilot.app.printing

import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNote
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm

object PrintingInterface {

    private var dialog: PrintingDialog? = null
    private var dialogVisible: Boolean = false

    @JvmStatic
    fun printMeasureForm(measureForm: MeasureForm, task: Task?) {
        if (dialog == null) {
            initNewDialog()
        }
        dialog!!.addMeasureFormPrintJob(measureForm, task)
        startPrinting()
    }

    @JvmStatic
    fun printDeliveryNote(deliveryNote: DeliveryNote) {
        if (dialog == null) {
            initNewDialog()
        }
        dialog!!.addDeliveryNotePrintJob(deliveryNote)
        startPrinting()
    }

    private fun startPrinting() {
        // A job that arrives while the dialog is open skips show(), so the same fragment is not
        // shown twice, but startPrinting is still called for every job.
        if (!dialogVisible) {
            dialogVisible = true
            dialog?.show(
                MainActivity.getInstance().supportFragmentManager,
                PrintingDialog::class.java.name
            )
        }
        dialog?.startPrinting()
    }

    private fun initNewDialog() {
        dialog = PrintingDialog.newInstance(object : PrintingDialog.OnDissMissListener {
            override fun onDissMiss() {
                dialog = null
                dialogVisible = false
            }
        })
    }
}
