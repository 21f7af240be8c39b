/*
 * Supplies NaviDrawerControler with a drawer listener that reacts only to a drawer opening. When
 * the opened view is the second drawer list, MainActivity refreshes its timeline. Sliding, closing
 * and state changes do nothing.
 */
package de.garbenor.farmpilot.app.navigation;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;

public class FlavoredNaviDrawerControler extends NaviDrawerControler
{

    public FlavoredNaviDrawerControler()
    {

    }

    @Override
    public DrawerLayout.DrawerListener getDrawerListener()
    {
        // A new listener instance is created on every call.
        return new DrawerLayout.DrawerListener()
        {

            @Override
            public void onDrawerSlide(View v, float slideOffset)
            {

            }

            @Override
            public void onDrawerOpened(View v)
            {
                // refresh the timeline when the second drawer opens
                if (v.getId() == R.id.drawer_list_second)
                {
                    MainActivity.getInstance().onRefreshTimeLine();
                }
            }

            @Override
            public void onDrawerClosed(View v)
            {

            }

            @Override
            public void onDrawerStateChanged(int newState)
            {

            }
        };
    }
}
