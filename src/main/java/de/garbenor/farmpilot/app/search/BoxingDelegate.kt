/*
 * Supplies the bounding box and centroid for one item, which the search tree needs.
 */
package de.garbenor.farmpilot.app.search

interface BoxingDelegate<T> {
    fun getBoundingBox(item: T): LatLngBoundingBox
    fun getCentroid(item: T): Centroid
}
