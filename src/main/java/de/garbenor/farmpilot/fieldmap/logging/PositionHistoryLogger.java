package de.garbenor.farmpilot.fieldmap.logging;

import android.content.Context;

import com.google.android.m4b.maps.model.LatLng;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper class for logging GPS points to a file.
 */
public class PositionHistoryLogger {

	private static SimpleDateFormat fileFormat = new SimpleDateFormat("yyyy.MM.dd");
	private static SimpleDateFormat entryFormat = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Save the latest position of the device into a log file. One log file per day.
	 * 
	 * @param context Context to use for file operations
	 * @param position Position to save
	 * @param status Status value saved together with the position
	 */
	public static void logPositionHistory(Context context, LatLng position, int status) {
		// check if we have a folder for the position history logs
		File logDir = new File(context.getExternalFilesDir(null) + "/position-history-logs");
		if (!logDir.exists()) {
			logDir.mkdir();
		}
		// create filename for this day
		Date date = new Date();
		// One Date both names the file and stamps the row, so a row written near midnight lands in
		// its own day's file.
		File file = new File(context.getExternalFilesDir(null) + "/position-history-logs", fileFormat.format(date) + ".csv");
		// Append mode adds each call's row to the day's file.
		try {
			// write to logfile
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
			// Row layout: time;latitude;longitude;status.
			out.println(entryFormat.format(date) + ";" + position.latitude + ";" + position.longitude + ";" + status);
			// Closing flushes the buffer; without it the row may never be written.
			out.close();
		} catch (IOException e) {
			// on error: no logging this time
		}
	}
}
