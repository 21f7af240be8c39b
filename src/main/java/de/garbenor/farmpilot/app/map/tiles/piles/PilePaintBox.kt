/*
 * Builds the stroke Paint and empty Path used for pile outlines, with a stroke width that steps up
 * with map zoom and a fixed, nearly opaque alpha.
 */
package de.garbenor.farmpilot.app.map.tiles.piles

import android.graphics.Paint
import android.graphics.Path

import de.garbenor.farmpilot.app.map.tiles.DrawColor
import de.garbenor.farmpilot.app.map.tiles.PaintBox

class PilePaintBox : PaintBox() {

    override fun createNewPaint(drawColor: DrawColor, zoom: Int): Paint {
        val paint = Paint()
        paint.strokeWidth = getLineWidth(zoom)
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.setShadowLayer(0f, 0f, 0f, 0)
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.color = drawColor.color
        // Alpha is set after the color because assigning a color also replaces the alpha channel.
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
     * The first matching branch wins: zoom 14 gives 8f, zoom 15 gives 12f, zoom 16 and up give
     * 16f, and anything lower gives 1f.
     */
    fun getLineWidth(zoom: Int): Float {
        val lineWidth: Float
        lineWidth = when {
            zoom > 15 -> 16f
            zoom > 14 -> 12f
            zoom > 13 -> 8f
            else -> 1f
        }
        return lineWidth
    }

}
