/*
 * Starts navigation to a coordinate by choosing among external navigation apps and, for some
 * choices, a foreground service that watches the distance to the target. The public entry points
 * navigateByLatLng (short form), navigateToFavorite and navigateToField all go through the
 * nine-argument navigateByLatLng. That method prefers the app checked by isFieldNavInstalled, then
 * the one checked by isMapFactorNavigationInstalled, and otherwise builds a URI from the caller's
 * path and key for any viewer app. Several paths start activities through
 * MainActivity.getInstance(), so a live main activity is required. A multi-stop Google Maps route
 * and a check of whether the location mode includes GPS are also here.
 */
package de.garbenor.farmpilot.app.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.service.NavigationDistanceToTargetMonitorService;

import java.util.List;
import java.util.Locale;

public final class NavigationUtil {
    /**
     * URI prefixes and query key callers pass as googleNavigationPath and googleNavigationKey.
     * These fields are not final, so any code can reassign them.
     */
    public static String GOOGLE_NAV = "google.navigation:";
    public static String WAZE_NAV = "waze://?";
    public static String TOMTOM_NAV = "geo:0,0?";
    public static String GOOGLE_KEY = "q";

    /**
     * Request code used when the field navigator is started for a result, so its result can be
     * matched in MainActivity.
     */
    public static final int REQUEST_CODE_FIELDNAV_NAVIGATION = 0x444A;

    /**
     * Parses the string as a URI and starts ACTION_VIEW on it. If no installed app handles it, an
     * OK dialog is shown on MainActivity rather than on the passed context.
     */
    public static void navigateToApp(Context context, String s) {
        Uri navigationUri = Uri.parse((s));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        // Android requires a new task when startActivity is called from a context that is not an
        // activity.
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mapIntent.setData(navigationUri);
        try {
            context.startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            DialogUtil.showOkDialog(MainActivity.getInstance(),
                    context.getResources().getString(R.string.no_nav_app_error_title),
                    context.getResources().getString(R.string.no_nav_app_error_message),
                    context.getResources().getString(R.string.alertOk), null, false
            );
        }
    }

    /**
     * Short form with no field outline and no favorite flag.
     */
    public static void navigateByLatLng(Context context,
                                        String googleNavigationPath,
                                        String googleNavigationQueryKey,
                                        double latitude, double longitude, String navigationTargetName, String taskId) {
        navigateByLatLng(context, googleNavigationPath, googleNavigationQueryKey, latitude, longitude, navigationTargetName, null, taskId,false);
    }


    /**
     * Differs from the short form only in the favorite flag, which reaches the background service
     * as IS_NAVIGATE_TO_FAVORITE.
     */
    public static void navigateToFavorite(Context context,
                                          String googleNavigationPath,
                                          String googleNavigationQueryKey,
                                          double latitude, double longitude, String navigationTargetName, String taskId) {
        navigateByLatLng(context, googleNavigationPath, googleNavigationQueryKey, latitude, longitude, navigationTargetName, null, taskId,true);
    }



    /**
     * Builds a route through all points in list order and opens it directly in the Google Maps
     * activity. No background service is started on this path.
     */
    public static void navigateWithGoogleMapstoMultiplePositions(List<LatLng> points) {
        if (points == null || points.size() == 0) {
            Log.w("NavigationUtil", "navigateWithGoogleMapstoMultiplePositions --> points null or empty");
            return;
        }
        String s = "http://maps.google.com/maps?daddr=";
        int c = 0;
        for (LatLng point : points) {
            s += (point.latitude + ", " + point.longitude);
            // Puts "+to:" only between points. For example, (1.0,2.0) and (3.0,4.0) give
            // "daddr=1.0, 2.0+to:3.0, 4.0".
            if (++c < points.size()) {
                s += ("+to:");
            }
        }
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(s));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

