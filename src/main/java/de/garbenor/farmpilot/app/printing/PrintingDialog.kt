/*
 * Shows a non-cancelable dialog that prints a queue of measure-form and delivery-note jobs one at
 * a time through BixolonPrintUtil and lists their progress. Callers add jobs and then call
 * startPrinting. printNextJob skips jobs already marked successful and hands the current one to
 * the printer; its success or failure callback flags the job, refreshes the adapter and moves on.
 * At the end of the list the dialog dismisses itself if every job succeeded. Otherwise it enables
 * Retry and, when an unsuccessful job is a measure form, a PDF export that renders the form's
 * print rows as HTML and opens the saved PDF in an external viewer.
 */
package de.garbenor.farmpilot.app.printing

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.print.PrintAttributes
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Toast

import androidx.core.content.FileProvider

import com.soltario.pdfgenerator.CreatePdf

import de.garbenor.farmpilot.app.MyApplicationContext
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNote
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm
import de.garbenor.farmpilot.app.messages.FarmpilotDialogFragment
import de.garbenor.farmpilot.app.printing.printRowUtils.MeasureFormPrintRowUtil
import de.garbenor.farmpilot.app.utils.DialogUtil
import de.garbenor.farmpilot.app.utils.broadcaster.OkDialogClickListener

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Printing Dialog to show some information to the user during printing
 */
class PrintingDialog : FarmpilotDialogFragment() {

    /**
     * Set by cancel(). Both printer callbacks check it, so a result that arrives after cancelling
     * changes nothing and never indexes the cleared list.
     */
    private var isCanceled = false
    /**
     * True while a job is with the printer. startPrinting only begins a run when it is false, and
     * each callback clears it before moving on.
     */
    private var isPrinting = false
    private var retryPrintButton: FarmpilotDialogFragment.DialogButton? = null
    private var pdfButton: FarmpilotDialogFragment.DialogButton? = null
    /**
     * Position in jobList where the next printNextJob call starts looking; restartPrinting resets
     * it to 0.
     */
    private var indexToPrint = 0

    // list of PrintJobs
    private var jobList: MutableList<PrintJob> = mutableListOf()

    // list adapter for list view
    lateinit var adapter: PrintListAdapter

    // Listener
    interface OnDissMissListener {
        fun onDissMiss()
    }
    /**
     * Set by newInstance; dismiss notifies it every time the dialog closes.
     */
    lateinit var listener: OnDissMissListener

    /**
     * checks if all print jobs are marked as successfull done
     * @return true if all print jobs done successfull
     */
    private fun isAllPrintJobsSuccessFull(): Boolean {
        // An empty list counts as all successful, so starting with no jobs leads straight to
        // dismiss.
        return jobList.all { it.isSuccess }
    }

    /**
     * A job with neither flag set is pending. Because the flags live in this class body, the
     * subclasses' data-class equals, copy and toString ignore them.
     */
    abstract class PrintJob {
        internal var isSuccess : Boolean = false
        internal var isFailed : Boolean = false
    }

    data class MeasureFormPrintJob(internal var measureForm: MeasureForm, internal var task: Task?) : PrintJob()

    data class DeliveryNotePrintJob(var deliveryNote: DeliveryNote) : PrintJob()

    /**
     * add a job to print a measureform
     */
    fun addMeasureFormPrintJob(measureForm: MeasureForm, task: Task?) {
        val job = MeasureFormPrintJob(measureForm, task)
        jobList.add(job)
        Log.d(this.javaClass.name, "New PrintJob added current count: " + jobList.size)
    }

    /**
     * add a job to print a delivery note
     */
    fun addDeliveryNotePrintJob(deliveryNote: DeliveryNote) {
        val job = DeliveryNotePrintJob(deliveryNote)
        jobList.add(job)
        Log.d(this.javaClass.name, "New PrintJob added current count: " + jobList.size)
    }

