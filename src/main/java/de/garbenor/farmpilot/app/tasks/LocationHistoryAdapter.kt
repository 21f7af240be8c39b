/*
 * Shows a vehicle's location-history jobs in a RecyclerView, or a single placeholder row when the
 * job list is empty. The item count and view type both depend on whether the list is empty, so an
 * empty list yields one row of the empty type. Each job row shows vehicle, part field and time
 * span, draws a divider except under the last row, and passes the tapped job to onItemClick.
 */
package de.garbenor.farmpilot.app.tasks

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.tasks.LocationHistoryDialog.LocationHistoryJob
import de.garbenor.farmpilot.app.utils.visibleIf

import java.text.SimpleDateFormat
import java.util.Locale

class LocationHistoryAdapter(
    private val context: Context,
    private val locationHistoryJobs: List<LocationHistoryJob>,
    val onItemClick: (LocationHistoryJob) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * View-type codes returned by getItemViewType; onCreateViewHolder uses them to choose the
         * layout.
         */
        private const val VIEW_TYPE_LOCATION_HISTORY = 0
        private const val VIEW_TYPE_LOCATION_EMPTY = 1
    }

    override fun getItemViewType(position: Int): Int {
        // The type depends only on whether the list is empty, not on position, so every row in a
        // non-empty list is a history row.
        return if (locationHistoryJobs.isEmpty()) VIEW_TYPE_LOCATION_EMPTY else VIEW_TYPE_LOCATION_HISTORY
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Any type other than the history type gets the empty layout.
        return if (viewType == VIEW_TYPE_LOCATION_HISTORY) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.item_location_history_list,
                parent,
                false
            )
            LocationHistoryViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(
                R.layout.list_item_empty,
                parent,
                false
            )
            EmptyViewHolder(view)
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        if (holder is EmptyViewHolder) {
            holder.bind()
        } else if (holder is LocationHistoryViewHolder) {
            // The last row hides its divider, so for three jobs only positions 0 and 1 show one.
            val isLast = position == itemCount - 1
            holder.bind(locationHistoryJobs[position], !isLast)
        }
    }

    override fun getItemCount(): Int {
        // Reports one row for an empty list so the placeholder has a position to bind.
        return if (locationHistoryJobs.isEmpty()) 1 else locationHistoryJobs.size
    }

    inner class LocationHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Each holder keeps its own formatters in the default locale. The end time shows only
         * hours and minutes, while the start also shows day and month.
         */
        private val hourMinSdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        private val dateSdf = SimpleDateFormat("dd.MM. HH:mm", Locale.getDefault())

        fun bind(
            locationHistoryJob: LocationHistoryJob,
            showDivider: Boolean
        ) {
            itemView.findViewById<TextView>(R.id.vehicleName).text = locationHistoryJob.vehicleName
            itemView.findViewById<TextView>(R.id.partfieldName).text =
                locationHistoryJob.partFieldName
            // The result reads like "dd.MM. HH:mm - HH:mm", so an end on a later day shows no date
            // of its own.
            itemView.findViewById<TextView>(R.id.time).text = "${dateSdf.format(
                locationHistoryJob.jobStartTime
            )} - ${hourMinSdf.format(locationHistoryJob.jobEndTime)}"

            itemView.findViewById<View>(R.id.divider).visibleIf(showDivider)

            // The listener is replaced on every bind, so a recycled row reports the job it
            // currently shows.
            itemView.setOnClickListener {
                onItemClick(locationHistoryJob)
            }
        }
    }

    inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind() {
            itemView.findViewById<TextView>(R.id.list_item_empty_text)
                .setText(R.string.vehicle_location_history_no_entry)
        }
    }

}
