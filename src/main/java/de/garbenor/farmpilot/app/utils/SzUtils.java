/*
 * Maps a nullable integer harvesting state to a drawable resource id, or to -1 when there is no
 * icon, so callers must check for -1 before using the result.
 */
package de.garbenor.farmpilot.app.utils;

import android.util.Log;

import de.garbenor.farmpilot.app.R;

public class SzUtils {

    private static final String TAG = SzUtils.class.getName();

    public static int getHarvestingIconResId(Integer harvestingState) {

        if (harvestingState == null) {
            Log.e(TAG, "SZ harvesting state was null");
            return -1;
        }

        // States 0 and 2 share the circle icon. A value with no case, for example 3, falls out of
        // the switch, is logged as unknown and also yields -1.
        switch (harvestingState) {
            case -1:
                // known state without an icon
                return -1;
            case 0:
            case 2:
                return R.drawable.sz_harvesting_state_circle;
            case 4:
                return R.drawable.sz_harvesting_state_minus;
            case 5:
                return R.drawable.sz_harvesting_state_plus;
            case 6:
                return R.drawable.sz_harvesting_state_times;
            case 7:
                return R.drawable.sz_harvesting_state_up;
            case 8:
                return R.drawable.sz_harvesting_state_down;
            case 9:
                return R.drawable.sz_harvesting_state_not;
            case 98:
                return R.drawable.sz_harvesting_state_star;
            case 99:
                return R.drawable.sz_harvesting_state_arrow;

        }

        Log.e(TAG, "encountered unknown SZ harvesting state " + harvestingState);
        return -1;
    }
}
