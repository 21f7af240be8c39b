/*
 * Places the first reference point 1 on this tile as a green marker icon and, when enabled, adds a
 * line from it to a given center. The icon size is scaled once at construction according to zoom.
 * The marker is queued only when the point falls inside a slightly enlarged tile bounding box.
 * Both outputs go to paintBox.ref1, as an icon and as path segments, and any error is logged
 * rather than thrown.
 */
package de.garbenor.farmpilot.app.map.tiles.ref1

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.Log
import android.util.SparseArray

import com.google.android.m4b.maps.model.LatLng
import com.google.maps.android.geometry.Point

import de.garbenor.farmpilot.app.MyApplicationContext
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.enums.CustomerIdentification
import de.garbenor.farmpilot.app.enums.PointType
import de.garbenor.farmpilot.app.map.tiles.DrawColor
import de.garbenor.farmpilot.app.map.tiles.FieldTileProvider
import de.garbenor.farmpilot.app.map.tiles.IconDefinition
import de.garbenor.farmpilot.app.map.tiles.TilePaintBox
import de.garbenor.farmpilot.app.search.LatLngBoundingBox
import de.garbenor.farmpilot.app.tasks.SmallPartFieldPoint

class Ref1Renderer(val paintBox: TilePaintBox, val context: Context, val zoom: Int, val matrixScaling: Double, val x: Int, val y: Int, val canvas: Canvas) {
    private var iconWidth = 47
    private var iconHeight = 72
    private val paint = Paint()
    /**
     * Read once per renderer: the line needs both the isShowPileLine preference and
     * CustomerIdentification.isAnySZTaskset().
     */
    private val isDrawRef1Line: Boolean = (MyApplicationContext.getSharedPreferencesHandler().isShowPileLine && CustomerIdentification.isAnySZTaskset())

    private val enlargedBoundingBox: LatLngBoundingBox

    init {
        paint.setShadowLayer(0f, 0f, 0f, 0)
        paint.flags = Paint.ANTI_ALIAS_FLAG

        // Scales the 47x72 base size: zoom 14 gives 23x36, while zoom 12 or lower gives negative
        // sizes that renderRef1Marker rejects.
        iconWidth = (getIconZoomFactor() * iconWidth).toInt()
        iconHeight = (getIconZoomFactor() * iconHeight).toInt()

        // Tile box for x, y and zoom, with 0.2 passed as an extra margin; it is used only to
        // decide whether the marker is added.
        enlargedBoundingBox = FieldTileProvider.getBoundingBox(x.toDouble(), y.toDouble(), zoom, 0.2)
    }

    fun render(centerLatLng: LatLng, pointsByType: SparseArray<List<SmallPartFieldPoint>>) {
        try {
            val ref1Point = pointsByType[PointType.REF_POINT_1.value]

            if (ref1Point == null || ref1Point.isEmpty()) {
                return
            }

            val ref1PointSmallPartFieldPoint = ref1Point[0]
            val screenPointRef1 = FieldTileProvider.projectPoint(ref1PointSmallPartFieldPoint.latitude, ref1PointSmallPartFieldPoint.longitude, x, y, matrixScaling)

            if (enlargedBoundingBox.contains(ref1PointSmallPartFieldPoint.latitude, ref1PointSmallPartFieldPoint.longitude)) {
                renderRef1Marker(screenPointRef1)
            }

            // The line is added even when the point lies outside the enlarged box.
            renderRef1Line(centerLatLng, screenPointRef1)
        } catch (t: Throwable) {
            Log.e(Ref1Renderer::class.java.name, "Error while rendering ref1", t)
        }
    }

    private fun renderRef1Line(centerLatLng: LatLng, screenPointRef1: Point) {
        // A center whose latitude or longitude is exactly 0.0 is treated as unset, and no line is
        // drawn.
        if (isDrawRef1Line && centerLatLng.latitude != 0.0 && centerLatLng.longitude != 0.0) {
            val path = paintBox.ref1.getPath(DrawColor.FP_YELLOW, zoom)
            val centerScreenPoint = FieldTileProvider.projectPoint(centerLatLng.latitude, centerLatLng.longitude, x, y, matrixScaling)

            path.moveTo(screenPointRef1.x.toFloat(), screenPointRef1.y.toFloat())
            path.lineTo(centerScreenPoint.x.toFloat(), centerScreenPoint.y.toFloat())
        }
    }

    private fun renderRef1Marker(screenPointRef1: Point) {
        if (iconHeight <= 0) return

        val matrix = Matrix()
        // Shifts the icon so its bottom center sits on the point; a 23x36 icon at (100,200) gets
        // its top-left corner at (88.5,164).
        matrix.postTranslate(screenPointRef1.x.toFloat() - iconWidth / 2.0f, screenPointRef1.y.toFloat() - iconHeight.toFloat())

        paintBox.ref1.addIcon(IconDefinition(R.drawable.google_map_marker_green, iconWidth, iconHeight, matrix, paint))
    }

    private fun getIconZoomFactor(): Double {
        return when (zoom) {
            in 0..12 -> -1.0
            13 -> 0.4
            14 -> 0.5
            15 -> 0.75
            16 -> 0.9
            else -> 1.0
        }
    }


}
