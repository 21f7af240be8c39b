/*
 * Callbacks that report a chosen customer, a list of fields or a measure.
 */
package de.garbenor.farmpilot.app.tasks.adhoc

interface AdHocOnSelectedListener {

    fun onCustomerSelected(customer: AdHocCustomer)

    fun onFieldsSelected(fields: List<AdHocField>)

    fun onMeasureSelected(measure: AdHocMeasure)

}