        // If Google Maps cannot resolve the intent, nothing is opened and no message is shown.
        if (intent.resolveActivity(MainActivity.getInstance().getPackageManager()) != null) {
            MainActivity.getInstance().startActivity(intent);
        }

    }

    /**
     * Only the first branch uses destinationName and the field outline. The distance-monitor
     * service is started only in the second and third branches. taskId may be null.
     */
    public static void navigateByLatLng(Context context, String googleNavigationPath, String googleNavigationKey, double latitude, double longitude, String destinationName, List<LatLng> fields, String taskId, boolean isFavorite) {
        if (isFieldNavInstalled(context)) {
            openFieldnavNavigation(latitude, longitude, destinationName, fields);
        } else if (isMapFactorNavigationInstalled(context)) {
            // An empty label leaves the destination as "@lat,lng". The destination name is not
            // passed to this app.
            openMapFactorNavigationByHttps("", latitude, longitude, true);
            startNavigationBackgroundService(context, latitude, longitude, taskId, isFavorite);
        } else {
            // Locale.US keeps a decimal point, so the comma stays the separator. For example,
            // GOOGLE_NAV, GOOGLE_KEY, 52.5 and 13.4 give
            // "google.navigation:q=52.500000,13.400000"; a German locale would write 52,500000 and
            // break the pair.
            String s = String.format(Locale.US, "%s%s=%f,%f", googleNavigationPath, googleNavigationKey, latitude, longitude);
            navigateToApp(context, s);
            startNavigationBackgroundService(context, latitude, longitude, taskId, isFavorite);
        }
    }

    /**
     * Coordinates go out as double arrays with longitude first. The outline is flattened to [lon0,
     * lat0, lon1, lat1, ...], which has length 2 × the number of points.
     */
    private static void openFieldnavNavigation(double latitude, double longitude, String destinationName, List<LatLng> fields) {
        Intent i = new Intent("DE.LACOS.FIELDNAV.NAVIGATE");
        i.putExtra("NAVIGATIONTARGETNAME", destinationName);
        i.putExtra("NAVIGATIONTARGETCOORDINATE", new double[]{longitude, latitude}); // !!! Longitude first

        if (fields != null && fields.size() > 0) {
            int c = 0;
            double[] coords = new double[fields.size() * 2];
            for (LatLng point : fields) {
                coords[c++] = point.longitude; // FieldNav wants longitude first !!!
                coords[c++] = point.latitude;
            }
            i.putExtra("NAVIGATIONTARGETFIELD", coords);

            // The package is pinned only when an outline is present. Without one, the intent is
            // resolved by its action alone.
            i.setPackage("FieldNav.FieldNav");
        }

        // If nothing handles the intent, startActivityForResult throws ActivityNotFoundException,
        // which is not caught here.
        MainActivity.getInstance().startActivityForResult(i, REQUEST_CODE_FIELDNAV_NAVIGATION);
    }

    /**
     * Show the given label (as name of pin) as target with a pin. Optionally starts the navigation also.
     *
     * @param label from or to pin
     * @param lat latitude of the target
     * @param lng longitude of the target
     * @param startNavigation flag to start the navigation directly
     */
    private static void openMapFactorNavigationByHttps(String label, double lat, double lng, boolean startNavigation) {
        String navQuery = startNavigation ? "&navigate=yes" : "";
        Uri navigation = Uri.parse("https://maps.google.com/maps?f=d&daddr=" + Uri.encode(label) + "@" + Double.toString(lat) + "," + Double.toString(lng) + navQuery);
        Intent intent = new Intent(Intent.ACTION_VIEW, navigation);
        // The package is pinned to the checked app. The only caller runs this after
        // isMapFactorNavigationInstalled returned true.
        intent.setPackage("com.mapfactor.navigator");
        MainActivity.getInstance().startActivity(intent);
    }

    /**
     * Navigates to the part field's first reference point and passes its sorted point locations as
     * the outline. partfield and its first reference point must not be null.
     */
    public static void navigateToField(Context ctx, String googleNavigationPath, String googleNavigationKey, Partfield partfield,String taskId) {
        navigateByLatLng(
                ctx, googleNavigationPath, googleNavigationKey, partfield.getFirstRefPoint1().getLatitude(),
                partfield.getFirstRefPoint1().getLongitude(), partfield.getDescription(), partfield.getFieldPointLocationsSorted(), taskId,false);
    }

    /**
     * Radius and return setting are read from shared preferences at start time. On newer Android
     * versions a service started this way must call startForeground promptly.
     */
    private static void startNavigationBackgroundService(Context ctx, double latitude, double longitude, String taskid, boolean isFavorite) {
        Intent nav = new Intent(ctx, NavigationDistanceToTargetMonitorService.class);
        nav.putExtra("latitude", latitude);
        nav.putExtra("longitude", longitude);
        nav.putExtra("EXTRA_DISTANCE_TO_TURN_BACK", MyApplicationContext.getSharedPreferencesHandler().getRadiusReturnToFarmpilotOnDestination());
        nav.putExtra("EXTRA_IS_SWITCH_TO_FARMPILOT_WHEN_FINISHED", MyApplicationContext.getSharedPreferencesHandler().isNavigationReturnBackToFarmpilot());
        // The task id extra is left out when null, so the service sees it as absent rather than
        // null.
        if (taskid!=null)
        {
            nav.putExtra("EXTRA_TARGET_TASK_ID", taskid);
        }
        nav.putExtra("IS_NAVIGATE_TO_FAVORITE",isFavorite);
        ContextCompat.startForegroundService(ctx, nav);
    }

    private static boolean isMapFactorNavigationInstalled(Context ctx) {
        boolean mapFactorInstalled = isAppInstalled(ctx, "com.mapfactor.navigator");
        return mapFactorInstalled;
    }

    public static boolean isFieldNavInstalled(Context ctx) {
        boolean installed = isAppInstalled(ctx, "FieldNav.FieldNav");
        return installed;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * mapped to false.
     */
    public static boolean isAppInstalled(Context ctx, String packageName) {
        PackageManager packageManager = ctx.getPackageManager();
        boolean installed = false;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


    /**
     * True only for location modes that use GPS (high accuracy or sensors only). Battery saving,
     * off, or a null context give false.
     */
    public static boolean isGPSSettingsEnabled(Context context) {
        if (context == null) {
            Log.e(NavigationUtil.class.getName(), "Can't check GPS Settings, Context was null");
            return false;
        }
        int locationMode = getLocationMode(context);
        return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY ||
                locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
    }

    /**
     * From API 19 the mode is read directly. Before that it is derived from the allowed-providers
     * string, so "gps,network" maps to HIGH_ACCURACY and "network" maps to BATTERY_SAVING.
     */
    private static int getLocationMode(Context context) {
        int locationProviders = Settings.Secure.LOCATION_MODE_OFF;
        // Il est impératif de vérifier à quelle version d'android nous avons à faire car la méthode de récupération du mode de localisation
        // a changé avec Kitkat (API 19) et est devenu nettement plus simple de fait du nouveau mode de gestion de ce paramètre
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                // A missing setting falls back to LOCATION_MODE_OFF.
                locationProviders = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                // Si on arrive ici, c'est qu'il y a un problème. En attendant d'avoir quelque chose de mieux,
                // je mets la valeur à LOCATION_MODE_OFF, ce qui provoque l'affichage du dialog d'activation de la localisation
                locationProviders = Settings.Secure.LOCATION_MODE_OFF;
            }
        } else {
            String locationProviderString = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // TextUtils.isEmpty also covers a null string.
            if (TextUtils.isEmpty(locationProviderString)) {
                return Settings.Secure.LOCATION_MODE_OFF;
            }
            if (locationProviderString.contains("gps") && locationProviderString.contains("network")) {
                return Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
            } else if (locationProviderString.contains("gps")) {
                return Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
            } else if (locationProviderString.contains("network")) {
                return Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
            }
        }
        // Also reached on old versions when the provider string names neither gps nor network,
        // giving LOCATION_MODE_OFF.
        return locationProviders;
    }


}
