/*
 * Immutable holder for an ad hoc customer's name, id, customerPk and field-creation flag.
 */
package de.garbenor.farmpilot.app.tasks.adhoc

class AdHocCustomer(val name: String, val id: String, val customerPk: String, val fieldCreationPossible: Boolean?) {
}
