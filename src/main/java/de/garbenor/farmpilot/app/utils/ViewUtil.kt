/*
 * Layout, animation and enabled-state helpers for views. Each helper changes the view passed to it
 * in place.
 */
package de.garbenor.farmpilot.app.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.RelativeLayout

import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.utils.anim.BounceInterpolator

internal class ViewUtil {
    companion object {
        @JvmStatic
        fun setWidthToMatchParent(view: View) {
            val params = view.layoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            // The params are assigned back to the view so it requests a new layout with the
            // changed width.
            view.layoutParams = params
        }

        fun setHeightToMatchParent(view: View) {
            val params = view.layoutParams
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            view.layoutParams = params
        }

        @JvmStatic
        fun moveViewBelowView(viewToMove: View, idOfViewAbove: Int) {
            val layoutParams = viewToMove.layoutParams
            // The cast throws ClassCastException unless the view sits in a RelativeLayout.
            val params = layoutParams as RelativeLayout.LayoutParams
            // The horizontal rules are dropped so the view stacks under idOfViewAbove instead of
            // sitting beside another view.
            params.removeRule(RelativeLayout.RIGHT_OF)
            params.removeRule(RelativeLayout.END_OF)
            params.addRule(RelativeLayout.BELOW, idOfViewAbove)
            viewToMove.layoutParams = params
        }

        fun animateBounce(context: Context, view: View) {
            val interpolator: Interpolator
            val animation: Animation
            interpolator = BounceInterpolator(0.2, 20.0)
            // The bounce animation resource is paired with a custom interpolator that shapes its
            // timing.
            animation = AnimationUtils.loadAnimation(context, R.anim.bounce)
            animation.interpolator = interpolator
            view.startAnimation(animation)
        }

        fun updateButtonAlpha(button: ImageView) {
            if (button.isEnabled) {
                // 255 is fully opaque. Disabled buttons drop to 110 of 255, so they appear dimmed.
                button.drawable.alpha = 255
            } else {
                button.drawable.alpha = 110
            }
        }

    }
}