    companion object {
        /**
         * Standard Factory method
         */
        fun newInstance(listener: OnDissMissListener): PrintingDialog {
            // Creating the dialog here ensures listener is set before dismiss reads it.
            val dialog = PrintingDialog()
            dialog.listener = listener
            return dialog
        }
    }

    /**
     * Sets up the print list and the dialog buttons.
     * @param savedInstanceState Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = PrintListAdapter()
        adapter.setJobList(jobList)
        setAdapter(adapter)
        // Back presses and outside touches cannot close the dialog. Only the Cancel button or a
        // fully successful run closes it.
        isCancelable = false
        setTitle(R.string.printing_dialog_title)

        // cancel button
        addButton(R.string.fp_cancel, { dialogInterface, i ->
            cancel()
            // cancel runs before dismiss, so callbacks that arrive later see isCanceled and leave
            // the emptied list alone.
            dismiss()
        })

        // retry button, will be disabled as long as printing
        retryPrintButton = addButton(R.string.retry, { dialogInterface, i ->
            restartPrinting()
        })

        // show pdfbutton to export the failed measureforms as pdf and open it with external pdf viewer
        pdfButton = addButton(R.string.printing_create_pdf, { dialogInterface, i ->

            // show spinner
            showSpinner(true)
            // Only jobs flagged as failed are exported, and only measure forms among them;
            // delivery-note jobs fall through the when with no output. Each failed form produces
            // its own PDF and viewer chooser.
            jobList.filter {
                it.isFailed
            }.forEach {
                when (it) {
                    is MeasureFormPrintJob -> createPdf(it.measureForm, it.task)
                }

            }
        })
    }

    /**
     * Disables the retry and pdf buttons
     * @param view View
     * @param savedInstanceState Bundle
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Retry and PDF start disabled; only onPrintJobsDone enables them, after a run that left
        // failures.
        retryPrintButton?.getView()?.isEnabled = false
        pdfButton?.getView()?.isEnabled = false
    }

    /**
     * Remove the title
     * @param savedInstanceState Bundle
     * @return Dialog
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title feature is requested on the dialog from super before any content is set, which
        // Window.requestFeature requires.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    /**
     * Start the printing process
     */
    fun startPrinting() {
        isCanceled = false
        // Prevents starting a second job while one is running. isCanceled is reset first, so a
        // previously cancelled dialog can print again.
        if (!isPrinting) {
            printNextJob()
        }
    }

    /**
     * retries all failed jobs
     */
    private fun restartPrinting() {
        retryPrintButton?.getView()?.isEnabled = false
        pdfButton?.getView()?.isEnabled = false
        // Success flags are kept, so the skip loop in printNextJob passes over finished jobs and
        // only the failed ones are sent again.
        indexToPrint = 0
        jobList.forEach {
            it.isFailed = false
        }
        adapter.setJobList((jobList))
        adapter.notifyDataSetChanged()
        startPrinting()
    }

    /**
     * clean up
     */
    fun cancel() {
        isCanceled = true
        isPrinting = false
        jobList.clear()
    }

