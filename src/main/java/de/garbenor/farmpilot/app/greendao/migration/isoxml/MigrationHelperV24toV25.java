/*
 * Adds an NZ_IS_LOADING_FINISHED integer column to TASK in one transaction. The statement is
 * logged before it runs; if it throws, the failure is logged and the change is rolled back.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV24toV25 extends AbstractMigrationHelper {

    public MigrationHelperV24toV25() {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV24toV25.class.getName(), "migrating isoxml db ");
        db.beginTransaction();
        try {
            // DEFAULT 0 gives every existing task a value of 0 in the new column rather than NULL.
            executeCommand(db, "ALTER TABLE TASK ADD '" + TaskDao.Properties.NzIsLoadingFinished.columnName + "' INTEGER DEFAULT 0");
            db.setTransactionSuccessful();
            Log.w(MigrationHelperV24toV25.class.getName(), "migrating isoxml db success");
        } catch (Exception e) {
            Log.e(MigrationHelperV24toV25.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV24toV25.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void executeCommand(SQLiteDatabase db, String command) {
        Log.d(MigrationHelperV24toV25.class.getName(), command);
        db.execSQL(command);
    }
}
