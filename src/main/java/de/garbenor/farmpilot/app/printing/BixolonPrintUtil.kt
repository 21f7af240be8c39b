/*
 * Starts printing a measure form or a delivery note on its own background thread. A null document
 * is rejected through callBack.onFail. Otherwise a new max-priority HandlerThread is started, the
 * looper kept from the previous call of the same kind is quit, and the new looper goes to a
 * FarmpilotBixolonPrinter. Each kind keeps its own looper, so a print of one kind never quits the
 * other's thread.
 */
package de.garbenor.farmpilot.app.printing

import android.content.Context
import android.os.HandlerThread
import android.os.Looper
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNote
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm
import kotlin.jvm.JvmStatic

object BixolonPrintUtil {

    /**
     * Looper of the latest measure-form print thread; it is replaced on every call.
     */
    private var measureFormLooper: Looper? = null
    private var deliveryNoteLooper :Looper? = null


    /**
     * Print a measure form
     * @param measureForm The measure form
     * @param task The parent task
     * @param callBack The call back
     */
    @JvmStatic
    fun printMeasureForm(measureForm: MeasureForm?, task: Task?, callBack: FarmpilotBixolonPrinter.PrintCallBack) {


        if (measureForm == null) {
            callBack.onFail()
            return
        }

        val handlerThread = HandlerThread("PrintMeasureFormThread", Thread.MAX_PRIORITY)
        handlerThread.start()

        // Looper.quit ends the previous thread's loop and discards any messages still queued on
        // it.
        if (measureFormLooper != null) {
            measureFormLooper?.quit()
        }
        // getLooper blocks until the started thread has prepared its looper.
        measureFormLooper = handlerThread.looper

        FarmpilotBixolonPrinter(MainActivity.getInstance() as Context, measureFormLooper)
                .printMeasureForm(measureForm, task, callBack)
    }

    /**
     * Print a delivery note
     * @param deliveryNote The delivery note
     * @param callBack The call back
     */
    @JvmStatic
    fun printDeliveryNote(deliveryNote: DeliveryNote?, callBack: FarmpilotBixolonPrinter.PrintCallBack) {


        if (deliveryNote == null) {
            callBack.onFail()
            return
        }

        val handlerThread = HandlerThread("PrintDeliveryNoteThread", Thread.MAX_PRIORITY)
        handlerThread.start()

        if (deliveryNoteLooper != null) {
            deliveryNoteLooper?.quit()
        }
        deliveryNoteLooper = handlerThread.looper
        FarmpilotBixolonPrinter(MainActivity.getInstance() as Context, deliveryNoteLooper)
                .printDeliveryNote(deliveryNote, callBack)
    }

}
