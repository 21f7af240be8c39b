/*
 * Upgrade step from job schema 12 to 13 that adds one INTEGER column, named by JobRecordDao's
 * DistanceInMeters property, to JOB_RECORD inside its own transaction.
 */
package de.garbenor.farmpilot.app.greendao.migration.job;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedJob.JobRecordDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV12toV13 extends AbstractMigrationHelper {

	public MigrationHelperV12toV13(){
	}

	@Override
	public void onUpgrade(SQLiteDatabase db) {
		Log.w(MigrationHelperV12toV13.class.getName(), "migrating job db ");

        db.beginTransaction();
        try {
            // Existing rows get NULL in the new column. Running this again on a table that already
            // has the column makes execSQL throw.
            executeCommand(db, "ALTER TABLE JOB_RECORD ADD '" + JobRecordDao.Properties.DistanceInMeters.columnName + "' INTEGER");

            db.setTransactionSuccessful();
            Log.w(MigrationHelperV12toV13.class.getName(), "migrating job db success");
        }
        catch(Exception ex) {
            // A failure is logged and swallowed: endTransaction without setTransactionSuccessful
            // rolls the change back, and JobOpenHelper still moves on to the next step.
            Log.e(MigrationHelperV12toV13.class.getName(), "migrating job db FAILED");
            Log.e(MigrationHelperV12toV13.class.getName(), ex.getMessage());
        }
        finally {
            db.endTransaction();
        }
	}

	private void executeCommand(SQLiteDatabase db, String statement) {
		Log.d(MigrationHelperV12toV13.class.getName(), statement);
		db.execSQL(statement);
	}
}
