/*
 * Maps a nullable list of SpcMeasure to spinner rows: null entries show a generic label and others
 * show "(orderNr) name", so order 3 named Mowing gives "(3) Mowing". Position 0 is drawn in light
 * gray in the closed spinner, which marks it as a placeholder. The dropdown uses its own layout
 * and is not recolored. Replacing the list notifies the spinner to redraw.
 */
package de.garbenor.farmpilot.app.tasks.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import de.garbenor.farmpilot.app.MyApplicationContext
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.SpcMeasure

class SpcMeasureSpinnerAdapter : BaseAdapter {
    var selectableMeasures: List<SpcMeasure?> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    constructor(measures: List<SpcMeasure?>) {
        this.selectableMeasures = measures
    }

    /**
     * Reuses convertView when given and inflates from MainActivity's instance otherwise. The color
     * is set on every call because a recycled view may still carry the other color.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.measure_filter_spinner_item, null)
        }
        val itemTextField = convertView!!.findViewById<View>(R.id.measureSpinnerItemName) as TextView
        itemTextField.text = getMeasureText(position)
        if (position == 0) {
            itemTextField.setTextColor(MyApplicationContext.getInstance().resources.getColor(R.color.fp_gray_light))
        } else {
            itemTextField.setTextColor(MyApplicationContext.getInstance().resources.getColor(R.color.textColorPrimary))
        }
        return convertView
    }

    fun getMeasureText(position: Int): String {
        val measure = selectableMeasures[position]
        return if (measure == null) MyApplicationContext.getInstance().getString(R.string.filter_field_spc_measure) else "(" + measure.orderNr + ") " + measure.name
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.measure_filter_spinner_dropdown_item, null)
        }
        val itemTextField = convertView!!.findViewById<View>(R.id.measureSpinnerItemName) as TextView
        itemTextField.text = getMeasureText(position)
        return convertView
    }

    /**
     * An out-of-range position gives null, the same as a placeholder entry, and
     * FilterSpcMeasure.isEmpty reads this through selectedItem.
     */
    override fun getItem(position: Int): Any? {
        return if (position >= 0 && position < selectableMeasures.size) selectableMeasures[position] else null
    }

    /**
     * A null entry or an out-of-range position yields -1.
     */
    override fun getItemId(position: Int): Long {
        return if (position >= 0 && position < selectableMeasures.size) selectableMeasures[position]?._id ?: -1 else -1
    }

    override fun getCount(): Int {
        return selectableMeasures.size
    }
}
