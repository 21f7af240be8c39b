/*
 * Converts dp and pixels using the system display density, rounded: at density 1.5, 10 dp becomes
 * 15 px.
 */
package de.garbenor.farmpilot.fieldmap;

import android.content.res.Resources;

public class SizeUtil {

    public static int dpToPx(int dp) {
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().density));
    }

    public static int pxToDp(int px) {
        return Math.round(px / (Resources.getSystem().getDisplayMetrics().density));
    }

}
