/*
 * A mutable latitude/longitude rectangle that serves as the box of each node in the search tree
 * and as the query area. It can be built from another box, from map LatLngBounds, or from two
 * corner points in either order. merge and expand grow the box in place. intersects, canIntersect
 * and contains all use strict comparisons, so shapes that only touch on an edge do not count as
 * overlapping.
 */
package de.garbenor.farmpilot.app.search

import com.google.android.m4b.maps.model.LatLngBounds
import com.google.maps.android.geometry.Point
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint
import de.garbenor.farmpilot.app.tasks.SmallPartFieldPoint
import kotlin.math.max
import kotlin.math.min

class LatLngBoundingBox(var minLat: Double, var minLng: Double, var maxLat: Double, var maxLng: Double) {

    @Suppress("CopyConstructorMissesField")
    constructor(other: LatLngBoundingBox) : this(
        other.minLat,
        other.minLng,
        other.maxLat,
        other.maxLng
    )

    /**
     * The southwest corner supplies the minimums and the northeast corner the maximums.
     */
    constructor(latLng: LatLngBounds): this(latLng.southwest.latitude, latLng.southwest.longitude, latLng.northeast.latitude, latLng.northeast.longitude)

    /**
     * A point's x becomes latitude and its y longitude, with the min and max taken per axis, so
     * corner order does not matter; corners (3,1) and (2,5) give minLat 2, minLng 1, maxLat 3 and
     * maxLng 5.
     */
    constructor(corner1: Point, corner2: Point) :
            this(
                if (corner1.x < corner2.x) corner1.x else corner2.x,
                if (corner1.y < corner2.y) corner1.y else corner2.y,
                if (corner1.x > corner2.x) corner1.x else corner2.x,
                if (corner1.y > corner2.y) corner1.y else corner2.y
                )

    /**
     * Mutates and returns this box, and a null argument leaves it unchanged; a caller that needs a
     * fresh box must copy first, as Node.mergeBoxes does.
     */
    fun merge(other: LatLngBoundingBox?) : LatLngBoundingBox {
        if (other == null) return this
        minLat = min(minLat, other.minLat)
        minLng= min(minLng, other.minLng)
        maxLat = max(maxLat, other.maxLat)
        maxLng = max(maxLng, other.maxLng)
        return this
    }

    /**
     * The comparisons are strict, so a box with maxLat 5 does not intersect one with minLat 5. A
     * null argument gives false.
     */
    fun intersects(other: LatLngBoundingBox?) : Boolean {
        return if (other == null) false
        else minLat < other.maxLat &&
                maxLat > other.minLat &&
                minLng < other.maxLng &&
                maxLng > other.minLng
    }

    /**
     * Tests this box against the box spanned by the two points, so true only means the segment
     * p1–p2 may cross this box, not that it does.
     */
    fun canIntersect(p1: SmallPartFieldPoint, p2: SmallPartFieldPoint) : Boolean {
        val minLat = if (p1.latitude < p2.latitude) p1.latitude else p2.latitude
        val maxLat = if (p1.latitude < p2.latitude) p2.latitude else p1.latitude
        val minLng = if (p1.longitude < p2.longitude) p1.longitude else p2.longitude
        val maxLng = if (p1.longitude < p2.longitude) p2.longitude else p1.longitude
        return this.minLat < maxLat &&
                this.maxLat > minLat &&
                this.minLng < maxLng &&
                this.maxLng > minLng
    }

    /**
     * Grows this box in place just far enough to include the point.
     */
    fun expand(point: PartfieldPoint) {
        if (point.latitude > maxLat) maxLat = point.latitude
        if (point.latitude < minLat) minLat = point.latitude
        if (point.longitude > maxLng) maxLng = point.longitude
        if (point.longitude < minLng) minLng = point.longitude
    }

    /**
     * Points lying exactly on the boundary are reported as outside.
     */
    fun contains(latitude: Double, longitude: Double) : Boolean {
        return minLat < latitude &&
                maxLat > latitude &&
                minLng < longitude &&
                maxLng > longitude
    }
}
