/*
 * Builds the field shapes for one map tile. It projects latitude/longitude points into pixel
 * coordinates for tile x/y and appends them to colored paths fetched from the TilePaintBox.
 * Field-center circles are drawn straight onto the canvas instead. Fill and stroke colors come
 * from the render mode and the task's status and flags. partfieldToExistingRenderData remembers
 * which task last drew each partfield, so a later call for the same partfield with lower priority
 * is skipped. Each public render method logs and swallows any Throwable, so one bad field does not
 * stop the rest of the tile.
 */
package de.garbenor.farmpilot.app.map.tiles.field

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import android.util.SparseArray

import com.google.android.m4b.maps.model.LatLng

import de.garbenor.farmpilot.app.enums.PointType
import de.garbenor.farmpilot.app.enums.SZProcessType
import de.garbenor.farmpilot.app.enums.TaskStatus
import de.garbenor.farmpilot.app.greendao.extended.ExtendedTaskDao
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task
import de.garbenor.farmpilot.app.map.tiles.DrawColor
import de.garbenor.farmpilot.app.map.tiles.FieldRenderMode
import de.garbenor.farmpilot.app.map.tiles.FieldRenderer
import de.garbenor.farmpilot.app.map.tiles.FieldTileProvider
import de.garbenor.farmpilot.app.map.tiles.TilePaintBox
import de.garbenor.farmpilot.app.tasks.SmallPartFieldPoint
import de.garbenor.farmpilot.app.tasks.TaskHandler
import de.garbenor.farmpilot.app.tasks.adhoc.AdHocField
import de.garbenor.farmpilot.app.tasks.adhoc.Point
import de.garbenor.farmpilot.app.utils.toLatLngList

