/*
 * Schema step from version 18 to 19 that creates the SEARCH_HISTORY_ENTRY table, with column names
 * taken from SearchHistoryEntryDao.Properties. It runs in a single transaction, and a failure is
 * logged instead of rethrown.
 */
package de.garbenor.farmpilot.app.greendao.migration.devicememory;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.SearchHistoryEntryDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV18toV19 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV18toV19.class.getName(), "migrating DeviceMemory db ");
        String sql;
        try {
            // FieldId and Timestamp are INTEGER columns and SearchString is TEXT. IF NOT EXISTS
            // leaves an existing table unchanged.
            sql = "CREATE TABLE IF NOT EXISTS SEARCH_HISTORY_ENTRY" +
                    " ('" + SearchHistoryEntryDao.Properties._id.columnName + "' INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE , " +
                    "'" + SearchHistoryEntryDao.Properties.FieldId.columnName + "' INTEGER, " +
                    " '" + SearchHistoryEntryDao.Properties.SearchString.columnName + "' TEXT, " +
                    " '" + SearchHistoryEntryDao.Properties.Timestamp.columnName + "' INTEGER);";
            db.beginTransaction();
            executeCommand(db, sql);
            // Reached only when execSQL succeeds. Otherwise endTransaction rolls back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(MigrationHelperV18toV19.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV18toV19.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
        Log.w(MigrationHelperV18toV19.class.getName(), "migrating DeviceMemory db success");
    }

    private void executeCommand(SQLiteDatabase db, String sql) {
        Log.d(MigrationHelperV18toV19.class.getName(), sql);
        db.execSQL(sql);
    }
}
