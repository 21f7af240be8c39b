/*
 * Migrates the TASK table from schema 11 to 12 by adding three TEXT columns, for surface area,
 * reception plant number and planned handles. The three ALTERs run in one transaction, so if any
 * of them fails none is kept; the exception is logged and not rethrown.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV11toV12 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV11toV12.class.getName(), "migrating isoxml db ");

        db.beginTransaction();
        try {
            // No default is set, so existing tasks read NULL in all three new columns.
            executeCommand(db, "ALTER TABLE TASK ADD '" + TaskDao.Properties.TaskSurfaceArea.columnName + "' TEXT");
            executeCommand(db, "ALTER TABLE TASK ADD '" + TaskDao.Properties.ReceptionPlantNo.columnName + "' TEXT");
            executeCommand(db, "ALTER TABLE TASK ADD '" + TaskDao.Properties.PlannedHandles.columnName + "' TEXT");

            db.setTransactionSuccessful();

            Log.w(MigrationHelperV11toV12.class.getName(), "migrating isoxml db success");
        } catch (Exception e) {
            Log.e(MigrationHelperV11toV12.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV11toV12.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void executeCommand(SQLiteDatabase db, String command) {
        Log.d(MigrationHelperV11toV12.class.getName(), command);
        db.execSQL(command);
    }
}