    /**
     * Created a pdf version of a measur form
     */
    private fun createPdf(measureForm: MeasureForm, task: Task?) {
        // Create print rows
        val rows : List<FarmpilotBixolonPrinter.PrintRow> =  MeasureFormPrintRowUtil.getPrintRows(measureForm, task)

        val sharedPreferencesHandler = MyApplicationContext.getSharedPreferencesHandler()
        // The timestamp in the PDF name is formatted with the locale of the language stored in
        // shared preferences.
        val locale = Locale(sharedPreferencesHandler.language)
        val dateForamt = SimpleDateFormat("yyy-MM-dd HH:mm:ss", locale);

        // The template is looked up by the form's template GUID and the task's idRef, which is
        // null when no task was given. Its name becomes part of the PDF name.
        val template = DaoFactoryMeasureXml.getInstanceProductive().extendedMeasureFormTemplateDao.getTemplate(measureForm.templateGuid, task?.idRef)

        val name = getString(R.string.measure_form_title) + " " + template.name + " " + dateForamt.format(System.currentTimeMillis())

        // Builds the PDF from HTML without opening the system print dialog, at A4 size, into a
        // Farmpilot folder under the public Downloads directory. The result arrives through the
        // callback listener.
        CreatePdf(MainActivity.getInstance())
            .setPdfName(name)
            .openPrintDialog(false)
            .setContentBaseUrl(null)
            .setPageSize(PrintAttributes.MediaSize.ISO_A4)
            .setContent(getContent(rows))
            .setFilePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath + "/" + "Farmpilot")
            .setCallbackListener(object : CreatePdf.PdfCallbackListener {
                // Shows the library's message as a toast and hides the spinner that the PDF button
                // turned on.
                override fun onFailure(errorMsg: String) {
                    Toast.makeText(MainActivity.getInstance(), errorMsg, Toast.LENGTH_SHORT).show()
                    showSpinner(false)
                }

                override fun onSuccess(filePath: String) {
                    showSpinner(false)
                    var pathOfPdf = Intent(Intent.ACTION_VIEW)
                    val file = File(filePath)
                    // Shares the file as a content URI. The authority must match a FileProvider
                    // declared for the app, otherwise getUriForFile throws.
                    val uri = FileProvider.getUriForFile(MyApplicationContext.getInstance(), "de.garbenor.farmpilot.app.provider", file)
                    pathOfPdf.setData(uri)
                    // setFlags replaces any earlier flags, so the read grant is added afterwards.
                    // That grant lets the chosen viewer open the content URI.
                    pathOfPdf.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    pathOfPdf.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // Wraps the intent in a chooser so the user picks the viewer. NEW_TASK is then
                    // set on the chooser intent itself.
                    pathOfPdf = Intent.createChooser(pathOfPdf, null)
                    pathOfPdf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                    // If no installed app can show the PDF, an OK dialog explains this instead of
                    // the exception escaping.
                    try {
                        MainActivity.getInstance().startActivity(pathOfPdf)
                    } catch (e: ActivityNotFoundException) {
                        DialogUtil.showOkDialog(MainActivity.getInstance(), R.string.alertError, R.string.printing_create_pdf_no_app_installed, R.string.alertOk, object : OkDialogClickListener {
                            override fun onOkPressed(diParam: DialogInterface?) {
                                diParam?.dismiss()

                            }
                        })
                    }
                }
            }).create()
    }

    /**
     * Parses a list of print rows to an html string with format
     */
    private fun getContent(rows: List<FarmpilotBixolonPrinter.PrintRow>): String {

        // Remembers that the previous text row was a header, so the row right after it loses its
        // line breaks and no <br> follows the h1. Example: rows header "Title", then "a\nb", then
        // "c\n" build "<h1>Title</h1>abc\n", which returns as "<h1>Title</h1>abc<br>".
        var isHeader = false
        var content: String = ""
        for (row in rows) {
            var data = ""
            when {
                // Bitmap rows are tested first, so a bitmap row is never wrapped in h1 and never
                // resets isHeader.
                row is FarmpilotBixolonPrinter.BitmapPrintRow -> {
                    data = row.data
                    data += "<img src='{IMAGE_PLACEHOLDER}' width='150' height='auto'/>"

                    // embed the bitmap as base64 png data uri
                    var bitmap = row.bitmap
                    var bytes = ByteArrayOutputStream()
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                    }
                    // Base64.DEFAULT breaks its output into lines. Those breaks are stripped
                    // because the final newline-to-<br> replacement would otherwise corrupt the
                    // data URI. A null bitmap leaves the stream empty, which gives a data URI with
                    // no payload.
                    var image = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)
                    image = image.replace("\n", "")
                    image = "data:image/png;base64," + image

                    data = data.replace("{IMAGE_PLACEHOLDER}", image)
                }

                row.isHeader -> {
                    isHeader = true
                    data = "<h1>" + row.data + "</h1>"
                }

                isHeader -> {
                    isHeader = false
                    data = row.data
                    data = data.replace("\n", "")
                }

                else -> {
                    data = row.data

                }
            }
            content += data
        }
        // make html multiline
        return content.replace("\n", "<br>")
    }

    /**
     * prints the next job in jobList
     */
    private fun printNextJob() {
        // check if printing done
        isPrinting = true
        // jobs that already succeeded are passed over
        while (indexToPrint < jobList.size && jobList[indexToPrint].isSuccess) {
            // Jobs that already succeeded, for example in an earlier run before a retry, are
            // skipped.
            indexToPrint++
        }
        // Reaching the end finishes the run. With nothing pending, this is the branch taken
        // straight away.
        if (indexToPrint >= jobList.size) {
            onPrintJobsDone()
        } else {
            Log.d(this.javaClass.name, "Printing Job Number " + (indexToPrint + 1) + " of " + jobList.size)
            var job = jobList[indexToPrint]

            // Captured in a val so the callback reports the job it started, even though
            // indexToPrint moves past it below.
            val index = indexToPrint
            // only print jobs which failed before, or still in pending state
            if (!job.isSuccess) {
                val callback = object : FarmpilotBixolonPrinter.PrintCallBack {
                    override fun onSuccess() {
                        onPrintSuccessfull(index)
                    }

                    override fun onFail() {
                        onPrintFailed(index)
                    }

                }
                when (job) {
                    is MeasureFormPrintJob -> BixolonPrintUtil.printMeasureForm(job.measureForm, job.task, callback)
                    is DeliveryNotePrintJob -> BixolonPrintUtil.printDeliveryNote(job.deliveryNote, callback)
                }
            }
        }
        // In the printing branch, this moves past the job just started, so the callback's
        // printNextJob continues with the following one. After the end-of-list branch it goes
        // beyond the size, and restartPrinting resets it to 0 before the next run.
        indexToPrint++
    }

    /**
     * Called when a print job could be printed successfull
     * @param index Int
     */
    private fun onPrintSuccessfull(index: Int) {
        Log.d(this.javaClass.name, "Job Number " + (index + 1) + " successfull.")

        // After cancel the list is empty, so this check also stops jobList[index] from being read
        // on a cleared list.
        if (!isCanceled) {
            isPrinting = false
            // The adapter is given the list again and notified, so this job's row shows its new
            // state.
            jobList[index].isSuccess = true
            adapter.setJobList((jobList))
            adapter.notifyDataSetChanged()
            printNextJob()
        }
    }

    /**
     * Called if a print job could be printed not
     * @param index Int
     */
    private fun onPrintFailed(index: Int) {
        Log.d(this.javaClass.name, "Job Number " + (index + 1) + " failed.")
        // A failed job is only flagged, not retried here. The run continues with the next job, and
        // the Retry button resends it later.
        if (!isCanceled) {
            isPrinting = false
            jobList[index].isFailed = true
            adapter.setJobList((jobList))
            adapter.notifyDataSetChanged()
            printNextJob()
        }
    }

    /**
     * called if the list of print jobs reached the end of the list
     */
    private fun onPrintJobsDone() {
        Log.d(this.javaClass.name, "onPrintJobsDone()")
        isPrinting = false
        if (isAllPrintJobsSuccessFull()) {
            // The list is cleared before dismissing, so a reused dialog starts with no jobs.
            jobList.clear()
            dismiss()

        } else {
            // Enable Retry button
            retryPrintButton?.getView()?.isEnabled = true

            // PDF export is offered only when an unsuccessful job is a measure form, since the PDF
            // button exports nothing else.
            if(jobList.any { !it.isSuccess && it is MeasureFormPrintJob}) {
                pdfButton?.getView()?.isEnabled = true
            }
        }
    }

    override fun dismiss() {
        // Notifies the listener before the fragment closes. This runs both for the Cancel button
        // and after a fully successful run.
        listener?.onDissMiss()
        super.dismiss()
    }
}
