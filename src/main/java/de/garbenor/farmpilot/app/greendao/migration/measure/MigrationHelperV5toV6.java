/*
 * Upgrade step from measure schema 5 to 6 that rebuilds MEASURE_FORM_TEMPLATE with an extra
 * TASK_REF_ID TEXT column. It creates a temporary table, copies the rows into it, drops the
 * original and renames the copy.
 */
package de.garbenor.farmpilot.app.greendao.migration.measure;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV5toV6 extends AbstractMigrationHelper {

	public MigrationHelperV5toV6(){
	}

	@Override
	public void onUpgrade(SQLiteDatabase db) {
		Log.w(MigrationHelperV5toV6.class.getName(), "migrating measure db");

		String TEMP_TABLE_NAME = "temp_measure_template";

		// Create, copy and rename temporary table
		String createTempTableSql = "CREATE TABLE " + TEMP_TABLE_NAME +
				"('_ID' INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ,'GUID' TEXT, " +
				"'NAME' TEXT, " +
				"'DESCRIPTION' TEXT," +
				"'MEASURE_XML' TEXT, " +
				"'TASK_REF_ID' TEXT)";

		// Existing rows keep _ID, GUID, NAME, DESCRIPTION and MEASURE_XML and get null as
		// TASK_REF_ID; any other old column is not copied.
		String copyDataSql = "INSERT INTO " + TEMP_TABLE_NAME + " (_ID,GUID," +
				"NAME," +
				"DESCRIPTION," +
				"MEASURE_XML, TASK_REF_ID) SELECT _ID," +
				"GUID," +
				"NAME," +
				"DESCRIPTION," +
				"MEASURE_XML, null FROM MEASURE_FORM_TEMPLATE";

		String renameTempTableSql = "ALTER TABLE " + TEMP_TABLE_NAME + " RENAME TO MEASURE_FORM_TEMPLATE";

		// There is no transaction or catch here: a failing statement throws from execSQL, and the
		// statements after it do not run.
		executeCommand(db, createTempTableSql);
		executeCommand(db, copyDataSql);
		executeCommand(db, "DROP TABLE MEASURE_FORM_TEMPLATE");
		executeCommand(db, renameTempTableSql);

		Log.w(MigrationHelperV5toV6.class.getName(), "migrating measure db success");
	}

	private void executeCommand(SQLiteDatabase db, String statement) {
		Log.d(MigrationHelperV5toV6.class.getName(), statement);
		db.execSQL(statement);
	}
}
