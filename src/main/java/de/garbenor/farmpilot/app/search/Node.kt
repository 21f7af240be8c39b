/*
 * Builds a binary tree over items by recursively splitting them at the midpoint of the wider
 * centroid range, latitude or longitude. Leaves hold one item and that item's box from the
 * delegate. Inner nodes hold no item, and their box is a copy of the union of their children's
 * boxes. Structure and boxes are fixed at construction. get descends only into children whose box
 * intersects the query, so whole subtrees outside the query area are skipped.
 */
package de.garbenor.farmpilot.app.search

class Node<T>(data: List<T>, val boxingDelegate: BoxingDelegate<T>, depth: Int) {
    val left: Node<T>?
    val right: Node<T>?
    val item: T?
    val box: LatLngBoundingBox

    init {
        when {
            // Children are built only from non-empty partitions, so only a root made from an empty
            // list gets this all-zero box.
            data.isEmpty() -> {
                left = null
                right = null
                item = null
                box = LatLngBoundingBox(0.0, 0.0, 0.0, 0.0)
            }
            data.size == 1 -> {
                left = null
                right = null
                item = data[0]
                box = getBoundingBox(data[0])
            }
            else -> {
                // With two or more items, splitData always returns two non-empty lists, so both
                // children exist here.
                val partitions = splitData(data)
                left = if (partitions.first.isNotEmpty()) {
                    Node(partitions.first, boxingDelegate, depth + 1)
                } else null
                right = if (partitions.second.isNotEmpty()) {
                    Node(partitions.second, boxingDelegate, depth + 1)
                } else null
                item = null
                box = mergeBoxes(left, right)
            }
        }
    }

    /**
     * A leaf's item is added as soon as the walk reaches it; the walk reaches a non-root leaf only
     * after that leaf's box intersected the query.
     */
    fun get(bounds: LatLngBoundingBox, result: ArrayList<T>) {
        if (item != null) {
            result.add(item)
        }
        if (left != null && bounds.intersects(left.box)) {
            left.get(bounds, result)
        }
        if (right != null && bounds.intersects(right.box)) {
            right.get(bounds, result)
        }
    }

    fun splitData(data: List<T>): Pair<List<T>, List<T>> {
        val bounds = getCentroidRange({ getCentroid(it).lat }, data)
        val bounds2 = getCentroidRange({ getCentroid(it).lng }, data)
        val data1 = ArrayList<T>()
        val data2 = ArrayList<T>()
        // The axis with the larger centroid span is split, and ties go to longitude. For example,
        // latitudes 10..14 (span 4) against longitudes 2..3 (span 1) split on latitude at 12, and
        // centroids at 12 or above go to data1.
        if (bounds.second - bounds.first > bounds2.second - bounds2.first) {
            val splitOn = bounds.first + (bounds.second - bounds.first) / 2
            data.forEach { el ->
                if (getCentroid(el).lat >= splitOn) {
                    data1.add(el)
                } else {
                    data2.add(el)
                }
            }
        } else {
            val splitOn = bounds2.first + (bounds2.second - bounds2.first) / 2
            data.forEach { el ->
                if (getCentroid(el).lng >= splitOn) {
                    data1.add(el)
                } else {
                    data2.add(el)
                }
            }
        }
        // something went wrong, fallback to splitting in the middle
        return if (!((data1.isNotEmpty() && data2.isNotEmpty())
                        || data1.size + data2.size == 1)) {
            // This happens when every centroid lands on one side, for example when all centroids
            // are identical and so all reach the midpoint. The list is then split by position, so
            // 5 items become 2 and 3.
            Pair(data.subList(0, data.size / 2), data.subList(data.size / 2, data.size))
        } else Pair(data1, data2)
    }

    fun getCentroidRange(direction: (T) -> Double, data: List<T>): Pair<Double, Double> {
        // The start values lie outside any latitude or longitude range, so the first item sets
        // both; an empty list would return (360, -360).
        var min = 360.0
        var max = -360.0
        data.forEach { el ->
            if (direction(el) < min) {
                min = direction(el)
            }
            if (direction(el) > max) {
                max = direction(el)
            }
        }
        return Pair(min, max)
    }

    fun mergeBoxes(node1: Node<T>?, node2: Node<T>?): LatLngBoundingBox {
        // The first child's box is copied before merging so that the child's own box is not
        // mutated; when node1 is null, node2's box is copied, so at least one of the two must be
        // non-null.
        return node1?.let { LatLngBoundingBox(node1.box).merge(node2?.box) } ?: LatLngBoundingBox(node2!!.box)
    }

    fun getBoundingBox(element: T): LatLngBoundingBox {
        return boxingDelegate.getBoundingBox(element)
    }

    fun getCentroid(element: T): Centroid {
        return boxingDelegate.getCentroid(element)
    }
}
