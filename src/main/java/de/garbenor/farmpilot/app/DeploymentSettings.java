package de.garbenor.farmpilot.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Central place for the server endpoints; every URL is the base host followed by one of the fixed
 * paths below.
 */
public class DeploymentSettings {

	public static final String SERVER_PATH = "/AgrarDatenService/mobileJSON";
	
	public static final String KML_DOWNLOAD_PATH = "/AgrarDatenService/cml/";
                                                                             
	/**
	 * true for productive version, false for application tests
	 * @return
	 */
	public static boolean isProductiveVersion() {
		return true;
	}
	
	/**
	 * The server URL setting, where it is set, points the app at another host; else the
	 * production host.
	 */
	private static String getFarmpilotServerBaseUrl(Context context) {
		return getOverwrittenFarmpilotUrl(context);
	}

	private static String getOverwrittenFarmpilotUrl(Context context) {
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
		String url =  prefs.getString("pref_android_deployment_target_override", "");

		if (url != null && !url.trim().equals("")) {
			return "https://" + url.trim();
		} else {
			return "https://portal-host.example";
		}
	}
	
	/**
	 * The file name is appended as given, with no encoding.
	 */
	public static String getKmltUrl(Context context, String fileName) {
		return getFarmpilotServerBaseUrl(context) + KML_DOWNLOAD_PATH + fileName;
	}
	
	public static String getFarmpilotUrl(Context context) {
		return getFarmpilotServerBaseUrl(context) + SERVER_PATH;
	}

	/**
	 * generates an url out of the given url-part.
	 * 
	 * @param url
	 *            is the host part of the server url.
	 * @return
	 */
	public static String getFarmpilotUrlOverride(final String url) {
		if (url != null && !url.trim().equals("")) {
			return "https://" + url.trim() + SERVER_PATH;
		} else {
			return "https://portal-host.example" + SERVER_PATH;
		}
	}
}
