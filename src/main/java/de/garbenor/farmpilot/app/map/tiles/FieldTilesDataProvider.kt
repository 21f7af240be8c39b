/*
 * Supplies tasks and ad-hoc fields that intersect a bounding box, plus point lists keyed by
 * partfield id, for tile rendering.
 */
package de.garbenor.farmpilot.app.map.tiles

import android.util.SparseArray

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task
import de.garbenor.farmpilot.app.search.LatLngBoundingBox
import de.garbenor.farmpilot.app.tasks.SmallPartFieldPoint
import de.garbenor.farmpilot.app.tasks.adhoc.AdHocField

import java.util.HashMap

interface FieldTilesDataProvider {
    /**
     * Tasks are looked up here by partfieldIdRef.
     */
    val fieldIdToPointLists: HashMap<String, SparseArray<List<SmallPartFieldPoint>>>
    fun getTaskIntersectingArea(bounds: LatLngBoundingBox): List<Task>
    fun getAdHocFieldsIntersectingArea(bounds: LatLngBoundingBox): List<AdHocField>

}
