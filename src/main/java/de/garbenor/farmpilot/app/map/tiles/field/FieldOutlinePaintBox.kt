/*
 * Supplies stroke-only paints for field borders, with rounded caps and joins, alpha fixed at 120
 * and a width that steps up with zoom. The base class caches one path and paint per color value.
 */
package de.garbenor.farmpilot.app.map.tiles.field

import android.graphics.Paint
import android.graphics.Path

import de.garbenor.farmpilot.app.map.tiles.DrawColor
import de.garbenor.farmpilot.app.map.tiles.PaintBox

/**
 * paint-box to draw only the border of fields in colors
 */
class FieldOutlinePaintBox: PaintBox() {

    /**
     * Runs only once per color value, so width and alpha follow the zoom of the first request.
     */
    override fun createNewPaint(drawColor: DrawColor, zoom: Int): Paint {
        val paint = Paint()

        paint.strokeWidth = getLineWidth(zoom)
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.setShadowLayer(0f, 0f, 0f, 0)
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.color = drawColor.color
        paint.alpha = getLineAlpha(zoom)

        return paint
    }

    override fun createNewPath(drawColor: DrawColor, zoom: Int): Path {
        return Path()
    }

    private fun getLineAlpha(zoom: Int): Int {
        return 120
    }

    private fun getLineWidth(zoom: Int): Float {
        // Branches run top-down, so zoom 12 gives 3.0; zoom 5 or lower gives 0.0, which Android
        // draws as a hairline.
        return when {
            zoom > 15 -> 5.0f
            zoom > 11 -> 3.0f
            zoom > 9  -> 1.0f
            zoom > 5  -> 1.0f
            else      -> 0.0f
        }
    }

    fun getCircleRadius(zoom: Int): Float {
        // Zoom 9 gives 4.0 and zoom 8 gives 2.0.
        return when {
            zoom > 9 -> 8.0f
            zoom > 8 -> 4.0f
            zoom > 7 -> 2.0f
            else -> 1.0f
        }
    }

}
