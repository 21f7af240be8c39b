package de.garbenor.farmpilot.app.map.tiles.field

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import de.garbenor.farmpilot.app.map.tiles.DrawColor
import de.garbenor.farmpilot.app.map.tiles.PaintBox

/**
 * paint-box to fill fields in all colorvalues
 */
class FieldFillPaintBox: PaintBox() {

    /**
     * Holds every requested path in request order; draw paints them in that order, so later fills
     * cover earlier ones.
     */
    val allFillPaths: ArrayList<Pair<DrawColor, Path>> = ArrayList()
    var adjustAlpha: Boolean = true

    override fun createNewPaint(drawColor: DrawColor, zoom: Int): Paint {
        val paint = Paint()

        paint.strokeWidth = 0.0f // fill!
        paint.style = Paint.Style.FILL
        paint.setShadowLayer(0f, 0f, 0f, 0)
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.color = drawColor.color

        if (adjustAlpha) {
            paint.alpha = getAlpha(zoom)
        }

        return paint
    }

    override fun createNewPath(drawColor: DrawColor, zoom: Int): Path {
        val path = Path()
        allFillPaths.add(Pair<DrawColor, Path>(drawColor, path))
        return path
    }

    override fun draw(canvas: Canvas) {
        // The base path map stays empty because getPath is overridden, so this only draws icons,
        // which end up beneath the fills.
        super.draw(canvas)
        for (cp in allFillPaths) {
            // If no paint was cached for this color yet, one is created here with zoom 1.
            val paint = getPaint(cp.first, 1) // zoom not needed. we created all paint objects before
            canvas.drawPath(cp.second, paint)
        }
    }

    // every call creates a new path; it is not cached by color
    override fun getPath(drawColor: DrawColor, zoom: Int): Path {
        // Adds the path to allFillPaths but does not create its paint.
        return createNewPath(drawColor, zoom)
    }

    //##############################################################
    //##############################################################
    // Alpha functions
    //##############################################################
    //##############################################################

    private fun getAlpha(zoom: Int): Int {
        return 100 // colored fill-alpha for fields :-) TODO adjust for different zoom levels
    }

}
