/*
 * Supplies translucent fill paints in the requested color, with alpha fixed at 20 whatever the
 * zoom, and an empty path per color.
 */
package de.garbenor.farmpilot.app.map.tiles

import android.graphics.Paint
import android.graphics.Path

class TileColorPaintBox: PaintBox() {

    override fun createNewPaint(drawColor: DrawColor, zoom: Int): Paint {
        val paint = Paint()

        paint.strokeWidth = 0.0f
        paint.style = Paint.Style.FILL
        paint.setShadowLayer(0f, 0f, 0f, 0)
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.color = drawColor.color
        paint.alpha = 20 // TODO: adjust with zoom alpha

        return paint
    }

    /**
     * The base getPath caches this per color value.
     */
    override fun createNewPath(drawColor: DrawColor, zoom: Int): Path {
        return Path()
    }

}
