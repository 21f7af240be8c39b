/*
 * Keeps an in-memory snapshot of tasks plus an index by idRef, and answers spatial queries over
 * the snapshot with linear scans. setData swaps in both the list and the map together. The query
 * methods read only the list, while the two refresh methods use the map to reload the cached task
 * objects from the database in place. Until setData is called, every query returns an empty list.
 */
package de.garbenor.farmpilot.app.search

import com.google.android.m4b.maps.model.LatLng

import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task

class TaskSearch {

    private var data = listOf<Task>()
    private var keyToItem = hashMapOf<String, Task>()

    /**
     * Both collections are filled locally and assigned only at the end, so queries keep reading
     * the previous list until the new one is complete. The tracked task is appended after the
     * input tasks. If it shares an idRef with one of them, the list holds both entries, but the
     * map points only to the tracked task.
     */
    fun setData(dataIn: List<Task>, trackedTask: Task?) {
        val list = ArrayList<Task>(dataIn.size)
        val map = HashMap<String, Task>(dataIn.size)
        for (task in dataIn) {
            list.add(task)
            map[task.idRef] = task
        }
        if (trackedTask != null) {
            list.add(trackedTask)
            map[trackedTask.idRef] = trackedTask
        }
        data = list
        keyToItem = map
    }


    /**
     * A task without a bounding box is tested as a zero-size box at latitude 0, longitude 0.
     */
    fun getTasksByTaskArea(bounds: LatLngBoundingBox): MutableList<Task> {
        val collection = mutableListOf<Task>()
        for (o in data) {
            if (bounds.intersects(getBoundingBox(o))) {
                collection.add(o)
            }
        }
        return collection
    }


    /**
     * Only the task's center point is tested, and a missing center coordinate counts as 0.0.
     */
    fun getTasksByCenterPoint(bounds: LatLngBoundingBox): MutableList<Task> {
        val collection = mutableListOf<Task>()
        for (task in data) {
            if (bounds.contains(task.getLatitude(), task.getLongitude())) {
                collection.add(task)
            }
        }
        return collection
    }


    /**
     * Matches use the tolerance from isEqualGeoValues on each axis separately.
     */
    fun getTasksByCenterPoint(latitude: Double, longitude: Double): MutableList<Task> {
        val collection = mutableListOf<Task>()
        for (task in data) {
            if (isEqualGeoValues(task.getLatitude(), latitude) && isEqualGeoValues(task.getLongitude(), longitude)) {
                collection.add(task)
            }
        }
        return collection
    }

    fun getTaskContaining(position: LatLng): MutableList<Task> {
        val collection = mutableListOf<Task>()
        for (task in data) {
            // The cheap bounding-box test runs first, so the partfield shape is checked only for
            // candidates. A null box gives null, not true, so that task is skipped.
            if (task.boundingBox?.contains(position.latitude, position.longitude) == true) {
                if (task.partfield.contains(position)) {
                    collection.add(task)
                }
            }
        }
        return collection
    }

    private fun Task.getCentroid(): Centroid = centroid ?: Centroid(0.0, 0.0)

    private fun getBoundingBox(item: Task): LatLngBoundingBox = item.boundingBox ?: LatLngBoundingBox(0.0, 0.0, 0.0, 0.0)

    private fun Task.getLatitude(): Double = centerLatitude ?: 0.0

    private fun Task.getLongitude(): Double = centerLongitude ?: 0.0


    fun updateTasksFromDb(taskRefIds: Set<String>) {
        val extendedTaskDao = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao()
        for (taskRefId in taskRefIds) {
            // Ids missing from the index are ignored. The refresh reloads the cached object
            // itself, so the list sees the new values as well.
            keyToItem[taskRefId]?.let {
                extendedTaskDao.refresh(it)
            }
        }
    }

    fun updateTasksForFieldsFromDb(fieldRefIds: Set<String>) {
        val extendedTaskDao = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao()
        // Only tasks already in the index are refreshed, and the refresh is applied to the cached
        // instance, not to the one just loaded.
        val tasks = extendedTaskDao.getTasksByPartfieldIdRef(fieldRefIds)
        tasks?.forEach {
            keyToItem[it.idRef]?.let {
                extendedTaskDao.refresh(it)
            }
        }
    }


    fun isEqualGeoValues(one: Double, two: Double): Boolean {
        // The difference must be strictly below 1e-7 degrees. For example, one = 10.0 and two =
        // 10.00000005 match, but two = 10.0000002 does not.
        return one - 0.0000001 < two && one + 0.0000001 > two
    }

}
