/*
 * Migrates the TASK table from schema 12 to 13 by adding an INTEGER partial-task column inside a
 * transaction; a failure rolls it back and is only logged.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV12toV13 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV12toV13.class.getName(), "migrating isoxml db ");

        db.beginTransaction();
        try {
            // DEFAULT 0 gives every existing task the value 0 rather than NULL, so readers of this
            // column see a defined value for old rows.
            executeCommand(db, "ALTER TABLE TASK ADD '" + TaskDao.Properties.IsPartialTask.columnName + "' INTEGER DEFAULT 0");

            db.setTransactionSuccessful();

            Log.w(MigrationHelperV12toV13.class.getName(), "migrating isoxml db success");
        } catch (Exception e) {
            Log.e(MigrationHelperV12toV13.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV12toV13.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void executeCommand(SQLiteDatabase db, String command) {
        Log.d(MigrationHelperV12toV13.class.getName(), command);
        db.execSQL(command);
    }
}
