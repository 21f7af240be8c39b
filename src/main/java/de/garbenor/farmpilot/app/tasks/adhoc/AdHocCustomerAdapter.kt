/*
 * Shows AdHocCustomer entries in a RecyclerView, one row per customer with its id and name.
 * Assigning customers replaces the list and rebinds every row. Tapping a row hands that customer
 * to onSelectedCallback.
 */
package de.garbenor.farmpilot.app.tasks.adhoc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.garbenor.farmpilot.app.R

class AdHocCustomerAdapter : RecyclerView.Adapter<AdHocCustomerAdapter.AdHocCustomerViewHolder>() {

    var customers: List<AdHocCustomer> = listOf()
            set(value) {
                field = value
                // Full refresh is needed because no per-item diff is computed, so old rows would
                // stay on screen otherwise.
                notifyDataSetChanged()
            }
    var onSelectedCallback: OnSelectedCallback<AdHocCustomer>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdHocCustomerViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.select_adhoc_customer_list_item, parent, false)
        return AdHocCustomerViewHolder(view)
    }

    override fun getItemCount(): Int = customers.size

    override fun onBindViewHolder(holder: AdHocCustomerViewHolder, position: Int) {
        // Skips binding when position lies past the current list, e.g. position 3 with two
        // customers.
        if (customers.size > position) holder.setCustomer(customers[position])
    }

    inner class AdHocCustomerViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun setCustomer(customer: AdHocCustomer) {
            view.findViewById<TextView>(R.id.adHocCustomerId).text = customer.id
            view.findViewById<TextView>(R.id.adHocCustomerName).text = customer.name
            // The callback is read at click time, so it may be set after binding; while null, taps
            // do nothing.
            view.setOnClickListener { onSelectedCallback?.onSelected(customer) }
        }
    }
}
