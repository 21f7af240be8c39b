/*
 * Maps a colour status string to a drawable for two status icons, harvesting and pile covering,
 * using -1 as "no icon".
 */
package de.garbenor.farmpilot.app.utils;

import androidx.annotation.DrawableRes;

import de.garbenor.farmpilot.app.R;

/**
 * Utility class for functions related to Ernte & Nachernte.
 */
public class NzUtils {

    /**
     * Matching is exact and case-sensitive. "WHITE", any unknown value and null all return -1, so
     * callers must check for -1 before using the result as a resource id.
     */
    @DrawableRes
    public static int getHarvestingStatusIconResId(String harvestingStatus){
        if (harvestingStatus == null)
            return -1;
       @DrawableRes int resId = -1;

        // A switch on a null String throws NullPointerException, which is why null returns early.
        switch (harvestingStatus)
        {
            case "YELLOW": resId = R.drawable.roder_gelb;break;
            case "GREEN": resId = R.drawable.roder_gruen;break;
            case "RED": resId = R.drawable.roder_rot;break;
            case "WHITE": resId = -1;break;
        }

        return resId;
    }

    /**
     * Same colour rules as the harvesting icon, with pile-covering drawables.
     */
    @DrawableRes
    public static int getPileCoveringStatusIconResId(String pileCoveringStatus)
    {
        if (pileCoveringStatus == null)
            return -1;
        @DrawableRes int resId = -1;
        switch (pileCoveringStatus)
        {
            case "YELLOW": resId = R.drawable.mietenpfleger_gelb; break;
            case "GREEN": resId = R.drawable.mietenpfleger_gruen; break;
            case "RED": resId = R.drawable.mietenpfleger_rot; break;
            case "WHITE": resId = -1; break;
        }

        return resId;
    }

}
