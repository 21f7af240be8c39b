/*
 * Supplies way line paints to the PaintBox base, keyed by draw color and zoom: round-capped,
 * anti-aliased strokes whose width grows with zoom, a fixed alpha when adjustAlpha is set, and a
 * 20-on, 20-off dash for the two dashed colors. Paths start empty.
 */
package de.garbenor.farmpilot.app.map.tiles.ways

import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path

import de.garbenor.farmpilot.app.map.tiles.DrawColor
import de.garbenor.farmpilot.app.map.tiles.PaintBox

class WayPaintBox : PaintBox() {
    /**
     * When false, the paint keeps the alpha that comes with the draw color, and WayRenderer leaves
     * its arrow paint alpha alone too.
     */
    public var adjustAlpha: Boolean = true


    override fun createNewPaint(drawColor: DrawColor, zoom: Int): Paint {
        return Paint().apply {
            this.strokeWidth = getLineWidth(zoom)
            this.style = Paint.Style.STROKE
            this.strokeCap = Paint.Cap.ROUND
            this.strokeJoin = Paint.Join.ROUND
            this.setShadowLayer(0f, 0f, 0f, 0)
            this.flags = Paint.ANTI_ALIAS_FLAG
            this.color = drawColor.color
            if (drawColor === DrawColor.FIELD_ACCESS_DASHED || drawColor === DrawColor.FIELD_EXIT_DASHED) {
                this.pathEffect = DashPathEffect(floatArrayOf(20f, 20f), 0f)
            }
            if (adjustAlpha) {
                this.alpha = getLineAlpha(zoom)
            }

        }
    }

    override fun createNewPath(drawColor: DrawColor, zoom: Int): Path {
        return Path()
    }

    fun getLineAlpha(zoom: Int): Int {
        return 250
    }

    /**
     * The first matching threshold from the top wins: zoom 16 and up gives 20, zooms 14 and 15
     * give 15, 13 gives 10, 12 gives 6, 11 gives 4, and lower zooms give 1.
     */
    fun getLineWidth(zoom: Int): Float {
        if (zoom > 15) {
            return 20f
        }
        if (zoom > 14) {
            return 15f
        }
        if (zoom > 13) {
            return 15f
        }
        if (zoom > 12) {
            return 10f
        }
        if (zoom > 11) {
            return 6f
        }
        if (zoom > 10) {
            return 4f
        }
        return 1f
    }
}
