/*
 * Opens the measure database and upgrades it one version at a time. For each step it loads a class
 * named getMigrationHelperClassName() + "V" + i + "toV" + (i + 1) by reflection and calls its
 * onUpgrade. Before SQLiteOpenHelper checks the version, it also raises a brand-new database from
 * version 0 to 1.
 */
package de.garbenor.farmpilot.app.greendao.migration.measure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedMeasure.DaoMaster;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MeasureOpenHelper extends DaoMaster.OpenHelper {

	private static final String TAG = MeasureOpenHelper.class.getName();

	public MeasureOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		super(context, name, factory);
	}

	/**
	 * Empty: since onConfigure raises version 0 to 1, SQLiteOpenHelper does not reach this method
	 * for a new file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		Log.d(TAG, "configuring db " + db.getPath() + " with Version " + db.getVersion());
		// A new file then takes the upgrade path instead of onCreate: for a target version of 5,
		// onUpgrade runs steps 1->2 through 4->5.
		if (db.getVersion() == 0) {
			db.setVersion(1);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpdate " + oldVersion + " -> " + newVersion + " : " + db.getPath());

		for (int i = oldVersion; i < newVersion; i++) {
			try {
				AbstractMigrationHelper migrationHelper = (AbstractMigrationHelper) Class.forName(this.getMigrationHelperClassName() + "V" + i + "toV" + (i + 1)).newInstance();
				if (migrationHelper != null) {
					Log.d(TAG, "migrating " + i + " -> " + (i + 1) + " : " + db.getPath());
					migrationHelper.onUpgrade(db);
				}
				else {
					Log.d(TAG, "No migrationHelper found for " + i + " -> " + (i + 1) + " : " + db.getPath());
				}
			}
			catch (ClassNotFoundException e) {
				// Missing or unusable step classes are only logged, and the loop continues. SQL
				// errors thrown by a helper propagate out of this method.
				Log.e(TAG, "ClassNotFoundException: Could not migrate from schema from schema: " + i + " to " + (i + 1)+ " / " + db.getPath());
			}
			catch (ClassCastException e) {
				Log.e(TAG, "ClassCastException: Could not migrate from schema from schema: " + i + " to " + (i + 1)+ " / " + db.getPath());
			}
			catch (IllegalAccessException e) {
				Log.e(TAG, "IllegalAccessException: Could not migrate from schema from schema: " + i + " to " + (i + 1)+ " / " + db.getPath());
			}
			catch (InstantiationException e) {
				Log.e(TAG, "InstantiationException: Could not migrate from schema from schema: " + i + " to " + (i + 1)+ " / " + db.getPath());
			}
		}
	}

	// Prefix of the per-version helper classes, completed with "V<from>toV<to>"
	public String getMigrationHelperClassName() {
		return "de.garbenor.farmpilot.app.greendao.migration.measure.MigrationHelper";
	}
}
