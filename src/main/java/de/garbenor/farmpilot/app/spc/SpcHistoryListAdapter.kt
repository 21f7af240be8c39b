/*
 * Backs a RecyclerView that lists SPC measures, showing each one's order number, name, a handled
 * or planned date and an optional action icon. Rows come from allMeasures by position, and their
 * dates are looked up by measure id in the mutable entries list. For the job's own default
 * measure, the check icon leads through a yes/no dialog to finishing the task. For planning
 * measures of the user's own role, the edit icon opens a date picker or an edit/delete dialog,
 * which changes entries, redraws the list and sends the change through AppToServiceBroadcaster.
 */
package de.garbenor.farmpilot.app.spc

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.SpcMeasure
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task
import de.garbenor.farmpilot.app.parser.json.SpcMeasureStructureParser
import de.garbenor.farmpilot.app.tasks.TaskHandler
import de.garbenor.farmpilot.app.utils.DateUtil
import de.garbenor.farmpilot.app.utils.DialogUtil
import de.garbenor.farmpilot.app.utils.YesNoDialogClickListener
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster

import java.util.Calendar
import java.util.Date

/**
 * allMeasures fixes row count and order, while entries holds history records that this adapter
 * appends to and mutates. A measure may have several entries or none.
 */
class SpcHistoryListAdapter(private val allMeasures: List<SpcMeasure>, val entries: ArrayList<SpcHistoryEntry>, private val context: Context, val task: Task?, val activity: Activity) : RecyclerView.Adapter<SpcHistoryListAdapter.MyViewHolder>() {

