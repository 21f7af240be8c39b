/*
 * Feeds a list of print jobs to a list view, one row per job showing a title and a print status.
 * setJobList swaps the list and triggers a redraw; getView reuses the recycled row view, builds
 * the title according to the job type and maps the job's success or failure flags to a status text
 * and to the visibility of the action icon. Measure form titles come from a template lookup, with
 * a fallback string when no template name is available.
 */
package de.garbenor.farmpilot.app.printing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import de.garbenor.farmpilot.app.AppStatus
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate

class PrintListAdapter : BaseAdapter() {

    private var jobList: List<PrintingDialog.PrintJob> = ArrayList()

    fun setJobList(jobList: List<PrintingDialog.PrintJob>) {
        // The given list is stored as is; notifyDataSetChanged makes the view query count and rows
        // again.
        this.jobList = jobList
        notifyDataSetChanged()
    }

    override fun getCount(): Int = jobList.size

    override fun getItem(position: Int): PrintingDialog.PrintJob = jobList[position]

    override fun getItemId(position: Int) = position.toLong()

    /**
     * A passed convertView is reused; a new row is inflated only when none is given.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.print_list_item, parent, false)
        }

        val title = view!!.findViewById<TextView>(R.id.title)
        val actionIcon = view.findViewById<ImageView>(R.id.actionIcon)
        val description = view.findViewById<TextView>(R.id.description)
        val divider = view.findViewById<View>(R.id.divider)

        val printJob = jobList[position]
        if (printJob is PrintingDialog.MeasureFormPrintJob) {
            val measureFormTemplateGuid = printJob.measureForm.templateGuid
            val taskIdRef: String? = printJob.task?.idRef
            // The lookup runs on every call of getView; a job without a task passes a null idRef.
            val template: MeasureFormTemplate? = DaoFactoryMeasureXml.getInstanceProductive().extendedMeasureFormTemplateDao.getTemplate(measureFormTemplateGuid, taskIdRef)
            // A blank template name falls back to the same string as a missing template.
            val templateName: String = if (template != null) {
                if (template.name.isNotBlank()) template.name else MainActivity.getInstance().getString(R.string.measure_form_missing_template_name_replacement)
            } else {
                MainActivity.getInstance().getString(R.string.measure_form_missing_template_name_replacement)
            }
            title.text = templateName
        } else if (printJob is PrintingDialog.DeliveryNotePrintJob) {
            title.text = printJob.deliveryNote.destinationCompanyName + ", " + printJob.deliveryNote.fieldDescription + ", " + printJob.deliveryNote.creationDate
        }

        // Only the last row on a phone hides its divider, e.g. position 2 of three jobs.
        divider.visibility = if (AppStatus.getInstance().isPhone() && position == jobList.size - 1) View.GONE else View.VISIBLE
        // Success is checked first, so a job flagged both successful and failed shows as done.
        if (printJob.isSuccess) {
            description.text = MainActivity.getInstance().getString(R.string.printing_print_done)
            actionIcon.visibility = View.GONE
        } else if (printJob.isFailed) {
            description.text = MainActivity.getInstance().getString(R.string.printing_print_failed)
            actionIcon.visibility = View.VISIBLE
        } else {
            description.text = MainActivity.getInstance().getString(R.string.printing_print_initial)
            actionIcon.visibility = View.GONE
        }
        return view
    }
}
