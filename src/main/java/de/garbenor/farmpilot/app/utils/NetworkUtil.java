/*
 * Reports whether a Wi-Fi or mobile data network is currently connected, using the per-type
 * NetworkInfo API. Other network types are not counted.
 */
package de.garbenor.farmpilot.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean isOnline(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the device is reported as offline.
        if (connMgr == null) {
            return false;
        }
        // first check wifi connection
        boolean wifi_connected = (connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null &&
                connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED);

        //if no wifi connected. check mobile data
        boolean mobile_connected = (connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null &&
                connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED);
        // Either transport being connected is enough.
        return wifi_connected || mobile_connected;
    }
}
