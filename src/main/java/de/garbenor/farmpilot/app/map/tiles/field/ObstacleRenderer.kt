/*
 * Places pylon icons for obstacle points on one map tile. Only OBSTACLE points inside an enlarged
 * tile bounding box are used; each is projected to tile pixels and registered as an IconDefinition
 * on the paint box's outline layer instead of being drawn here. Nothing is rendered at zoom 12 or
 * below, and icons are doubled in size above zoom 14.
 */
package de.garbenor.farmpilot.app.map.tiles.field

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.Log
import android.util.SparseArray

import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.enums.PointType
import de.garbenor.farmpilot.app.map.tiles.FieldTileProvider
import de.garbenor.farmpilot.app.map.tiles.IconDefinition
import de.garbenor.farmpilot.app.map.tiles.TilePaintBox
import de.garbenor.farmpilot.app.tasks.SmallPartFieldPoint

class ObstacleRenderer(
		val paintBox: TilePaintBox,
		val context: Context,
		val zoom: Int,
		val matrixScaling: Double,
		val x: Int,
		val y: Int,
		val canvas: Canvas) {

	private val ICON_WIDTH = 24
	private val ICON_HEIGHT = 24
	private val paint = Paint()
	/**
	 * True for zoom 12 and below, where render returns at once.
	 */
	private val isZoomToFarForRendering = zoom <= 12

	init {
		paint.setShadowLayer(0.0f, 0.0f, 0.0f, 0)
		paint.flags = Paint.ANTI_ALIAS_FLAG
	}

	/**
	 * Computed once per renderer. Because the box is enlarged, points slightly outside the tile
	 * are still placed and can show part of an icon at the edge.
	 */
	private val enlargedBoundingBox = FieldTileProvider.getBoundingBox(x.toDouble(), y.toDouble(), zoom, 0.1)

	fun render(pointsByType: SparseArray<List<SmallPartFieldPoint>>) {
		if (isZoomToFarForRendering) {
			return
		}
		try {
			val obstaclePoints = pointsByType.get(PointType.OBSTACLE.value)
			if (obstaclePoints == null || obstaclePoints.isEmpty()) {
				return
			}

			for (point: SmallPartFieldPoint in obstaclePoints) {
				if (enlargedBoundingBox.contains(point.latitude, point.longitude)) {
					val projectedPoint = FieldTileProvider.projectPoint(point.latitude, point.longitude, x, y, matrixScaling)
					val matrix = Matrix()

					// Zoom 15 or more gives 48x48 icons, while zoom 13 or 14 gives 24x24.
					val scaling = if (zoom > 14) {
						2.0
					} else {
						1.0
					}
					val scaledWidth = (ICON_WIDTH * scaling).toInt()
					val scaledHeight = (ICON_HEIGHT * scaling).toInt()
					// These values are the icon's top-left corner, found by shifting half its
					// size. For example, a point at (100,100) with a 48px icon is translated to
					// (76,76) so the icon is centered on the point.
					val centerX = projectedPoint.x.toFloat() - scaledWidth / 2.0f
					val centerY = projectedPoint.y.toFloat() - scaledHeight / 2.0f

					matrix.postTranslate(centerX, centerY)
					// A new Matrix is made for each point because each IconDefinition keeps its
					// own, while the same Paint is shared by all icons.
					paintBox.fieldOutline.addIcon(IconDefinition(R.drawable.pylon, scaledWidth, scaledHeight, matrix, paint))
				}
			}
		} catch (t: Throwable) {
			Log.e(ObstacleRenderer::class.java.name, "EXCEPTION while rendering obstacles: ", t)
		}
	}

}
