/*
 * Arrival or leaving direction with an integer code; getByValue scans the constants in order and
 * returns null for an unknown code such as 5.
 */
package de.garbenor.farmpilot.app.members

enum class Direction (value: Int) {
    UNDEFINED(-1),
    ARRIVING(0),
    LEAVING(1);

    var value: Int = value
        internal set

    companion object {
        fun getByValue(value: Int): Direction? {
            for (e in Direction.values()) if (e.value == value) return e
            return null
        }
    }
}
