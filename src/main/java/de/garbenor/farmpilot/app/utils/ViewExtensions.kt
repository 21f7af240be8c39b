package de.garbenor.farmpilot.app.utils

import android.view.View

/**
 * Shows the view when the condition holds and removes it from the layout (GONE) otherwise.
 * Kept out of ViewUtil.kt, whose default file facade would clash with ViewUtilKt.kt's.
 */
fun View.visibleIf(condition: Boolean) {
    visibility = if (condition) View.VISIBLE else View.GONE
}
