/*
 * Shows a list of measures in a RecyclerView, one row per measure displaying its name, and reports
 * a tapped row's measure to an optional callback. Assigning a new list replaces the old one and
 * redraws every row. Each bind attaches a click listener, and that listener reads the callback
 * only when the row is tapped.
 */
package de.garbenor.farmpilot.app.tasks.adhoc

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.garbenor.farmpilot.app.R

class AdHocMeasurerAdapter : RecyclerView.Adapter<AdHocMeasurerAdapter.AdHocMeasureViewHolder>() {

    var onSelectedCallback: OnSelectedCallback<AdHocMeasure>? = null
    var measures: List<AdHocMeasure> = ArrayList()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            // No diff is computed against the previous list, so every visible row is rebound.
            notifyDataSetChanged()
        }

    inner class AdHocMeasureViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun setMeasure(measure: AdHocMeasure) {
            view.findViewById<TextView>(R.id.adHocMeasureName).text = measure.name
            // The listener is replaced on every bind, so a recycled row always reports the measure
            // it currently shows, never an earlier one.
            view.setOnClickListener {
                onSelectedCallback?.onSelected(measure)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdHocMeasureViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.select_adhoc_measure_list_item, parent, false
        )
        return AdHocMeasureViewHolder(view)
    }

    override fun getItemCount(): Int {
        return measures.size
    }

    override fun onBindViewHolder(holder: AdHocMeasureViewHolder, position: Int) {
        // An out-of-range position is skipped, so the holder keeps whatever it showed before.
        if (measures.size > position) {
            holder.setMeasure(measures[position])
        }
    }
}
