/*
 * Supplies map overlay tiles. For each requested x, y and zoom it makes a fresh 512-pixel bitmap
 * and asks the data provider for tasks and ad-hoc fields inside the tile's bounds, which are
 * widened at higher zoom. It renders them through one FieldRenderer and returns the bitmap as PNG
 * bytes. Companion helpers project lat/lng into pixel positions inside a tile and turn tile
 * indices into bounding boxes.
 */
package de.garbenor.farmpilot.app.map.tiles

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log

import com.google.android.m4b.maps.model.LatLng
import com.google.android.m4b.maps.model.Tile
import com.google.android.m4b.maps.model.TileProvider
import com.google.maps.android.geometry.Point
import com.google.maps.android.projection.SphericalMercatorProjection

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task
import de.garbenor.farmpilot.app.search.LatLngBoundingBox

import java.io.ByteArrayOutputStream

import kotlin.math.pow

class FieldTileProvider(
        val context: Context,
        val dataProvider: FieldTilesDataProvider,
        val fieldRenderMode: FieldRenderMode = FieldRenderMode.TASKS_DEFAULT
) : TileProvider {

    /**
     * Passed to the TilePaintBox made for each tile, so a change applies from the next requested
     * tile.
     */
    var adjustAlpha: Boolean = true

    companion object {
        private val LOGTAG = FieldTileProvider::class.java.name
        const val TILE_SIZE = 512

        /**
         * World width is TILE_SIZE pixels at zoom 0, so projected x and y run from 0 to 512.
         */
        private val projection = SphericalMercatorProjection(TILE_SIZE.toDouble())
        fun toLatitude(mercatorY: Double) : Double {
            // Inverse Mercator with y in degrees: y = 0 gives 2*atan(1) = 90°, minus 90 gives
            // latitude 0.
            return Math.toDegrees(2*Math.atan(Math.exp(Math.toRadians(mercatorY))))-90
        }

        /**
         * Subtracts the tile's origin in zoom-0 pixels, then multiplies by 2^zoom; with scaling 4
         * and tileX 1 the origin is 128, so world x 200 becomes pixel (200-128)*4 = 288.
         */
        fun projectPoint(point: LatLng, tileX: Int, tileY: Int, scaling: Double) : Point {
            val projectedPoint = projection.toPoint(point);
            return Point(
                    (projectedPoint.x - tileX.toDouble() / scaling * TILE_SIZE) * scaling,
                    (projectedPoint.y - tileY.toDouble() / scaling * TILE_SIZE) * scaling
            )
        }

        /**
         * Same projection as above, taking raw latitude and longitude.
         */
        fun projectPoint(lat: Double, lng: Double, tileX: Int, tileY: Int, scaling: Double) : Point {
            val projectedPoint = projection.toPoint(lat, lng);
            return Point(
                    (projectedPoint.x - tileX.toDouble() / scaling * TILE_SIZE) * scaling,
                    (projectedPoint.y - tileY.toDouble() / scaling * TILE_SIZE) * scaling
            )
        }

        /**
         * Widens the tile by the factor on each side in tile units and converts the result to
         * degrees; zoom 1, tile x 0, factor 0 gives longitudes -180 to just under 0.
         */
        fun getBoundingBox(tileXd: Double, tileYd: Double, zoom: Int, tileOverlappingFactor: Double): LatLngBoundingBox {
            val tileXmin = tileXd - tileOverlappingFactor
            val tileXmax = tileXd + 1 + tileOverlappingFactor
            val tileYmin = tileYd - tileOverlappingFactor
            val tileYmax = tileYd + 1 + tileOverlappingFactor

            // The max longitude and min latitude are shifted by one step of their bit pattern
            val longMax = Math.nextAfter((tileXmax / (1 shl zoom) * 360.0) - 180.0, Double.NEGATIVE_INFINITY)
            // Tile y grows southward, so the top edge tileYmin gives the largest latitude; zoom 0,
            // tileYmin 0 gives toLatitude(180), about 85.05°.
            val latMax = toLatitude(180.0 - (tileYmin) / (1 shl zoom) * 360.0)
            val longMin = (tileXmin / (1 shl zoom) * 360.0) - 180.0
            val latMin = Double.fromBits(toLatitude(180.0 - (tileYmax) / (1 shl zoom) * 360.0).toBits() + 1)

            return LatLngBoundingBox(latMin, longMin, latMax, longMax)
        }

        private const val DIMENSION: Int = TILE_SIZE
        /**
         * With a scale of 1, matrixScaling is exactly 2^zoom.
         */
        const val CANVAS_SCALE: Int = 1
    }

    override fun getTile(x: Int, y: Int, zoom: Int): Tile {
        // Each call draws into its own new bitmap, which starts fully transparent.
        val bmp: Bitmap = Bitmap.createBitmap(DIMENSION, DIMENSION, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        drawTileOnCanvas(canvas, x, y, zoom)

        return buildTile(bmp)
    }

    private fun buildTile(bitmap: Bitmap): Tile {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return Tile(DIMENSION, DIMENSION, stream.toByteArray())
    }

    private fun drawTileOnCanvas(canvas: Canvas, x: Int, y: Int, zoom: Int): Canvas {
        val tasksInVisibleArea = mutableListOf<Task>()
        val paintBox = TilePaintBox(adjustAlpha)

        // At zoom 12 this is 4096.
        val matrixScaling: Double = 2.0.pow(zoom) / CANVAS_SCALE

        val tileOverlappingFactor = getOverlappingFactor(zoom)

        val boundingBox = getBoundingBox(x.toDouble(), y.toDouble(), zoom, tileOverlappingFactor)

        // The renderer's count hint covers ad-hoc fields as well as tasks.
        tasksInVisibleArea.addAll(dataProvider.getTaskIntersectingArea(boundingBox))
        val adHocFields = dataProvider.getAdHocFieldsIntersectingArea(boundingBox)
        val renderer = FieldRenderer(
                dataProvider,
                paintBox,
                context,
                canvas,
                zoom,
                matrixScaling,
                x,
                y,
                fieldRenderMode,
                tasksInVisibleArea.count() + adHocFields.count(),
                boundingBox)
        return try {
            // Below zoom 6 nothing is drawn and the tile stays transparent.
            if (zoom >= 6) {
                // Active tasks are rendered last so they are drawn on top
                tasksInVisibleArea.sortedWith(Comparator { a: de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task, b: de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task ->
                    if (a.isActive == b.isActive) 0 else if (a.isActive) 1 else -1
                }).forEach{
                    // sortedWith is stable, so tasks keep the provider's order within the inactive
                    // and active groups.
                    renderer.render(it)
                }
                // Ad-hoc fields are rendered after all tasks.
                adHocFields.forEach { renderer.render(it) }

                // The shared paint box is drawn to the canvas once, after every field has been
                // rendered.
                paintBox.draw(canvas)

                canvas
            } else {
                Log.w(
                        LOGTAG, "Not drawing field overlay. To many fields: ${tasksInVisibleArea.count() + adHocFields.count()}, zoom = $zoom, maxzoom = 6")
                canvas
            }
        } catch (t: Throwable) {
            // Whatever was drawn before the failure is still returned and encoded as the tile.
            Log.e(LOGTAG, "failed to render tile", t)
            canvas
        }
    }

    /**
     * Lets features from neighbouring tiles near the edge be fetched; at zoom 12 the tile grows by
     * 0.05 of a tile on each side.
     */
    private fun getOverlappingFactor(zoom: Int): Double {
        return when (zoom) {
            in 0..11 -> 0.0
            in 12..13 -> 0.05
            else -> 0.1
        }
    }
}
