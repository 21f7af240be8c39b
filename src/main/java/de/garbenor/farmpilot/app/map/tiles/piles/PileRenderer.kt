/*
 * Turns pile points into segments on the Path that paintBox.piles hands out, projecting each
 * latitude and longitude into this tile's pixel space. renderPiles handles planned piles first and
 * real ones second. Consecutive points that share a pileId form one polyline. A pile with only one
 * point becomes a small triangle, sized from the field outline's area and the number of piles.
 * Nothing is drawn on canvas here; the renderer only appends to the path.
 */
package de.garbenor.farmpilot.app.map.tiles.piles

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.Log
import android.util.SparseArray

import de.garbenor.farmpilot.app.enums.PointType
import de.garbenor.farmpilot.app.map.tiles.DrawColor
import de.garbenor.farmpilot.app.map.tiles.FieldTileProvider
import de.garbenor.farmpilot.app.map.tiles.TilePaintBox
import de.garbenor.farmpilot.app.tasks.SmallPartFieldPoint

import kotlin.math.sqrt

class PileRenderer(val paintBox: TilePaintBox, val context: Context, val zoom: Int, val matrixScaling: Double, val x: Int, val y: Int, val canvas: Canvas) {

    /**
     * True when zoom is 12 or lower, in which case renderPiles returns without adding anything.
     */
    private val minimumZoomToRender = zoom <= 12

    fun renderPiles(pointsByType: SparseArray<List<SmallPartFieldPoint>>) {
        if(minimumZoomToRender) {
            return
        }

        val fieldPoints = pointsByType[PointType.FIELD.value]

        renderPiles(pointsByType[PointType.PILE_POSITION_PLANNED.value], fieldPoints)
        renderPiles(pointsByType[PointType.PILE_POSITION_REAL.value], fieldPoints)
    }

    private fun getPileColor(pointType: Int): DrawColor {
        return if(pointType == PointType.PILE_POSITION_PLANNED.value) {
            DrawColor.PILE_PLANNED
        } else {
            DrawColor.PILE_EXISTING
        }
    }

    /**
     * Counts runs of equal consecutive pileId values, so points must be grouped by pile; the ids
     * 5,5,7,5 count as 3.
     */
    private fun getPileCount(pilePoints: List<SmallPartFieldPoint>?): Int {
        if(pilePoints == null) {
            return 0
        }

        var pileCount = 0
        var currentPileId = -1L

        for(pilePoint in pilePoints) {
            if(currentPileId != pilePoint.pileId) {
                currentPileId = pilePoint.pileId
                pileCount++
            }
        }

        return pileCount
    }

    private fun renderPiles(pilePoints: List<SmallPartFieldPoint>?, fieldOutlinePoints: List<SmallPartFieldPoint>?) {
        if (pilePoints == null || pilePoints.isEmpty()) return

        try {
            val pileCount = getPileCount(pilePoints)

            var previousPilePoint: SmallPartFieldPoint = pilePoints[0]

            // The whole list takes its color, and therefore its path, from the first point's type.
            val pileColor = getPileColor(previousPilePoint.pointType)
            val path = paintBox.piles.getPath(pileColor, zoom)

            var currentPileId = -1L
            var numberOfPointsInPile = 0

            var polygonArea = -1.0

            for(pilePoint in pilePoints) {
                if(currentPileId != pilePoint.pileId) {
                    currentPileId = pilePoint.pileId

                    // A new pileId closes the previous pile, and a pile with a single point gets a
                    // triangle. For ids A,B,B, A starts a subpath, the first B triggers A's
                    // triangle and starts a new subpath, and the second B adds a line.
                    if(numberOfPointsInPile == 1) {
                        // The area is computed lazily, at most once, because computePolygonArea
                        // never returns less than 1.0.
                        if(polygonArea <= 0.0) {
                            polygonArea = computePolygonArea(fieldOutlinePoints)
                        }
                        drawOnePointPile(previousPilePoint, path, pileCount, polygonArea)
                    }

                    numberOfPointsInPile = 0

                    startNewPile(pilePoint.latitude, pilePoint.longitude, path)
                } else {
                    addPileLine(pilePoint.latitude, pilePoint.longitude, path)
                }

                numberOfPointsInPile++
                previousPilePoint = pilePoint
            }

            // The last pile has no following id to close it, so its single-point case is handled
            // after the loop.
            if(numberOfPointsInPile == 1) {
                if(polygonArea <= 0.0) {
                    polygonArea = computePolygonArea(fieldOutlinePoints)
                }
                drawOnePointPile(previousPilePoint, path, pileCount, polygonArea)
            }
        } catch (t: Throwable) {
            Log.e(PileRenderer::class.java.name, "Error while rendering piles", t)
        }
    }

    /**
     * Projects the point with this tile's x, y and matrixScaling and extends the current subpath;
     * startNewPile does the same but begins a new subpath.
     */
    private fun addPileLine(latitude: Double, longitude: Double, path: Path) {
        val screenPointPile = FieldTileProvider.projectPoint(latitude, longitude, x, y, matrixScaling)
        path.lineTo(screenPointPile.x.toFloat(), screenPointPile.y.toFloat())
    }

    private fun startNewPile(latitude: Double, longitude: Double, path: Path) {
        val screenPointPile = FieldTileProvider.projectPoint(latitude, longitude, x, y, matrixScaling)
        path.moveTo(screenPointPile.x.toFloat(), screenPointPile.y.toFloat())
    }

    // Shoelace-style area of the field outline, at least 1.0
    private fun computePolygonArea(fieldOutlinePoints: List<SmallPartFieldPoint>?): Double {
        if(fieldOutlinePoints == null) {
            return 1.0
        }

        var polygonArea = 0.0
        // Starting at the last index closes the polygon, because the first edge runs from the last
        // point to the first.
        var previousId = fieldOutlinePoints.size - 1
        for(i in fieldOutlinePoints.indices) {
            val nextPoint = fieldOutlinePoints[i]
            val currentPoint = fieldOutlinePoints[previousId]

            polygonArea += (currentPoint.latitude + nextPoint.latitude) * (currentPoint.longitude - nextPoint.longitude)
            previousId = i
        }

        polygonArea /= 2.0
        // Units are squared degrees; any sum below 1.0, including a negative one from the opposite
        // winding order or from a null or empty outline, becomes 1.0.
        if(polygonArea < 1.0) {
            polygonArea = 1.0
        }

        return polygonArea
    }

    // Draws a small triangle around a pile that consists of a single point
    private fun drawOnePointPile(pilePoint: SmallPartFieldPoint, path: Path, pileCount: Int, above: Double) {
        val drawDistance = zoom

        // Half-size of the triangle in degrees: an area of 4.0 with one pile gives sqrt(4) *
        // 0.0003 = 0.0006, and above zoom 18 this halves to 0.0003.
        var d = sqrt((above / pileCount.toDouble())) * 0.0003
        if(drawDistance > 18) {
            d /= 2.0
        }

        // The vertices are (lat-0.8d, lon+1.2d), (lat-0.8d, lon-1.2d) and (lat+0.8d, lon), with a
        // final line back to the first vertex; with d = 0.0006 the base spans 0.00144 degrees.
        startNewPile(pilePoint.latitude - 0.8 * d, pilePoint.longitude + 1.2 * d, path)
        addPileLine(pilePoint.latitude - 0.8 * d, pilePoint.longitude - 1.2 * d, path)
        addPileLine(pilePoint.latitude + 0.8 * d, pilePoint.longitude, path)
        addPileLine(pilePoint.latitude - 0.8 * d, pilePoint.longitude + 1.2 * d, path)
    }


}
