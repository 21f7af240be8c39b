/*
 * Drives a network Bixolon printer through a queue of rows built from a measure form or a delivery
 * note. The print methods append rows and call printNextRow, which either starts a connection
 * attempt or sends the head row on a background thread. The printer reports back through a
 * main-looper handler that updates the connected flag and, on completion, drops the head row and
 * sends the next. A watchdog posted for each sent row clears the state if no completion arrives,
 * so the same row is sent again after reconnecting. The PrintCallBack fires once, when the queue
 * drains or when connection attempts run out, and is then cleared.
 */
package de.garbenor.farmpilot.app.printing

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.bixolon.printer.BixolonPrinter

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNote
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm
import de.garbenor.farmpilot.app.printing.printRowUtils.DeliveryNotePrintRowUtil
import de.garbenor.farmpilot.app.printing.printRowUtils.MeasureFormPrintRowUtil

import org.jetbrains.anko.doAsync

class FarmpilotBixolonPrinter(context: Context, looper: Looper?) {

    /**
     * Each print call overwrites this, so a second call before completion replaces the first
     * callback while rows from both jobs stay queued.
     */
    private var callBack: PrintCallBack? = null

    private var connected = false
    /**
     * Connection attempts since the last confirmed row; reset on each print completion and after
     * giving up.
     */
    private var tryConnectCounter = 0
    /**
     * True from sending a row until its completion or the watchdog; completion messages that
     * arrive while it is false are ignored.
     */
    private var printPending = false

    /**
     * The row being printed stays at index 0 until the printer confirms it, so every retry resends
     * that same row.
     */
    private val rowsToPrint = ArrayList<PrintRow>()

    private val handler: Handler
    /**
     * Handler() binds to the looper of the thread that constructs this object, unlike handler,
     * which uses the main looper.
     */
    private val timeoutHandler = Handler()
    /**
     * Runs TIMEOUT ms (8000) after a row is sent without a completion; printNextRow then sees no
     * connection and spends one connection attempt before the row is resent.
     */
    private val resetConnectionStatus = Runnable {
        printPending = false
        connected = false
        printNextRow()
    }

    private val printer: BixolonPrinter

