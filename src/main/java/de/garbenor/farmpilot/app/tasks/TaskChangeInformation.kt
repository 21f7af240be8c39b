/*
 * Serializable record of which task filters, tasks and field points changed, keeping changed ids
 * as strings.
 */
package de.garbenor.farmpilot.app.tasks

import java.io.Serializable

class TaskChangeInformation : Serializable {
    var isFilterChange: Boolean = false
    var isUserFilterChange: Boolean = false
    var changedTasks : ArrayList<String> = ArrayList()
    var isPointChange : Boolean = false
    var fieldsWithChangedPoints : ArrayList<String> = ArrayList()
}
