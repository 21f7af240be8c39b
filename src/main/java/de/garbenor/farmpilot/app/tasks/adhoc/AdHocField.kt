/*
 * Ad hoc field with name, id, reference point, optional outline and selection state.
 */
package de.garbenor.farmpilot.app.tasks.adhoc

class AdHocField (val name: String, val partFieldId: String, val refPoint1: Point, val points: Array<Point>?, var checked: Boolean) {

}
