/*
 * Plain holder for an ad hoc measure's name, pk and id.
 */
package de.garbenor.farmpilot.app.tasks.adhoc

class AdHocMeasure (val name: String, val pk: String, val id: String) {
}
