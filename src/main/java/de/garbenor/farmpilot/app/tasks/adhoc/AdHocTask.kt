/*
 * Mutable holder for a task's name, measure, customer and fields, all nullable.
 */
package de.garbenor.farmpilot.app.tasks.adhoc

data class AdHocTask(
    var name: String? = null,
    var measure: AdHocMeasure? = null,
    var customer: AdHocCustomer? = null,
    var fields: List<AdHocField>? = null
)
