/*
 * Opens the SQLite database that holds cached events at the path FileHandler gives for the event
 * queue, and creates its single events table with an autoincrement key and two required text
 * columns for the broadcast intent and the event.
 */
package de.garbenor.farmpilot.app.service.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.garbenor.farmpilot.app.parser.FileHandler;

public class EventCacheSQLiteHelper extends SQLiteOpenHelper {
	public static final String TABLE_EVENT = "events";
	public static final String COLUMN_EVENT_PK = "pk";
	public static final String COLUMN_EVENT_BROADCAST_INTENT = "broadcastIntent";
	public static final String COLUMN_EVENT_EVENT = "event";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on databases created under a lower
	 * value.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String CREATE_EVENT_TABLE_SQL = "create table " + TABLE_EVENT + "(" + COLUMN_EVENT_PK + " integer primary key autoincrement, " + COLUMN_EVENT_BROADCAST_INTENT + " text not null, " + COLUMN_EVENT_EVENT + " text not null);";

	public EventCacheSQLiteHelper(Context context) {
		super(context, FileHandler.getEventQueueDBFile(context).getAbsolutePath(), null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_EVENT_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(EventCacheSQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
		// The upgrade runs the same create statement against the existing database; it does not
		// drop or copy the old events table first.
		onCreate(db);
	}
}
