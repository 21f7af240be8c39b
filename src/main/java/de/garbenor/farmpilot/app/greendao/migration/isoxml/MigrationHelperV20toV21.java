/*
 * Migrates the TASK table from schema 20 to 21 by adding two TEXT status columns and one INTEGER
 * workflow status column in one transaction; a failure rolls all three back and is only logged.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV20toV21 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV20toV21.class.getName(), "migrating isoxml db ");

        db.beginTransaction();
        try {
            executeCommand(db, "ALTER TABLE TASK ADD '" + TaskDao.Properties.NzLoaderStatus.columnName + "' TEXT");
            executeCommand(db, "ALTER TABLE TASK ADD '" + TaskDao.Properties.NzPileCoveringStatus.columnName + "' TEXT");
            // DEFAULT -1 sets every existing task's workflow status to -1, while the two TEXT
            // columns above stay NULL for old rows.
            executeCommand(db, "ALTER TABLE TASK ADD '" + TaskDao.Properties.SzWorkflowStatus.columnName + "' INTEGER DEFAULT -1");

            db.setTransactionSuccessful();

            Log.w(MigrationHelperV20toV21.class.getName(), "migrating isoxml db success");
        } catch (Exception e) {
            Log.e(MigrationHelperV20toV21.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV20toV21.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void executeCommand(SQLiteDatabase db, String command) {
        Log.d(MigrationHelperV20toV21.class.getName(), command);
        db.execSQL(command);
    }
}
