package de.garbenor.farmpilot.app.map.tiles

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.SparseArray

import de.garbenor.farmpilot.app.MyApplicationContext

/**
 * Caches one path and one paint per color value, plus icon definitions, and draws them together;
 * subclasses only decide how a new path or paint is set up.
 */
abstract class PaintBox {

    private val drawColorToPaint = SparseArray<Paint>()
    private val drawColorToPath = SparseArray<Path>()
    private val resIdToBitmap = SparseArray<Bitmap>()
    private val iconsToDraw = ArrayList<IconDefinition>()

    open fun draw(canvas: Canvas): Unit {
        // SparseArray keeps keys sorted, so paths are drawn in ascending color-value order, not in
        // the order they were first requested.
        val sizeDrawColorToPath = drawColorToPath.size()
        if (sizeDrawColorToPath > 0) {
            for (i in 0 until sizeDrawColorToPath) {
                val key = drawColorToPath.keyAt(i)
                // A paint exists for every path key here because getPath always calls getPaint.
                val paint = drawColorToPaint[key]
                val path = drawColorToPath[key]
                canvas.drawPath(path, paint)
            }
        }

        // Icons are drawn after all paths, so they appear on top, in the order they were added.
        for (icon in iconsToDraw) {
            canvas.drawBitmap(getScaledBitmapUsingCache(icon), icon.transformation, icon.paint)
        }
    }

    //##############################################################
    //##############################################################
    // Path functions
    //##############################################################
    //##############################################################

    /**
     * gets a path from cache for given color
     * if not exists a new one is created
     * a paint is also created (not returned)
     *
     * @param drawColor color-value to create new path for
     * @param zoom zoom value to adjust alpha, strokewidth and so on
     *
     * @return a cached path. do not fill this path. use getPaint(DrawColor, Int) to receive the related paint
     */
    open fun getPath(drawColor: DrawColor, zoom: Int): Path {
        // Colors with the same value share one path and one paint; zoom only matters on first
        // creation, and later calls get the object built for that first zoom.
        var path = drawColorToPath[drawColor.value]
        if (path == null) {
            path = createNewPath(drawColor, zoom)
            drawColorToPath[drawColor.value] = path  // key is like white
        }
        // Creates the paint now so draw never finds a path without its paint.
        getPaint(drawColor, zoom)
        return path
    }

    protected abstract fun createNewPath(drawColor: DrawColor, zoom: Int): Path

    private fun getScaledBitmapUsingCache(iconDef: IconDefinition): Bitmap {
        return getScaledBitmapUsingCache(iconDef.resId, iconDef.width, iconDef.height)
    }
    private fun getScaledBitmapUsingCache(resId: Int, scaledWidth: Int, scaledHeight: Int): Bitmap {
        return resIdToBitmap[resId, scaledAndCacheBitmap(resId, scaledWidth, scaledHeight)]
    }

    private fun scaledAndCacheBitmap(resId: Int, scaledWidth: Int, scaledHeight: Int): Bitmap {
        val original = BitmapFactory.decodeResource(MyApplicationContext.getInstance().resources, resId)
        val scaled = Bitmap.createScaledBitmap(original, scaledWidth, scaledHeight, true)
        resIdToBitmap[resId] = scaled
        return scaled
    }


    //##############################################################
    //##############################################################
    // Paint functions
    //##############################################################
    //##############################################################

    /**
     * gets a paint from cache for given color
     * if not exists a new one is created
     *
     * @param color color-value to create new paint for
     * @param zoom zoom value to adjust alpha, strokewidth and so on
     *
     * @return a cached paint. do not modify this paint. use getPath(DrawColor, Int) to receive the related path and draw it
     */
    fun getPaint(color: DrawColor, zoom: Int): Paint {
        var paint = drawColorToPaint[color.value]
        if (paint == null) {
            paint = createNewPaint(color, zoom)
            drawColorToPaint[color.value] = paint // key is like white
        }
        return paint
    }

    protected abstract fun createNewPaint(drawColor: DrawColor, zoom: Int): Paint


    /**
     * Icons are never removed here; each added definition is drawn on every draw call.
     */
    fun addIcon(iconDef: IconDefinition) {
        iconsToDraw.add(iconDef)
    }

}
