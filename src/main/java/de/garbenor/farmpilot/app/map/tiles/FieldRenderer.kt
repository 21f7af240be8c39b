/*
 * Draws one map tile's view of a field by passing it to layer renderers that all share one canvas,
 * paint box, zoom, scaling and tile position. For a task it fetches the partfield's point lists
 * from the data provider, then runs the polygon, ref1, way, pile and obstacle layers in a fixed
 * order. A layer is skipped while the mode edits that layer. Below zoom 11 a task becomes a
 * circle, and an ad-hoc field only ever gets a polygon.
 */
package de.garbenor.farmpilot.app.map.tiles

import android.content.Context
import android.graphics.Canvas
import android.util.SparseArray

import com.google.android.m4b.maps.model.LatLng

import de.garbenor.farmpilot.app.MyApplicationContext
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task
import de.garbenor.farmpilot.app.map.tiles.field.FieldPolygonRenderer
import de.garbenor.farmpilot.app.map.tiles.field.ObstacleRenderer
import de.garbenor.farmpilot.app.map.tiles.piles.PileRenderer
import de.garbenor.farmpilot.app.map.tiles.ref1.Ref1Renderer
import de.garbenor.farmpilot.app.map.tiles.ways.WayRenderer
import de.garbenor.farmpilot.app.search.LatLngBoundingBox
import de.garbenor.farmpilot.app.tasks.SmallPartFieldPoint
import de.garbenor.farmpilot.app.tasks.adhoc.AdHocField

class FieldRenderer(
        val dataProvider: FieldTilesDataProvider,
        paintBox: TilePaintBox,
        val context: Context,
        val canvas: Canvas,
        val zoom: Int,
        matrixScaling: Double,
        val x: Int,
        val y: Int,
        val renderMode: FieldRenderMode = FieldRenderMode.TASKS_DEFAULT,
        taskCountHint: Int,
        boundingBox: LatLngBoundingBox) {
    companion object {
        const val MIN_ZOOM_TO_DISPLAY_FIELDS = 11
    }

    val wayRenderer =
            WayRenderer(renderMode, paintBox, context, zoom, matrixScaling, x, y, canvas, boundingBox)
    val pileRenderer = PileRenderer(paintBox, context, zoom, matrixScaling, x, y, canvas)
    val fieldPolygonRenderer =
            FieldPolygonRenderer(renderMode, paintBox, context, zoom, matrixScaling, x, y, canvas, taskCountHint)
    val obstacleRenderer = ObstacleRenderer(paintBox, context, zoom, matrixScaling, x, y, canvas)
    val ref1Renderer = Ref1Renderer(paintBox, context, zoom, matrixScaling, x, y, canvas)
    /**
     * Read once when the renderer is built, so a changed preference only affects renderers created
     * later.
     */
    val isDrawMapPoligons: Boolean = MyApplicationContext.getSharedPreferencesHandler().isDrawMapPoligons


    fun render(task: Task) {
        // At low zoom only a circle is drawn, so no point lists are needed.
        if (zoom < MIN_ZOOM_TO_DISPLAY_FIELDS) {
            fieldPolygonRenderer.renderCircleForField(task)
            return
        }
        // A task whose partfield has no entry in the map draws nothing more.
        val pointList: SparseArray<List<SmallPartFieldPoint>> = dataProvider.fieldIdToPointLists[task.partfieldIdRef] ?: return
        if (isDrawMapPoligons) {
            fieldPolygonRenderer.render(task, pointList)
        }
        ref1Renderer.render(LatLng(task.centerLatitude, task.centerLongitude), pointList)
        // Ways are left out while ways are being edited, and piles are left out while piles are
        // being edited.
        if (renderMode != FieldRenderMode.TASKS_EDIT_WAYS) {
            wayRenderer.render(task, pointList)
        }
        if (renderMode != FieldRenderMode.TASKS_EDIT_PILES) {
            pileRenderer.renderPiles(pointList)
        }
        val showSurroundingsFieldsInEditMode =
                MyApplicationContext.getSharedPreferencesHandler().isShowSurroundingFieldInEditingMode
        // In way-edit mode with the preference on, every field except the one named by the mode's
        // option still gets its ways, bypassing the way preferences; option "F1" with partfield
        // "F2" draws them.
        if (renderMode == FieldRenderMode.TASKS_EDIT_WAYS
                && showSurroundingsFieldsInEditMode && renderMode.option != task.partfieldIdRef) {
            wayRenderer.renderIgnoringPreferences(task, pointList)
        }
        // Obstacles are drawn in every mode once point lists exist.
        obstacleRenderer.render(pointList)
    }

    fun render(adHocField: AdHocField) {
        fieldPolygonRenderer.render(adHocField)
    }
}
