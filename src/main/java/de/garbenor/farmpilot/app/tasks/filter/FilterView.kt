/*
 * Contract for a filter row: emptiness check, reset, and display refresh.
 */
package de.garbenor.farmpilot.app.tasks.filter

interface FilterView {
    fun isEmpty(): Boolean

    fun clear()

    fun update()

}
