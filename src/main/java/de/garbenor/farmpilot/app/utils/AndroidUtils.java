package de.garbenor.farmpilot.app.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Converts density-independent pixels to pixels with the display density of the given context.
 */
public class AndroidUtils {

    /**
     * E.g. 8 dp on a screen with density 2.0 gives 16 px. The result is not rounded.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * metrics.density;
    }

    /**
     * Int form for callers that hold whole dp values; the result is the same as for the float form.
     */
    public static float convertDpToPixel(int dp, Context context) {
        return convertDpToPixel((float) dp, context);
    }
}
