/*
 * Lists AdHocField rows with checkboxes in a RecyclerView, keeping the selection in each field's
 * own checked flag. A tap on the checkbox or on the row goes through checkField, which in
 * single-selection mode clears the other fields first. It then sets the flag and rebinds all rows,
 * and afterwards onFieldChecked learns which field changed.
 */
package de.garbenor.farmpilot.app.tasks.adhoc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.garbenor.farmpilot.app.R

class AdHocFieldAdapter(private val multipleSelectionAllowed: Boolean, private val onFieldChecked: (field: AdHocField) -> Unit ) : RecyclerView.Adapter<AdHocFieldAdapter.AdHocFieldViewHolder>() {

    var fields: List<AdHocField> = listOf()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdHocFieldViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.select_adhoc_field_list_item, parent, false)
        return AdHocFieldViewHolder(view)
    }

    override fun getItemCount(): Int = fields.size

    override fun onBindViewHolder(holder: AdHocFieldViewHolder, position: Int) {
        if (fields.size > position) holder.setField(fields[position])
    }

    fun checkField(field: AdHocField, isChecked: Boolean) {
        // Clearing first keeps at most one field checked, e.g. checking B while A is checked
        // leaves only B.
        if(!multipleSelectionAllowed) uncheckAllFields()
        field.checked = isChecked
        notifyDataSetChanged()
    }

    private fun uncheckAllFields() {
        fields.forEach { it.checked = false }
    }

    inner class AdHocFieldViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun setField(field: AdHocField) {
            view.findViewById<TextView>(R.id.adHocFieldName).text = field.name
            view.findViewById<TextView>(R.id.adHocFieldId).text = field.partFieldId
            view.findViewById<CheckBox>(R.id.checkedField).isChecked = field.checked

            view.findViewById<CheckBox>(R.id.checkedField).setOnClickListener {
                // The checkbox has already toggled itself when clicked, so its new state is passed
                // on as is.
                checkField(field, view.findViewById<CheckBox>(R.id.checkedField).isChecked)
                onFieldChecked(field)
            }

            view.setOnClickListener {
                // A row tap does not toggle the checkbox, so the inverse of the shown state is
                // used.
                checkField(field, !view.findViewById<CheckBox>(R.id.checkedField).isChecked)
                onFieldChecked(field)
            }
        }
    }
}
