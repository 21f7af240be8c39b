/*
 * Resolves the theme's selectableItemBackground attribute and applies it as the view's background,
 * which gives a touch ripple.
 */
@file:JvmName("ViewUtilKt")

package de.garbenor.farmpilot.app.utils

import android.util.TypedValue
import android.view.View

private fun View.setRippleBackground() {
    val outValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    setBackgroundResource(outValue.resourceId)
}
