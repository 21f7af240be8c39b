/*
 * Averages a sequence of longs with integer division, returning 0 when it is empty.
 */
@file:JvmName("LocationMarkerKt")

package de.garbenor.farmpilot.fieldmap.location

internal fun Iterable<Long>.longAverage(): Long {
    var sum = 0L
    var count = 0
    for (l in this) {
        sum += l
        count++
    }
    return if (count != 0) sum / count else 0
}
