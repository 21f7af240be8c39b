/*
 * Answers area queries over a list of items by building a Node tree from it and collecting every
 * item whose box overlaps the query; setData replaces the whole tree.
 */
package de.garbenor.farmpilot.app.search

class CustomAreaSearch<T>(val boxingDelegate: BoxingDelegate<T>, data: List<T>) {
    var root: Node<T> = Node(data, boxingDelegate, 0)

    fun setData(dataIn: List<T>) {
        root = Node(dataIn, boxingDelegate, 0)
    }

    fun getData(bounds: LatLngBoundingBox) : List<T> {
        val result = ArrayList<T>()

        // Only a root built from an empty list has neither children nor an item.
        if (root.left == null && root.right == null && root.item == null) {
            return ArrayList()
        }

        root.get(bounds, result)

        return result
    }
}
