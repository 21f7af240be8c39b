/*
 * Schema step from version 17 to 18 that adds an IsRead column to MESSAGE and marks every existing
 * message as read, with both statements in one transaction.
 */
package de.garbenor.farmpilot.app.greendao.migration.devicememory;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.MessageDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV17toV18 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV17toV18.class.getName(), "migrating DeviceMemory db ");
        String sql;
        try {
            // INTEGER is the inherited type constant. Existing rows get NULL in the new column
            // until the update below runs.
            sql = "ALTER TABLE MESSAGE" +
                    " ADD '" + MessageDao.Properties.IsRead.columnName + "' " + INTEGER;
            // There is no WHERE clause, so every row present at migration time gets 1 and counts
            // as read.
            String dataSql = "UPDATE MESSAGE" +
                    " SET '" + MessageDao.Properties.IsRead.columnName + "' = 1";
            db.beginTransaction();
            executeCommand(db, sql);
            executeCommand(db, dataSql);
            // If either statement throws, this call is skipped and endTransaction rolls back both
            // statements, so the column is never kept without its values.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(MigrationHelperV17toV18.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV17toV18.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
        Log.w(MigrationHelperV17toV18.class.getName(), "migrating DeviceMemory db success");
    }

    private void executeCommand(SQLiteDatabase db, String sql) {
        Log.d(MigrationHelperV17toV18.class.getName(), sql);
        db.execSQL(sql);
    }
}
