/*
 * Opens the job database and upgrades its schema one version at a time. For each version i from
 * the old to the new one, onUpgrade builds the class name getMigrationHelperClassName() + "V" + i
 * + "toV" + (i + 1) and loads it by reflection. It creates the class through its no-argument
 * constructor and calls its onUpgrade on the same database. Steps run in ascending order, so each
 * helper sees the schema the previous one left.
 */
package de.garbenor.farmpilot.app.greendao.migration.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedJob.DaoMaster;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class JobOpenHelper extends DaoMaster.OpenHelper {

	private static final String TAG = JobOpenHelper.class.getName();

	public JobOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		super(context, name, factory);
	}

	/**
	 * Empty: when SQLiteOpenHelper finds version 0 it calls this method, and no tables are created
	 * here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		Log.d(TAG, "configuring db " + db.getPath() + " with Version " + db.getVersion());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpdate " + oldVersion + " -> " + newVersion + " : " + db.getPath());

		// Example: 12 -> 14 loads MigrationHelperV12toV13, then MigrationHelperV13toV14; equal
		// versions skip the loop entirely.
		for (int i = oldVersion; i < newVersion; i++) {
			try {
				AbstractMigrationHelper migrationHelper = (AbstractMigrationHelper) Class.forName(this.getMigrationHelperClassName()
						+ "V" + i + "toV" + (i + 1)).newInstance();
				if (migrationHelper != null) {
					Log.d(TAG, "migrating " + i + " -> " + (i + 1) + " : " + db.getPath());
					migrationHelper.onUpgrade(db);
				}
				else {
					Log.d(TAG, "No migrationHelper found for " + i + " -> " + (i + 1) + " : " + db.getPath());
				}
			}
			catch (ClassNotFoundException e) {
				// A missing or unusable step class is only logged, and the loop goes on with the
				// next version. Exceptions thrown inside a helper's onUpgrade are not caught here
				// and leave this method.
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
		return "de.garbenor.farmpilot.app.greendao.migration.job.MigrationHelper";
	}
}
