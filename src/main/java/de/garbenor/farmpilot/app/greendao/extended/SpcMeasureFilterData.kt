/*
 * Holds a measure filter of an id and a days-since-done count; it is empty only when the id is
 * null or empty and the count is zero.
 */
package de.garbenor.farmpilot.app.greendao.extended

class SpcMeasureFilterData(var measureId: String?, var daysSinceDone: Int) {
    fun isEmpty(): Boolean {
        return measureId.isNullOrEmpty() && daysSinceDone == 0
    }

    override fun toString(): String {
        return "$measureId ($daysSinceDone days)"
    }
}