class FieldPolygonRenderer(
		val renderMode: FieldRenderMode,
		val paintBox: TilePaintBox,
		val context: Context,
		val zoom: Int,
		val matrixScaling: Double,
		val x: Int,
		val y: Int,
		val canvas: Canvas,
		val taskCountHint: Int) {

	/**
	 * Keyed by partfieldIdRef and presized with taskCountHint. It holds the priority and the path
	 * objects of the polygon last drawn for that partfield.
	 */
	val partfieldToExistingRenderData = HashMap<String, RenderData>(taskCountHint)
	/**
	 * Read once when the renderer is built, so later selection changes do not affect this
	 * renderer.
	 */
	val selectedTask: Task? = TaskHandler.getInstance().lastSelectedTask

	fun render(task: Task, pointsByType: SparseArray<List<SmallPartFieldPoint>>) {
		try {
			renderFieldPolygon(task, pointsByType)
		} catch (t: Throwable) {
			Log.e(FieldRenderer::class.java.name, "Error while rendering field polygon", t)
		}
	}

	fun render(adHocField: AdHocField) {
		try {
			val fieldOutlinePath = paintBox.fieldOutline.getPath(DrawColor.FP_RED, zoom)
			adHocField.points?.let {
				fieldOutlinePath.addSmallPointLine(it.toLatLngList())
				// Adding the first point again after the line closes the ring back to its start;
				// the same is done for every ring below.
				fieldOutlinePath.addSmallPoint(it[0].toLatLng())

				// Checked ad-hoc fields get a red fill and unchecked ones a blue fill, while the
				// outline stays red either way.
				val baseColor = if (adHocField.checked) DrawColor.FP_RED else DrawColor.FP_BLUE

				val fillPath = paintBox.fieldFill.getPath(baseColor, zoom)
				fillPath.addSmallPointLine(it.toLatLngList())
				fillPath.addSmallPoint(it[0].toLatLng())
			}
		} catch (t: Throwable) {
			Log.e(FieldRenderer::class.java.name, "Error while rendering field polygon", t)
		}
	}


	/**
	 * The last selected task returns 1. Any other task returns its negated sequence number, so
	 * sequence 3 gives -3 and outranks sequence 5's -5.
	 */
	private fun getPriority(task: Task): Int {
		if (selectedTask != null && task.idRef == selectedTask.idRef) {
			return 1
		}
		// Niedrigere Sequenznummer -> Höherer Auftrag -> Wird später gezeichnet und liegt somit oben
		return -task.sequenceNumber
	}

	private fun renderFieldPolygon(task: Task, pointsByType: SparseArray<List<SmallPartFieldPoint>>)  {
		val priority = getPriority(task)
		val strokeColor = getFieldStrokeColor(task)
		val baseColor = getFieldBaseColor(task)
		val partfieldIdRef = task.partfieldIdRef
		renderFieldPolygon(partfieldIdRef, pointsByType, priority, strokeColor, baseColor)
	}

	private fun renderFieldPolygon(
			partfieldIdRef: String,
			pointsByType: SparseArray<List<SmallPartFieldPoint>>,
			priority: Int,
			strokeColor: DrawColor,
			fillColor: DrawColor) {
		// With fewer than two field points nothing is drawn and nothing is recorded for the
		// partfield, so a later task can still claim it.
		val fieldPoints = pointsByType.get(PointType.FIELD.value)
		if (fieldPoints == null || fieldPoints.size <= 1) {
			return
		}

		val existingPolygonForPartfield = partfieldToExistingRenderData[partfieldIdRef]
		if (existingPolygonForPartfield != null) {
			// The comparison is strict. An existing -5 meeting a new -3 is replaced, an existing
			// -3 meeting a new -5 is skipped, and equal priorities draw again.
			if (existingPolygonForPartfield.priority > priority) {
				return
			}

			// Hole new path for field with higher priority
			if (renderMode != FieldRenderMode.TASKS_EDIT_WAYS && renderMode != FieldRenderMode.TASKS_EDIT_PILES) {
				existingPolygonForPartfield.fillPath.reset()
				existingPolygonForPartfield.outlinePath.reset()
			}
		}
		val fieldOutlinePath = paintBox.fieldOutline.getPath(strokeColor, zoom)
		fieldOutlinePath.addSmallPointLine(fieldPoints.toLatLngList())
		fieldOutlinePath.addSmallPoint(fieldPoints[0].toLatLng())

		val fillPath = paintBox.fieldFill.getPath(fillColor, zoom)
		fillPath.addSmallPointLine(fieldPoints.toLatLngList())
		fillPath.addSmallPoint(fieldPoints[0].toLatLng())

		// Recorded before the hole is added, but it holds the same path objects, so the hole
		// segments end up in the stored paths too.
		val renderData = RenderData(priority, fieldOutlinePath, fillPath)
		partfieldToExistingRenderData[partfieldIdRef] = renderData

		// The hole ring starts with moveTo, so it becomes a separate subpath inside the same
		// outline and fill paths.
		val holePoints = pointsByType.get(PointType.HOLE.value)
		if (holePoints != null && holePoints.size > 1) {
			fieldOutlinePath.addSmallPointLine(holePoints.toLatLngList())
			fieldOutlinePath.addSmallPoint(holePoints[0].toLatLng())

			fillPath.addSmallPointLine(holePoints.toLatLngList())
			fillPath.addSmallPoint(holePoints[0].toLatLng())
		}
	}

	fun renderCircleForField(task: Task) {
		renderCircleForField(task.partfield, getFieldBaseColor(task))
	}

	fun renderCircleForField(partfield: Partfield, fillColor: DrawColor = DrawColor.FP_BLUE) {
		try {
			val fillPaint = paintBox.fieldFill.getPaint(fillColor, zoom)
			val fieldPoint = FieldTileProvider.projectPoint(partfield.centerLatitude, partfield.centerLongitude, x, y, matrixScaling)
			// The radius comes from the outline set's getCircleRadius(zoom), while the paint comes
			// from the fill set in the given color.
			canvas.drawCircle(fieldPoint.x.toFloat(), fieldPoint.y.toFloat(), paintBox.fieldOutline.getCircleRadius(zoom).toFloat(), fillPaint)
		} catch (t: Throwable) {
			Log.e(FieldRenderer::class.java.name, "Error while rendering circles for fields", t)
		}
	}

	private fun getFieldStrokeColor(task: Task): DrawColor {
		// Edit modes always use a red stroke. Otherwise an INITIAL task is outlined red and any
		// other status reuses its fill color.
		when (renderMode) {
			FieldRenderMode.TASKS_EDIT_PILES, FieldRenderMode.TASKS_EDIT_WAYS -> return DrawColor.FP_RED
			else -> {
				val status = task.statusEnum
				if (status == TaskStatus.INITIAL) {
					return DrawColor.FP_RED
				} else {
					return getFieldBaseColor(task)
				}
			}
		}
	}

	/**
	 * The order of checks decides the color: RUNNING, then worked by master, then partner, then
	 * claimed, then the cover/uncover/harvest cases, then the status fallback. For example, a
	 * running task that is also claimed is orange, not brown.
	 */
	fun getFieldBaseColor(task: Task): DrawColor {
		when (renderMode) {
			FieldRenderMode.TASKS_EDIT_PILES, FieldRenderMode.TASKS_EDIT_WAYS -> {
				// In edit modes with no option every field is blue. With an option, only the
				// partfield whose id equals it is highlighted and the others get the surrounding
				// color.
				if (renderMode.option == null) {
					return DrawColor.FP_BLUE
				}
				return if (renderMode.option == task.partfieldIdRef) DrawColor.EDIT_FIELD_ACTIVE else DrawColor.EDIT_FIELD_SURROUNDING_FIELD
			}
			else -> {

				val status = task.statusEnum

				if (status == TaskStatus.RUNNING) {
					return DrawColor.FP_ORANGE
				}
				if (task.isWorkedByMasterOrDefaultValue) {
					return DrawColor.FP_GREEN
				}
				if (task.isWorkedByPartnerOrDefaultValue) {
					return DrawColor.FP_YELLOW

				}
				if (task.isClaimed) {
					return DrawColor.FP_BROWN

				}
				// Wenn es ein Terminschlag ist, hat er nun mehr eigene Farben bekommen abhängig vom Status
				if (task.szCoverOrUncoverProcess === SZProcessType.COVER
						&& status == TaskStatus.INITIAL)
				{
					return DrawColor.FP_BLUE
				}else if (task.szCoverOrUncoverProcess === SZProcessType.UNCOVER
						&& status == TaskStatus.INITIAL) {
					return DrawColor.FP_MAGENTA
				}else if (ExtendedTaskDao.isSzUnchangedVerbundschlag(task, task.partfield)
						&& task.szCoverOrUncoverProcess === SZProcessType.HARVEST) {
					return DrawColor.SZ_HARVESTING
				}

				// Any status not listed here, for example RUNNING in the cover case, ends up blue.
				return when (status) {
					TaskStatus.INITIAL -> DrawColor.FP_BLUE
					TaskStatus.PAUSED -> DrawColor.FP_PURPLE
					TaskStatus.FINISHED -> DrawColor.FP_GRAY
					TaskStatus.CANCELED -> DrawColor.FP_RED
					else -> DrawColor.FP_BLUE
				}
			}
		}
	}

	protected fun getColorByResId(colorResId: Int): Int {
		return context.resources.getColor(colorResId)
	}

	private fun addFieldAlpha(color: Int): Int {
		return adjustAlpha(color, 0.75f)
	}

	/**
	 * Only alpha is scaled and rounded, for example 200 * 0.75 gives 150, while the red, green and
	 * blue parts stay unchanged.
	 */
	private fun adjustAlpha(color: Int, factor: Float): Int {
		val alpha = Math.round(Color.alpha(color) * factor)
		val red = Color.red(color)
		val green = Color.green(color)
		val blue = Color.blue(color)
		return Color.argb(alpha, red, green, blue)
	}

	/**
	 * moveTo on the first point starts a new subpath. The forEach then also visits that first
	 * point with lineTo, giving a zero-length first segment. An empty list leaves the path
	 * unchanged.
	 */
	fun android.graphics.Path.addSmallPointLine(line: List<com.google.android.m4b.maps.model.LatLng>) {
		if (line.isEmpty()) {
			return
		}
		line[0].let {
			val point = FieldTileProvider.projectPoint(it.latitude, it.longitude, x, y, matrixScaling)
			val pointX = point.x.toFloat()
			val pointY = point.y.toFloat()
			moveTo(pointX, pointY)
		}
		line.forEach { addSmallPoint(it) }
	}

	/**
	 * Uses lineTo, so it continues from the current point. Callers use it right after
	 * addSmallPointLine to close a ring.
	 */
	fun android.graphics.Path.addSmallPoint(point: com.google.android.m4b.maps.model.LatLng) {
		val smallPoint = FieldTileProvider.projectPoint(point.latitude, point.longitude, x, y, matrixScaling)
		val pointX = smallPoint.x.toFloat()
		val pointY = smallPoint.y.toFloat()
		lineTo(pointX, pointY)
	}

	/**
	 * Works like addSmallPointLine, but passes each LatLng directly to the projectPoint overload.
	 */
	fun android.graphics.Path.addLine(line: List<com.google.android.m4b.maps.model.LatLng>) {
		if (line.isEmpty()) {
			return
		}
		FieldTileProvider.projectPoint(line[0], x, y, matrixScaling).let {
			moveTo(it.x.toFloat(), it.y.toFloat())
		}
		line.forEach { point ->
			FieldTileProvider.projectPoint(point, x, y, matrixScaling).let {
				lineTo(it.x.toFloat(), it.y.toFloat())
			}
		}
	}

	/**
	 * Builds a new list on every call, and renderFieldPolygon calls it once per path for each
	 * ring.
	 */
	private fun List<SmallPartFieldPoint>.toLatLngList(): List<LatLng> {
		return this.map { LatLng(it.latitude, it.longitude) }
	}

	private fun SmallPartFieldPoint.toLatLng(): LatLng {
		return LatLng(this.latitude, this.longitude)
	}

	private fun Point.toLatLng(): LatLng {
		return LatLng(this.latitude, this.longitude)
	}

	// This class holds the rendering data per partfield
	class RenderData(
			val priority: Int,
			val outlinePath: android.graphics.Path,
			val fillPath: android.graphics.Path)
}
