/*
 * Records the access and exit way lines of tasks for one map tile, plus direction arrow icons
 * along them. A renderer is built per tile with its zoom, tile x/y and scaling. The public render
 * overloads choose which point lists to draw from the lane preference and the task state. The
 * private render then sets the color and hands each list to a fresh DrawingHelper. The helper
 * walks the points in order, adds segments to the paint box path and queues arrow icons through
 * paintBox.ways.addIcon, keeping the way id, last heading and per-way flags as state across the
 * walk.
 */
package de.garbenor.farmpilot.app.map.tiles.ways

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.Log
import android.util.SparseArray

import com.google.maps.android.geometry.Point

import de.garbenor.farmpilot.app.MyApplicationContext
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.enums.CustomerIdentification
import de.garbenor.farmpilot.app.enums.PointTag
import de.garbenor.farmpilot.app.enums.PointType
import de.garbenor.farmpilot.app.enums.TaskStatus
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task
import de.garbenor.farmpilot.app.map.tiles.DrawColor
import de.garbenor.farmpilot.app.map.tiles.FieldRenderMode
import de.garbenor.farmpilot.app.map.tiles.FieldRenderer
import de.garbenor.farmpilot.app.map.tiles.FieldTileProvider
import de.garbenor.farmpilot.app.map.tiles.IconDefinition
import de.garbenor.farmpilot.app.map.tiles.TilePaintBox
import de.garbenor.farmpilot.app.search.LatLngBoundingBox
import de.garbenor.farmpilot.app.settings.SharedPreferencesHandler
import de.garbenor.farmpilot.app.tasks.SmallPartFieldPoint
import de.garbenor.farmpilot.app.tasks.TaskHandler
import de.garbenor.farmpilot.app.utils.AndroidUtils

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class WayRenderer(val renderMode: FieldRenderMode,
                  val paintBox: TilePaintBox, val context: Context, val zoom: Int,
                  val matrixScaling: Double, val x: Int, val y: Int,
                  val canvas: Canvas, val boundingBox: LatLngBoundingBox) {

    /**
     * This is read once at construction, and render(task, ...) compares its idRef with each task
     * to set isListedTask.
     */
    private val selectedTask : Task? = TaskHandler.getInstance().getLastSelectedTask();
    private val waysToShow = MyApplicationContext.getSharedPreferencesHandler().getMapLanesToShow()
    /**
     * One paint is used for every arrow of this renderer. Its color and alpha are set again at the
     * start of each point list in the private render.
     */
    private val arrowPaint = Paint();
    /**
     * Turn arrows at every segment start appear from zoom 13 on, and sub arrows along long
     * segments from zoom 14 on.
     */
    private val isDrawTurnArrows = zoom > 12
    private val isDrawSubArrows = zoom > 13
    /**
     * When this is true, the inverse point order flag is ignored and headings always follow the
     * stored order.
     */
    private val isSzTaskSet: Boolean = CustomerIdentification.isAnySZTaskset()
    /**
     * The arrow is twice the way line width, so zoom 14 gives 15 * 2 = 30 px.
     */
    private val arrowWidthPx = (paintBox.ways.getLineWidth(zoom) * 2).toInt()
    private val arrowHeightPx: Int
    val screenBoundingBox: LatLngBoundingBox


    init {
        arrowPaint.setShadowLayer(0f, 0f, 0f, 0)
        arrowPaint.flags = Paint.ANTI_ALIAS_FLAG
        if (paintBox.ways.adjustAlpha) {
            arrowPaint.alpha = paintBox.ways.getLineAlpha(zoom)
        }
        // The height is the 92 dp pixel size divided by the factor that maps the 46 dp icon width
        // onto arrowWidthPx. This keeps the icon's 1:2 width-to-height proportion at the drawn
        // width.
        val arrowVerticalWidthFactor = 2f
        val arrowScaleFactor = AndroidUtils.convertDpToPixel(46f, MyApplicationContext.getInstance() as Context) / arrowWidthPx.toFloat();
        arrowHeightPx = (AndroidUtils.convertDpToPixel(46 * arrowVerticalWidthFactor, MyApplicationContext.getInstance() as Context) / arrowScaleFactor).toInt()

        //Project the corners of the bounding box into screen coordinates
        val topLeftPoint = FieldTileProvider.projectPoint(boundingBox.minLat, boundingBox.minLng, x, y, matrixScaling)
        // screenBoundingBox holds projected tile coordinates despite its LatLng type, and
        // drawArrow tests icon centers against it.
        val bottomRightPoint = FieldTileProvider.projectPoint(boundingBox.maxLat, boundingBox.maxLng, x, y, matrixScaling)
        screenBoundingBox = LatLngBoundingBox(topLeftPoint, bottomRightPoint)
    }

    companion object {
        /**
         * This is the desired pixel spacing of sub arrows. drawSubArrows splits a segment into
         * whole steps of at least this length.
         */
        private const val targetDistanceBetweenArrows = 200
    }

    fun render(task: Task, pointsByType : SparseArray<List<SmallPartFieldPoint>>) {
        val isConstrictedTaskList = MyApplicationContext.getSharedPreferencesHandler().isConstrictedTaskList()
        // The lanes of a finished task that is neither claimed nor worked by the master are drawn
        // dashed, but only when the constricted task list preference is on.
        val isLastStartedTask =
                isConstrictedTaskList
                && task.status == TaskStatus.FINISHED.getValue().toInt() &&
                !task.isClaimed && !task.isWorkedByMaster
        // With no selected task the right side is null, so a task matches only if its own idRef is
        // null.
        val isListedTask = task.idRef == selectedTask?.idRef
        // ACCESS_AND_EXIT_FOR_STARTED_AND_CLAIMED draws both lanes for claimed or active tasks.
        // WITHOUT_EXIT_LANES_FOR_CLAIMED draws both for the selected task and only access for
        // other claimed tasks. ALL always draws both. ONLY_FOR_SELECTED_TASK draws the selected
        // task only. Any other value draws nothing.
        when (waysToShow) {
            SharedPreferencesHandler.MapLanesToShow.ACCESS_AND_EXIT_FOR_STARTED_AND_CLAIMED -> if (task.isClaimed
                    || task.isActive) {
                render(pointsByType.get(PointType.ACCESS.value), isLastStartedTask)
                render(pointsByType.get(PointType.EXIT.value), isLastStartedTask)
            }
            SharedPreferencesHandler.MapLanesToShow.WITHOUT_EXIT_LANES_FOR_CLAIMED -> if (isListedTask) {
                render(pointsByType.get(PointType.ACCESS.value), isLastStartedTask)
                render(pointsByType.get(PointType.EXIT.value), isLastStartedTask)
            } else if (task.isClaimed) {
                render(pointsByType.get(PointType.ACCESS.value), isLastStartedTask)
            }
            SharedPreferencesHandler.MapLanesToShow.ALL -> {
                render(pointsByType.get(PointType.ACCESS.value), isLastStartedTask)
                render(pointsByType.get(PointType.EXIT.value), isLastStartedTask)
            }
            SharedPreferencesHandler.MapLanesToShow.ONLY_FOR_SELECTED_TASK -> if (isListedTask) {
                render(pointsByType.get(PointType.ACCESS.value), isLastStartedTask)
                render(pointsByType.get(PointType.EXIT.value), isLastStartedTask)
            }
            else -> {}
        }
    }

    /**
     * This renders all Ways no matter of the state or selection of one Task.
     */
    fun render(pointsByType : SparseArray<List<SmallPartFieldPoint>>) {
        // This overload draws only in ALL mode, and never dashed.
        if (waysToShow == SharedPreferencesHandler.MapLanesToShow.ALL) {
            render(pointsByType.get(PointType.ACCESS.value))
            render(pointsByType.get(PointType.EXIT.value))
        }
    }

    /**
     * Draws both lanes undashed whatever waysToShow says.
     */
    fun renderIgnoringPreferences(task: Task, pointsByType: SparseArray<List<SmallPartFieldPoint>>) {
        render(pointsByType.get(PointType.ACCESS.value))
        render(pointsByType.get(PointType.EXIT.value))
    }

    /**
     * Edit-ways mode uses the surrounding-field colors and ignores drawDashed. Every type other
     * than ACCESS is colored as exit.
     */
    private fun getWayColor(pointType: Int, drawDashed: Boolean): DrawColor {
        val drawColor: DrawColor
        if (pointType == PointType.ACCESS.value) {
            drawColor = when (renderMode) {
                FieldRenderMode.TASKS_EDIT_WAYS -> DrawColor.FIELD_ACCESS_SURROUNDING_FIELD
                else -> if (drawDashed) DrawColor.FIELD_ACCESS_DASHED else DrawColor.FIELD_ACCESS
            }
        } else {
            drawColor = when (renderMode) {
                FieldRenderMode.TASKS_EDIT_WAYS -> DrawColor.FIELD_EXIT_SURROUNDING_FIELD
                else -> if (drawDashed) DrawColor.FIELD_EXIT_DASHED else DrawColor.FIELD_EXIT
            }
        }
        return drawColor
    }

    /**
     * Lists with fewer than two points are skipped. The first point's type sets the color for the
     * whole list. A failure is logged instead of rethrown, so the remaining lists of the tile
     * still render.
     */
    private fun render(wayPoints: List<SmallPartFieldPoint>?, drawDashed: Boolean  = false) {
        if (wayPoints == null || wayPoints.size <= 1) {
            return
        }
        try {
            val wayColor = getWayColor(wayPoints[0].pointType, drawDashed)
            arrowPaint.color = wayColor.color
            // Setting the color replaces the alpha, so the alpha has to be applied again after it.
            if (paintBox.ways.adjustAlpha) {
                arrowPaint.alpha = paintBox.ways.getLineAlpha(zoom)
            }
            // A new helper per list resets the way id, heading and flags.
            DrawingHelper().draw(wayPoints, drawDashed)
        } catch (e: Throwable) {
            Log.e(FieldRenderer::class.java.name, "Error while rendering ways", e)
        }
    }

    /**
     * Arrows whose center falls outside screenBoundingBox are dropped. The matrix rotates the icon
     * about its own center by lineDirection degrees, then moves that center onto the point. ACCESS
     * uses the green-named icon, and other types use the blue one.
     */
    private fun drawArrow(lineDirection: Float, nextScreenPoint: Point, pointType: Int) {
        if (!screenBoundingBox.contains(nextScreenPoint.x, nextScreenPoint.y)) {
            return
        }
        val iconId = if (pointType == PointType.ACCESS.value)
            R.drawable.icon_arrow_karte_green_small
        else
            R.drawable.icon_arrow_karte_blue_small
        val arrowRotationMatrix = Matrix().apply {
            postRotate(lineDirection, arrowWidthPx / 2f, arrowHeightPx / 2f)
            postTranslate(nextScreenPoint.x.toFloat() - arrowWidthPx / 2f, nextScreenPoint.y.toFloat() - arrowHeightPx / 2f)
        }
        paintBox.ways.addIcon(IconDefinition(iconId, arrowWidthPx, arrowHeightPx, arrowRotationMatrix, arrowPaint))
    }

    private fun endWayAndStartNew(startPoint: SmallPartFieldPoint, wayPath: Path) {
        val point = FieldTileProvider.projectPoint(startPoint.latitude, startPoint.longitude, x, y, matrixScaling)
        wayPath.moveTo(point.x.toFloat(), point.y.toFloat())
    }

    /**
     * Returns the initial great-circle bearing in degrees clockwise from north, in [-180, 180).
     * For example, from (0, 0) to (0, 1) the first atan2 argument is positive and the second is 0,
     * giving 90.
     */
    private fun computeHeading(from: SmallPartFieldPoint, to: SmallPartFieldPoint): Double {
        val fromLat = Math.toRadians(from.latitude)
        val fromLng = Math.toRadians(from.longitude)
        val toLat = Math.toRadians(to.latitude)
        val toLng = Math.toRadians(to.longitude)
        val dLng = toLng - fromLng
        val heading = atan2(
                sin(dLng) * cos(toLat),
                cos(fromLat) * sin(toLat) - sin(fromLat) * cos(toLat) * cos(dLng))
        return wrap(Math.toDegrees(heading), -180.0, 180.0)
    }

    private fun wrap(n: Double, min: Double, max: Double): Double {
        // A value already in [min, max) passes through unchanged. wrap(190, -180, 180) = mod(370,
        // 360) - 180 = 10 - 180 = -170.
        return if (n >= min && n < max) n else mod(n - min, max - min) + min
    }

    private fun mod(x: Double, m: Double): Double {
        // Adding m before the second % keeps the result non-negative for negative x: mod(-10, 360)
        // = (-10 + 360) % 360 = 350.
        return (x % m + m) % m
    }

    fun drawSubArrows(from: SmallPartFieldPoint, to: SmallPartFieldPoint, arrowDirection: Double) {
        if (!isDrawSubArrows) {
            return
        }

        // On a canvas whose y grows downward, sin(180 - h) gives the x step and cos(180 - h) the y
        // step. Heading 0 therefore moves up and heading 90 moves right.
        val rad = Math.toRadians(180 - arrowDirection)
        val startPoint = FieldTileProvider.projectPoint(from.latitude, from.longitude, x, y, matrixScaling)
        val endPoint = FieldTileProvider.projectPoint(to.latitude, to.longitude, x, y, matrixScaling)

        val lineDistance = sqrt((startPoint.x - endPoint.x).pow(2.0) + (startPoint.y - endPoint.y).pow(2.0))
        // A 500 px segment gives 2 steps of 250 px, so one sub arrow lands at 250. Under 200 px
        // the count is 0, the step becomes infinite or NaN, and the loop places nothing.
        val segmentCount = floor(lineDistance / targetDistanceBetweenArrows)
        val lineLengthSegmentRate = lineDistance / segmentCount

        //Place arrows at evenly spaced steps along the line
        var currentStepLength = lineLengthSegmentRate
        // The 10 px margin keeps sub arrows off the segment end, where the next segment's start
        // arrow is drawn.
        while (currentStepLength < lineDistance - 10) {
            val subArrow = Point(startPoint.x + (sin(rad) * currentStepLength), startPoint.y + (cos(rad) * currentStepLength))
            drawArrow(arrowDirection.toFloat(), subArrow, from.pointType)
            currentStepLength += lineLengthSegmentRate
        }
    }

    /**
     * State for one list walk. wayId starts at -1 so the first point opens a way. wayCount counts
     * the ways opened, and lineDirection keeps the last heading for end arrows.
     */
    inner class DrawingHelper {
        var lineDirection = 0f
        var wayId = -1L
        var wayCount = 0
        var isFirstLineOfWay = true
        var isInversePointOrder = false
        /**
         * The first pass compares wayPoints[0] with itself. Since wayId is -1, it opens the first
         * way with moveTo instead of a zero-length segment, unless that point's own wayId is -1.
         */
        fun draw(wayPoints: List<SmallPartFieldPoint>, drawDashed: Boolean = false) {
            if (wayPoints.size < 2) {
                return
            }
            var lineStart = wayPoints[0]
            val color = getWayColor(lineStart.pointType, drawDashed)
            val path = paintBox.ways.getPath(color, zoom)

            for (lineEnd in wayPoints) {
                if (wayId != lineEnd.wayId) {
                    endWayAndStartNew(lineStart, lineEnd, path)
                } else {
                    drawWaySegment(lineStart, lineEnd, path)
                }
                lineStart = lineEnd
            }
            // After the loop lineStart is the last point, so the last way gets its closing arrow
            // there, using the last segment's heading.
            drawLineEndArrow(lineStart)
        }

        private fun drawLineEndArrow(lineStart: SmallPartFieldPoint) {
            if (wayCount > 0) {
                val point = FieldTileProvider.projectPoint(lineStart.latitude, lineStart.longitude, x, y, matrixScaling)
                drawArrow(lineDirection, point, lineStart.pointType)
            }
        }

        private fun drawWaySegment(lineStart: SmallPartFieldPoint, lineEnd: SmallPartFieldPoint, wayPath: Path) {
            // A segment that cannot touch the tile's bounding box is not stroked. The path only
            // moves to its end, so the next visible segment still starts at the right place.
            val isLineOnScreenBorder = boundingBox.canIntersect(lineStart, lineEnd)
            val point = FieldTileProvider.projectPoint(lineEnd.latitude, lineEnd.longitude, x, y, matrixScaling)
            if (isLineOnScreenBorder) {
                wayPath.lineTo(point.x.toFloat(), point.y.toFloat())
                // Inverse-order ways take the heading from end to start, so their arrows point
                // against the stored point order.
                if (isInversePointOrder && !isSzTaskSet) {
                    lineDirection = computeHeading(lineEnd, lineStart).toFloat()
                    drawSubArrows(lineEnd, lineStart, lineDirection.toDouble())
                } else {
                    lineDirection = computeHeading(lineStart, lineEnd).toFloat()
                    drawSubArrows(lineStart, lineEnd, lineDirection.toDouble())
                }
                // Below zoom 13 only the first segment of each way gets an arrow at its start.
                if (isDrawTurnArrows || isFirstLineOfWay) {
                    val firstArrowPoint = FieldTileProvider.projectPoint(lineStart.latitude, lineStart.longitude, x, y, matrixScaling)
                    drawArrow(lineDirection, firstArrowPoint, lineStart.pointType)
                }
            } else {
                wayPath.moveTo(point.x.toFloat(), point.y.toFloat())
            }
            isFirstLineOfWay = false
        }

        /**
         * Runs when the way id changes. It starts a new subpath at the new point and closes the
         * previous way with an arrow at its last point, using the last heading; the first way has
         * no previous way to close. An access way starting at the point most near to the field, or
         * an exit way starting at the most distant point, is marked as running in inverse order.
         */
        private fun endWayAndStartNew(oldLineEnd: SmallPartFieldPoint, newLineStart: SmallPartFieldPoint, wayPath: Path) {
            wayId = newLineStart.wayId
            wayCount++
            val point1 = FieldTileProvider.projectPoint(newLineStart.latitude, newLineStart.longitude, x, y, matrixScaling)
            wayPath.moveTo(point1.x.toFloat(), point1.y.toFloat())
            //Draw last arrow of the previous way.
            if (wayCount > 1) {
                val point = FieldTileProvider.projectPoint(oldLineEnd.latitude, oldLineEnd.longitude, x, y, matrixScaling)
                drawArrow(lineDirection, point, oldLineEnd.pointType)
            }
            isFirstLineOfWay = true
            //If the current line contains an inverted point-order
            isInversePointOrder = newLineStart.tag == PointTag.MOST_NEAR_TO_FIELD.value && newLineStart.pointType == PointType.ACCESS.value ||
                    newLineStart.tag == PointTag.MOST_DISTANT_TO_FIELD.value && newLineStart.pointType == PointType.EXIT.value
        }
    }

}
