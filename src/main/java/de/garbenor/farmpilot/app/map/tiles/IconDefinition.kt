/*
 * Bundles an icon resource with its size, transform matrix and paint.
 */
package de.garbenor.farmpilot.app.map.tiles

import android.graphics.Matrix
import android.graphics.Paint

data class IconDefinition(val resId: Int, val width: Int, val height: Int, val transformation: Matrix, val paint: Paint)
