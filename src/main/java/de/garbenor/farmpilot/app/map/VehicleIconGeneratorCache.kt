/*
 * Caches marker bitmaps by icon parameters, with a fixed maximum size. A linked list records
 * insertion order so the oldest entries are evicted first. The map stores the bitmaps, and the
 * list supplies the stored key instance that the map lookup needs.
 */
package de.garbenor.farmpilot.app.map

import com.google.android.m4b.maps.model.BitmapDescriptor

import de.garbenor.farmpilot.app.enums.VehicleConnectionStatus

import java.util.HashMap
import java.util.LinkedList

class VehicleIconGeneratorCache(var maxSize: Int) {
    private val map: MutableMap<IconParams, BitmapDescriptor>
    private val list = LinkedList<IconParams>()

    init {
        // Sized so that a HashMap with the default 0.75 load factor holds maxSize entries without
        // rehashing; for example, maxSize 30 gives 30 / 0.75 + 1 = 41.
        val initialCapacity = (maxSize / 0.75 + 1).toInt()
        map = HashMap(initialCapacity)
    }

    operator fun get(key: IconParams): BitmapDescriptor? {
        // IconParams has no hashCode, so the stored instance equal to the key is used for the lookup
        val equal = list.firstOrNull { it == key } ?: key
        return map[equal]
    }

    fun add(key: IconParams, value: BitmapDescriptor) {
        // Removes enough of the oldest keys that the size equals maxSize after the add. At size 10
        // with maxSize 10 one key goes; if maxSize was lowered from 10 to 8, three go.
        if (list.size >= maxSize) {
            val numberToRemove = (list.size - maxSize + 1)
            if (numberToRemove > 0) {
                repeat(numberToRemove) {
                    val removed = list.removeFirst()
                    map.remove(removed)
                }
            }
        }
        list.addLast(key)
        map[key] = value
    }

    class IconParams(val vehicleName: String?,
                     val masterName: String?,
                     val vehicleStatus: VehicleConnectionStatus?,
                     val locationAccuracy: Int,
                     val direction: VehicleRenderer.CalculatedDirection?) {

        /**
         * Status is compared by its value property rather than by the enum reference, and all five
         * fields must match.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is IconParams) {
                return false
            }
            return (vehicleName == other.vehicleName
                    && masterName == other.masterName
                    && vehicleStatus?.value == other.vehicleStatus?.value
                    && locationAccuracy == other.locationAccuracy
                    && direction == other.direction)
        }
    }
}