    /**
     * Looks up the four row views once per inflated row so that binding only sets their content.
     */
    class MyViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val orderNumber = rootView.findViewById<TextView>(R.id.orderNumber)
        val measureName = rootView.findViewById<TextView>(R.id.measureName)
        val date = rootView.findViewById<TextView>(R.id.date)
        val edit = rootView.findViewById<ImageView>(R.id.editSpcMeasure)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.spc_history_list_entry, parent, false)

        return MyViewHolder(itemView)
    }


    /**
     * The count comes from allMeasures, not entries, so a measure without any entry still gets a
     * row.
     */
    override fun getItemCount(): Int {
        return allMeasures.size
    }


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val measure = allMeasures[position]
        // orderNr is shown one-based, so orderNr 0 displays as "1".
        holder.orderNumber.text = "${measure.orderNr+1}"
        holder.measureName.text = "${measure.name}"

        // Rows whose type is neither DEFAULT nor PLANING get only number and name here, so their
        // date and icon keep whatever the recycled holder last showed.
        if(measure.type == SpcMeasureStructureParser.MEASURE_TYPE.DEFAULT.value){
            val handeledDate = getHandeledDate(measure)
            // Only the measure whose id matches the taskset SPC measure id from the productive DAO
            // can be marked as performed from this list.
            val isSpcMeasureForThisJob = DaoFactoryIsoXml.getInstanceProductive().extendedGeneralInformationDao.tasksetSpcMeasureId.equals(measure.id)

            //Can we set the Measure as performed?
            val displayDate : String
            // The check icon appears only for this job's measure while it is unhandled. A handled
            // measure shows its date, and another job's unhandled measure shows the not-handled
            // text with the icon hidden.
            if(handeledDate == null && isSpcMeasureForThisJob){
                displayDate = context.getString(R.string.spc_measure_not_handeled)
                holder.edit.visibility = View.VISIBLE
                holder.edit.setImageResource(R.drawable.check_bold)
                holder.edit.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        showFinishDialog(this@SpcHistoryListAdapter, holder)
                    }
                })
            } else {
                displayDate = if(handeledDate != null){
                    DateUtil.getSmartDate(context, handeledDate)
                } else {
                    context.getString(R.string.spc_measure_not_handeled)
                }
                holder.edit.visibility = View.INVISIBLE
                // Clearing the listener matters because holders are recycled and would otherwise
                // keep a click action from an earlier row.
                holder.edit.setOnClickListener(null)
            }
            holder.date.text = displayDate
        }
        else if(measure.type == SpcMeasureStructureParser.MEASURE_TYPE.PLANING.value){
            // The own role is the role of this job's taskset measure, so planning rows with that
            // role become editable.
            val ownRole = getOwnRole()
            val planedDate = getPlanedDate(measure)
            val displayDate = planedDate?.let {
                DateUtil.getSmartDate(context, planedDate)
            } ?: context.getString(R.string.spc_measure_not_planed)

            // Both roles must be non-null and equal, so a missing role on either side hides the
            // edit icon.
            if(ownRole != null && measure.role != null && measure.role == ownRole){
                holder.edit.visibility = View.VISIBLE
                holder.edit.setImageResource(R.drawable.ic_edit_white_48dp)
                holder.edit.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // planedDate is captured at bind time. Each change calls
                        // notifyDataSetChanged, which rebinds and refreshes this captured value.
                        if(planedDate == null) {
                            showDatePicker(measure)
                        } else {
                            showDateDeleOrEditDialog(measure)
                        }
                    }
                })
            }else{
                holder.edit.visibility = View.INVISIBLE
                holder.edit.setOnClickListener(null)
            }

            holder.date.text = displayDate
        }
    }

    /**
     * Calls startTask (second argument false) and then finishTaskWithChecks on the adapter's task,
     * which may be null. It then updates this row in place with the current time instead of
     * changing entries, and finally announces the task-details update.
     */
    private fun finishTask(adapter: SpcHistoryListAdapter, holder: MyViewHolder) {
        TaskHandler.getInstance().startTask(adapter.task, false)
        TaskHandler.getInstance().finishTaskWithChecks(adapter.task)

        AppToServiceBroadcaster.requestSpcStatus()

        holder.date.text = DateUtil.getSmartDate(adapter.context, Date())
        holder.edit.visibility = View.INVISIBLE
        holder.edit.setOnClickListener(null)
        adapter.broadcastTaskDetailsUpdate()
    }

    /**
     * The Yes button runs finishTask for the given holder, and the No button only closes the
     * dialog.
     */
    private fun showFinishDialog(adapter: SpcHistoryListAdapter, holder: MyViewHolder) {

        val callback: YesNoDialogClickListener = object : YesNoDialogClickListener {
            override fun onYesPressed(dialog: DialogInterface?) {
                dialog?.dismiss()
                finishTask(adapter, holder)
            }

            override fun onNoPressed(dialog: DialogInterface?) {
                dialog?.dismiss()
            }
        }

        DialogUtil.showYesNoDialog(adapter.activity,
                adapter.context.getString(R.string.spc_date_finish_measure_dialog_title),
                adapter.context.getString(R.string.spc_date_finish_measure_dialog_message),
                adapter.context.getString(R.string.spc_date_finish_measure_dialog_positiv_button_text),
                adapter.context.getString(R.string.spc_date_finish_measure_dialog_negativ_button_text),
                callback)
    }

    /**
     * setPackage limits delivery of this broadcast to components of the given application package.
     */
    fun broadcastTaskDetailsUpdate() {
        val taskDetailsUpdateIntent = Intent()
        taskDetailsUpdateIntent.action = "update.task.details.intent"
        taskDetailsUpdateIntent.setPackage("de.garbenor.farmpilot.app")
        context.sendBroadcast(taskDetailsUpdateIntent)
    }

    /**
     * Returns the role of the first measure whose id matches the taskset SPC measure id. It
     * returns null when no measure matches or when the matching measure has no role.
     */
    fun getOwnRole(): String? {
        val tasksetSpcMeasureId = DaoFactoryIsoXml.getInstanceProductive().extendedGeneralInformationDao.tasksetSpcMeasureId
        allMeasures.forEach {
            if(it.id.equals(tasksetSpcMeasureId)){
                return it.role
            }
        }
        return null
    }

    fun showDateDeleOrEditDialog(measure: SpcMeasure) {

        val callback: YesNoDialogClickListener = object : YesNoDialogClickListener {
            // The positive button means edit and reopens the date picker, so the new date is
            // appended as a fresh entry.
            override fun onYesPressed(dialog: DialogInterface?) {
                //Edit
                dialog?.dismiss()
                showDatePicker(measure)
            }

            override fun onNoPressed(dialog: DialogInterface?) {
                //Delete
                dialog?.dismiss()
                AppToServiceBroadcaster.deleteSpkMeasurePlanedDate(task?.idRef, measure.id)
                AppToServiceBroadcaster.requestSpcStatus()
                // Zeroing the last entry for the measure works because getPlanedDate reads the
                // last match, so after the rebind the row shows the not-planned text.
                val entry = entries.findLast { it.measureId == measure.id }
                entry?.let {
                    it.planDate = 0
                }
                notifyDataSetChanged()
            }
        }

        DialogUtil.showYesNoDialog(activity,
                context.getString(R.string.spc_date_edit_delete_dialog_title),
                context.getString(R.string.spc_date_edit_delete_dialog_message),
                context.getString(R.string.spc_date_edit_delete_dialog_edit_button_text),
                context.getString(R.string.spc_date_edit_delete_dialog_delete_button_text),
                callback)

    }


    /**
     * The picker opens on today's date. The chosen date is normalised to local midnight; for
     * example, year 2024, monthOfYear 2 (zero-based) and day 5 give 5 March 2024 00:00:00.000.
     */
    fun showDatePicker(measure: SpcMeasure) {
        val dateSetListener: DatePickerDialog.OnDateSetListener = object  : DatePickerDialog.OnDateSetListener{
            override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {

                val cal = Calendar.getInstance()
                cal.set(Calendar.YEAR, year)
                cal.set(Calendar.MONTH, monthOfYear)
                cal.set(Calendar.DATE, dayOfMonth)
                cal.set(Calendar.HOUR_OF_DAY, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)

                val entry = SpcHistoryEntry().apply {
                    this.measureId = measure.id
                    this.planDate = cal.timeInMillis
                }
                // The entry is appended rather than replacing an older one, and it becomes the
                // last match for this measure, which is the one getPlanedDate reads.
                entries.add(entry)

                notifyDataSetChanged()

                // When task is null, idRef is passed as null.
                AppToServiceBroadcaster.setSpkMeasurePlanedDate(task?.idRef, measure.id, cal.time)
                AppToServiceBroadcaster.requestSpcStatus()
            }

        }

        val currenttime = Calendar.getInstance()

        val dialog = DatePickerDialog(
                context,
                android.R.style.Theme_Material_Light_Dialog,
                dateSetListener,
                // set DatePickerDialog to point to today's date when it loads up
                currenttime.get(Calendar.YEAR),
                currenttime.get(Calendar.MONTH),
                currenttime.get(Calendar.DAY_OF_MONTH))

        dialog.show()
    }

    /**
     * Keeps the last entry for the measure with a positive handled time, so later zero entries do
     * not clear it. For example, handled values [1000, 0] give Date(1000).
     */
    fun getHandeledDate(measure: SpcMeasure) : Date? {
        var handeledMs = 0L;
        entries.forEach {
            if(measure.id.equals(it.measureId) && it.handeled > 0){
                handeledMs = it.handeled
            }
        }

        if(handeledMs > 0){
            return Date(handeledMs)
        }

        return null
    }

    /**
     * Unlike getHandeledDate, this takes the last matching entry whatever its value, so a later
     * entry with planDate 0 hides an earlier plan. For example, [1000, 0] gives null.
     */
    fun getPlanedDate(measure: SpcMeasure) : Date? {
        var planedMs = 0L;
        entries.forEach {
            if(measure.id.equals(it.measureId)){
                planedMs = it.planDate
            }
        }

        // A zero or negative planDate counts as not planned and yields null.
        if(planedMs > 0){
            return Date(planedMs)
        }

        return null
    }

}
