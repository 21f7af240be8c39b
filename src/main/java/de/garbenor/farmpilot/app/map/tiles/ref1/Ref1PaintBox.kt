/*
 * Supplies the round-capped, anti-aliased stroke Paint and an empty Path for the reference-point
 * line, widening the stroke as zoom increases.
 */
package de.garbenor.farmpilot.app.map.tiles.ref1

import android.graphics.Paint
import android.graphics.Path

import de.garbenor.farmpilot.app.map.tiles.DrawColor
import de.garbenor.farmpilot.app.map.tiles.PaintBox

class Ref1PaintBox : PaintBox() {

    override fun createNewPaint(drawColor: DrawColor, zoom: Int): Paint {
        val paint = Paint()
        paint.strokeWidth = getLineWidth(zoom)
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.setShadowLayer(0f, 0f, 0f, 0)
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.color = drawColor.color
        // This must follow the color assignment, because setting the color would otherwise
        // overwrite this alpha with the color's own.
        paint.alpha = getLineAlpha(zoom)
        return paint
    }


    override fun createNewPath(drawColor: DrawColor, zoom: Int): Path {
        return Path()
    }

    fun getLineAlpha(zoom: Int): Int {
        return 250
    }

    /**
     * The first matching branch wins: zoom 12 gives 6f, zoom 13 to 15 give 10f, zoom 16 and up
     * give 12f, and zoom 10 or below gives 1f.
     */
    fun getLineWidth(zoom: Int): Float {
        val lineWidth: Float
        lineWidth = when {
            zoom > 15 -> 12f
            zoom > 12 -> 10f
            zoom > 11 -> 6f
            zoom > 10 -> 4f
            else -> 1f
        }
        return lineWidth
    }


}
