/*
 * Upgrade step from job schema 16 to 17 that adds the EMPLOYEE and JOB_TEMPLATE tables in one
 * transaction, taking column names from the generated EmployeeDao and JobTemplateDao properties.
 */
package de.garbenor.farmpilot.app.greendao.migration.job;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedJob.EmployeeDao;
import de.garbenor.farmpilot.app.greendao.generatedJob.JobTemplateDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

/**
 * Table for Employee
 *
 * Table for JobTemplate
 *
 */
public class MigrationHelperV16toV17 extends AbstractMigrationHelper {

	public MigrationHelperV16toV17(){
	}


	@Override
	public void onUpgrade(SQLiteDatabase db) {
		Log.w(MigrationHelperV16toV17.class.getName(), "migrating job db ");
		db.beginTransaction();
		try {
			// EMPLOYEE is keyed by the TEXT employee id, while the integer _id column is only
			// UNIQUE and gets no value unless an insert supplies one. IF NOT EXISTS leaves an
			// existing table as it is, even if its columns differ.
			executeCommand(db, "CREATE TABLE IF NOT EXISTS EMPLOYEE ('" +
				EmployeeDao.Properties._id.columnName + "' INTEGER UNIQUE , '" +
				EmployeeDao.Properties.EmployeeId.columnName + "' TEXT PRIMARY KEY UNIQUE, "+
				" '" + EmployeeDao.Properties.Name.columnName + "' TEXT);");

            // JOB_TEMPLATE gets an autoincrementing integer key; its employee id column has no
            // foreign key to EMPLOYEE.
            executeCommand(db, "CREATE TABLE IF NOT EXISTS JOB_TEMPLATE ('" +
                JobTemplateDao.Properties._id.columnName + "' INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE , '" +
                JobTemplateDao.Properties.EmployeeId.columnName + "' TEXT, "+
                " '" + JobTemplateDao.Properties.Name.columnName + "' TEXT, "+
                " '" + JobTemplateDao.Properties.Color.columnName + "' TEXT, "+
                " '" + JobTemplateDao.Properties.IsSingleMode.columnName + "' INTEGER" +
                ");");

			db.setTransactionSuccessful();
			Log.w(MigrationHelperV16toV17.class.getName(), "migrating job db success");
		}
		catch (Exception ex) {
			// An error in either statement is logged and swallowed. Because
			// setTransactionSuccessful is then skipped, both tables are rolled back together.
			Log.e(MigrationHelperV16toV17.class.getName(), "migrating job db FAILED");
			Log.e(MigrationHelperV16toV17.class.getName(), ex.getMessage());
		}
		finally {
			db.endTransaction();
		}
	}

	private void executeCommand(SQLiteDatabase db, String statement) {
		Log.d(MigrationHelperV16toV17.class.getName(), statement);
		db.execSQL(statement);
	}
}
