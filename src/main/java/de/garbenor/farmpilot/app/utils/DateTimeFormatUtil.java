/*
 * Parses and formats dates with shared static SimpleDateFormat instances in the German locale.
 * SimpleDateFormat is not thread-safe, so calls are serialized by static synchronized methods and
 * by locks on the shared formatter objects. Parse failures return null, and formatting failures in
 * getReadableDateString return an empty string instead of throwing.
 */
package de.garbenor.farmpilot.app.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeFormatUtil {

	public static final String TAG = "DateTimeFormatUtil";
	/**
	 * Used only for parsing in convertDateStringToDateType.
	 */
	private static SimpleDateFormat onlyDateSDF = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);

	private static final String DATE_FORMAT_STRING = "yyyy-MM-dd";
	private static final String READABLE_DATE_AND_TIME_FORMAT_STRING = "EEE dd.MM.yyyy, HH:mm";
	private static final String READABLE_DATE_FORMAT_STRING = "dd.MM.yyyy";

	private static SimpleDateFormat readableDateAndTimeFormat = new SimpleDateFormat(READABLE_DATE_AND_TIME_FORMAT_STRING,
			Locale.GERMAN);
	private static SimpleDateFormat readableDateFormat = new SimpleDateFormat(READABLE_DATE_FORMAT_STRING,
			Locale.GERMAN);

	/**
	 * Returns null and logs an error when dateString does not parse as yyyy-MM-dd, including when
	 * it is null.
	 */
	public static synchronized Date convertDateStringToDateType(String dateString) {
		Date date = null;
		try {
			synchronized (onlyDateSDF) {
				date = onlyDateSDF.parse(dateString);
			}
		} catch (Exception e) {
			Log.e(TAG, " convertDateStringToDateType(): Exception-Error", e);
		}
		return date;
	}

	/**
	 * Null or blank input returns null without parsing. The class lock does not guard the caller's
	 * formatter against other code that uses it.
	 */
	public static synchronized Date getDateFromString(String dateToParse, SimpleDateFormat simpleDateFormat) {
		Date date = null;
		if (dateToParse != null && !dateToParse.trim().equals("")) {
			try {
				date = simpleDateFormat.parse(dateToParse);
			} catch (Exception e) {
				// unparseable input yields null
			}
		}
		return date;
	}

	public static synchronized String convertDateTypeToDateAndTimeString(Date startDateTaskset) {
		synchronized (readableDateAndTimeFormat) {
			return readableDateAndTimeFormat.format(startDateTaskset);
		}
	}

	/**
	 * This method translates the time stamp into a readable string
	 * 
	 * @param unixTimeStamp milliseconds since the epoch
	 * @return the formatted date and time
	 */
	public static synchronized String getReadableDateAndTimeFromTimeStamp(long unixTimeStamp) {
		// Date expects milliseconds, so a timestamp given in seconds would format as a time in
		// early 1970.
		Date date = new Date(unixTimeStamp);
		return convertDateTypeToDateAndTimeString(date);
	}

	/**
	 * Not class-synchronized; locking readableDateFormat is enough because it is the only shared
	 * state used here. Null gives an empty string.
	 */
	public static String getReadableDateString(Date date) {
		String strStartUpTime = "";
		try {
			if (date != null && !"".equals(date)) {
				synchronized (readableDateFormat) {
					strStartUpTime = readableDateFormat.format(date);
				}
			}
		} catch (Throwable e) {
			// formatting errors yield an empty string
		}

		return strStartUpTime;
	}
}