    init {
        // On the main looper the flags and queue are changed from a single thread, while connect
        // and print calls run elsewhere via doAsync.
        handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            val deviceName = msg.data.getString("device_name")
            Log.d(javaClass.name, "----------Message from [$deviceName]----------")

            when (msg.what) {
                // MESSAGE_STATE_CHANGE
                1 -> when (msg.arg1) {
                    // STATE_CONNECTED
                    2 -> {
                        Log.d(javaClass.name, "MESSAGE_STATE_CHANGE / STATE_CONNECTED")
                        connected = true
                        // A connect with rows queued resumes printing; a connect with an empty
                        // queue only sets the flag.
                        if (rowsToPrint.isNotEmpty()) {
                            printNextRow()
                        }
                    }
                    // STATE_CONNECTING
                    1 -> Log.d(javaClass.name, "MESSAGE_STATE_CHANGE / STATE_CONNECTING")
                    // STATE_NONE
                    0 -> {
                        Log.d(javaClass.name, "MESSAGE_STATE_CHANGE / STATE_NONE")
                        connected = false
                    }
                }

                // MESSAGE_DEVICE_NAME
                4 -> Log.d(javaClass.name, "MESSAGE_DEVICE_NAME")

                // MESSAGE_TOAST
                5 -> {
                    Log.d(javaClass.name, "MESSAGE_TOAST")
                    // A toast message is treated as a lost connection; with rows queued this
                    // starts a new connection attempt.
                    connected = false
                    if (rowsToPrint.isNotEmpty()) {
                        printNextRow()
                    }
                }

                // MESSAGE_PRINT_COMPLETE
                8 -> {
                    Log.d(javaClass.name, "MESSAGE_PRINT_COMPLETE")
                    // Guards against duplicate or stray completions, which would otherwise drop an
                    // unprinted row.
                    if (!printPending || rowsToPrint.isEmpty()) return@Callback true
                    printPending = false
                    // Cancels the watchdog for this row so it cannot trigger a reconnect after the
                    // row succeeded.
                    timeoutHandler.removeCallbacks(resetConnectionStatus)
                    rowsToPrint.removeAt(0)
                    // Resetting here gives each row its own budget of connection attempts.
                    tryConnectCounter = 0
                    if (rowsToPrint.isEmpty()) {
                        callBack?.onSuccess()
                        callBack = null
                    } else {
                        printNextRow()
                    }
                }

                // MESSAGE_NETWORK_DEVICE_SET
                12 -> {
                    Log.d(javaClass.name, "MESSAGE_NETWORK_DEVICE_SET")
                    if (msg.obj != null) {
                        val printerSet = msg.obj as? Set<*>
                        printerSet?.forEach { printerName -> Log.d(javaClass.name, "Found Printer: $printerName") }
                    }
                }
            }
            for (key in msg.data.keySet()) {
                Log.d(javaClass.name, "$key : ${msg.data.get(key)}")
            }
            Log.d(javaClass.name, "---------------------------------------------------")
            true
        })
        // Created last because it needs the handler built above.
        printer = BixolonPrinter(context, handler, looper)
    }


    fun printMeasureForm(measureForm: MeasureForm, task : Task?, callBack: PrintCallBack) {
        this.callBack = callBack
        rowsToPrint.addAll(MeasureFormPrintRowUtil.getPrintRows(measureForm, task))
        printNextRow()
    }

    fun printDeliveryNote(deliveryNote: DeliveryNote, callBack: PrintCallBack) {
        this.callBack = callBack
        rowsToPrint.addAll(DeliveryNotePrintRowUtil.getPrintRows(deliveryNote))
        printNextRow()
    }

    /**
     * With MAX_CONNECTION_TRY 2, calls with a counter of 0 and 1 each start an attempt; the next
     * call sees 2, reports onFail and drops every queued row.
     */
    private fun connectPrinter() {
        if (tryConnectCounter >= MAX_CONNECTION_TRY) {
            callBack?.onFail()
            callBack = null
            rowsToPrint.clear()
            tryConnectCounter = 0
            Log.d(javaClass.name, "MAX_CONNECTION_TRY")
            return
        }

        tryConnectCounter++
        Log.d(javaClass.name, "tryConnectCounter: " + tryConnectCounter)

        // The outcome arrives later as a state-change message; a successful connect resumes
        // printing from the handler.
        doAsync {
            printer.connect(PRINTER_IP_ADDRESS, PRINTER_PORT, TIMEOUT)
        }
    }

    private fun printNextRow() {
        if (!connected) {
            connectPrinter()
            return
        }

        if (rowsToPrint.isNotEmpty()) {
            // The watchdog is posted before the row is sent, so a send that never completes still
            // leads to a retry.
            timeoutHandler.postDelayed(resetConnectionStatus, TIMEOUT.toLong())
            printPending = true
            // Read on the current thread so the background block does not index the shared list.
            val row = rowsToPrint[0]
            doAsync {
                Log.w(javaClass.name, "Printing TextPrintRow data: " + row.data)
                if (row is BitmapPrintRow)
                    printer.printBitmap(row.bitmap, row.alignment, -1, 50, true, true, true)
                else
                    printer.printText(row.data, row.alignment, row.attribute, row.size, true)
            }
        }
    }

    // --------------- classes ---------------

    open class PrintRow(var data: String
                        , var alignment: Int //see BixolonPrinter.ALIGNMENT_LEFT
                        , var size: Int // see BixolonPrinter.TEXT_SIZE_HORIZONTAL1
                        , var attribute: Int // see BixolonPrinter.ATTRIBUTE_NORMAL
                        , val isHeader: Boolean)

    /**
     * Sent through printBitmap, which ignores size and attribute; data is only logged.
     */
    class BitmapPrintRow(val bitmap: Bitmap?, data: String, alignment: Int, size: Int, attribute: Int)
        : PrintRow(data, alignment, size, attribute, false)

    // --------------- interfaces ---------------

    /**
     * This interface is used to handle the final success or fail callback when trying to print a [FarmpilotBixolonPrinter.PrintRow]
     */
    interface PrintCallBack {
        fun onSuccess()
        fun onFail()
    }

    // --------------- constants ---------------

    companion object {

        // from printer
        private const val PRINTER_IP_ADDRESS = "192.168.178.100"
        private const val PRINTER_PORT = 9100

        private const val TIMEOUT = 8000
        private const val MAX_CONNECTION_TRY = 2

        private val UMLAUT_REPLACEMENTS = arrayOf(
                arrayOf("Ä", "Ae"), arrayOf("Ü", "Ue"), arrayOf("Ö", "Oe"),
                arrayOf("ä", "ae"), arrayOf("ü", "ue"), arrayOf("ö", "oe"),
                arrayOf("ß", "ss")
        )

        // --------------- custom functions ---------------

        fun createTextPrintRow1(text: String? = "", isHeader: Boolean = false): PrintRow {
            // Appends a line break. With the default empty text, or a value the note lacks (null),
            // this prints a blank line.
            return PrintRow(replaceUmlauts(text ?: "") + "\n", 0, 0, 0, isHeader)
        }

        /**
         * Unlike createTextPrintRow1, no line break is appended and the text must not be null.
         */
        fun createTextPrintRow2(text: String, isHeader: Boolean = false): PrintRow {
            return PrintRow(replaceUmlauts(text), 0, 0, 17, isHeader)
        }

        /**
         * Each pair is replaced in turn, e.g. "Größe" becomes "Groesse".
         */
        fun replaceUmlauts(orig: String): String {
            var text = orig
            for (pair in UMLAUT_REPLACEMENTS) {
                text = text.replace(pair[0], pair[1])
            }
            return text
        }
    }
}
