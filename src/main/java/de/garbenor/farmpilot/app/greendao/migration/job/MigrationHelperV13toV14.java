/*
 * Upgrade step from job schema 13 to 14 that leaves the database unchanged; because the class
 * exists, JobOpenHelper resolves this step instead of logging ClassNotFoundException.
 */
package de.garbenor.farmpilot.app.greendao.migration.job;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV13toV14 extends AbstractMigrationHelper {

	public MigrationHelperV13toV14(){
	}

	@Override
	public void onUpgrade(SQLiteDatabase db) {
	}

	private void executeCommand(SQLiteDatabase db, String statement) {
		Log.d(MigrationHelperV13toV14.class.getName(), statement);
		db.execSQL(statement);
	}
}
