/*
 * Generic callback that hands one selected value of type T to its listener.
 */
package de.garbenor.farmpilot.app.tasks.adhoc

interface OnSelectedCallback<T>{

    fun onSelected(value: T);
}
