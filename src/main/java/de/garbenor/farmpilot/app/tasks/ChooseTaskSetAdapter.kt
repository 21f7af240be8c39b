/*
 * Binds task-set summaries into rows for an adapter-backed list, one `taskset_history_item` row
 * per entry in `data`. Each row shows the name, the creation time, the area in hectares, a status
 * colour bar and a job count. The count reads "finished of total" when a finished count exists,
 * and the total alone otherwise.
 */
package de.garbenor.farmpilot.app.tasks

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.enums.TaskStatus

import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChooseTaskSetAdapter(val context: Context) : BaseAdapter() {

    /**
     * The list is replaced as a whole; getCount and getItem read whichever list is assigned at the
     * time they run.
     */
    var data: List<TaskSetInformations> = arrayListOf()

    private val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
    /**
     * The pattern groups thousands and keeps at most two decimals, so 25000 m² gives "2.5 ha" and
     * 123456 m² gives about "12.35 ha", with separators taken from the default locale.
     */
    private val decimalFormat = (NumberFormat.getNumberInstance(Locale.getDefault()) as
            DecimalFormat).apply { applyPattern("###,###.##") }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = LayoutInflater.from(context)
        // A recycled row is reused as is, so every field below must be set on each call or it
        // would keep the previous entry's values.
        val view = convertView ?: inflater.inflate(R.layout.taskset_history_item, parent, false)

        getItem(position).also {
            with(view) {
                findViewById<TextView>(R.id.name).text = it.jobDescriptionName
                // `Date(Long)` reads defTime as milliseconds since the epoch.
                findViewById<TextView>(R.id.date).text = dateFormat.format(Date(it.defTime))

                // square metres to hectares
                findViewById<TextView>(R.id.area).text =
                    decimalFormat.format(it.jobDescriptionTotalPartFieldSize.toFloat() / 10000.0) + " ha"

                // Known status strings map to colour resources, and any other status falls back to
                // gray. ContextCompat then resolves the resource ID to an actual colour integer.
                findViewById<View>(R.id.status).setBackgroundColor(
                    when (it.jobDescriptionStatus) {
                        "PLANNED" -> R.color.fp_blue
                        "TERMINALTRANSFUSED_AS_TASKSETUPDATE" -> R.color.fp_orange
                        "TERMINALTRANSFUSED_AS_MASTER_TASKSETUPDATE" -> R.color.fp_orange
                        "FINISHED" -> R.color.fp_gray
                        else -> R.color.fp_gray
                    }.let { res -> ContextCompat.getColor(context, res) }
                )

                // The finished count is looked up by TaskStatus.FINISHED.value. When the map is
                // null or has no such key, the run branch below fills the same view instead.
                it.countTaskStatus?.get(TaskStatus.FINISHED.value)?.also { finishedCount ->
                    findViewById<TextView>(R.id.jobCount).text =
                        context.getString(
                            R.string.choose_taskset_tasks_finished,
                            it.jobDescriptionTotalJobCount,
                            finishedCount
                        )
                } ?: run {
                    // Without a finished count, the row shows only the total followed by the
                    // localized label.
                    findViewById<TextView>(R.id.jobCount).text = "${it.jobDescriptionTotalJobCount} ${
                        context.resources.getString(
                            R.string.choose_taskset_tasks
                        )
                    }"
                }
            }
        }
        return view
    }


    override fun getItem(position: Int): TaskSetInformations = data[position]

    override fun getCount(): Int = data.size

    /**
     * IDs are just positions, so they are not stable when `data` changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()
}
