/*
 * Schema step from version 15 to 16 that creates the MESSAGE table. It takes the column names from
 * MessageDao.Properties so they match the columns the DAO uses.
 */
package de.garbenor.farmpilot.app.greendao.migration.devicememory;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.MessageDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV15toV16 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV15toV16.class.getName(), "migrating DeviceMemory db ");
        String sql;
        try {
            // IF NOT EXISTS leaves an existing MESSAGE table untouched. The TIMESTAMP column name
            // is a literal here, not a Properties value.
            sql = "CREATE TABLE IF NOT EXISTS MESSAGE" +
                    " ('" + MessageDao.Properties._id.columnName + "' INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE , " +
                    "'" + MessageDao.Properties.Sender.columnName + "' TEXT, " +
                    " '" + MessageDao.Properties.Message.columnName + "' TEXT, " +
                    " '" + MessageDao.Properties.Latitude.columnName + "' REAL, " +
                    " '" + MessageDao.Properties.Longitude.columnName + "' REAL, " +
                    " '" + MessageDao.Properties.Direction.columnName + "' INTEGER, " +
                    " 'TIMESTAMP' INTEGER);";
            db.beginTransaction();
            executeCommand(db, sql);
            // If execSQL throws, this call is skipped, and endTransaction then rolls the statement
            // back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(MigrationHelperV15toV16.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV15toV16.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
        Log.w(MigrationHelperV15toV16.class.getName(), "migrating DeviceMemory db success");
    }

    /**
     * Logs the SQL text at debug level, then runs it.
     */
    private void executeCommand(SQLiteDatabase db, String sql) {
        Log.d(MigrationHelperV15toV16.class.getName(), sql);
        db.execSQL(sql);
    }
}
