/*
 * Schema step from version 21 to 22 that creates LOGIN_ENTRY, then copies the current login from
 * AppStatus into it. createNewTable runs before insertValue because the insert needs the table.
 * Each of the two runs in its own transaction, so a failed insert does not undo the table. A
 * failure in either is logged and not rethrown. The insert happens only when a non-empty user name
 * exists, and the credentials are passed as bound arguments.
 */
package de.garbenor.farmpilot.app.greendao.migration.devicememory;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.LoginEntryDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV21toV22 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        String tag = MigrationHelperV21toV22.class.getName();
        Log.w(tag, "migrating DeviceMemory db ");
        createNewTable(db);
        insertValue(db);

        Log.w(tag, "migrating DeviceMemory db success");
    }

    private void insertValue(SQLiteDatabase db) {
        AppStatus status = AppStatus.getInstance();
        String user = status.getLoginUserName();
        String password = status.getLoginUserPassword();
        // Skips the insert when user is null or an empty string. The password is not checked, so a
        // null password is stored as NULL.
        if (user != null && user.length() > 0) {
            String sql;
            try {
                // _id is left out, so AUTOINCREMENT assigns it. The two placeholders take user and
                // password, in that order.
                sql = "INSERT INTO LOGIN_ENTRY" +
                        " ('" + LoginEntryDao.Properties.User.columnName + "', " +
                        " '" + LoginEntryDao.Properties.Password.columnName + "')" +
                        " VALUES (?,?);";
                db.beginTransaction();
                executeCommand(db, sql, new Object[]{user, password});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(MigrationHelperV21toV22.class.getName(), "insert Values DeviceMemory db FAILED");
                Log.e(MigrationHelperV21toV22.class.getName(), e.getMessage());
            } finally {
                db.endTransaction();
            }
        }
    }

    private void createNewTable(SQLiteDatabase db) {
        String sql;
        try {
            // Creates three columns: the AUTOINCREMENT key, then User and Password, both TEXT.
            sql = "CREATE TABLE IF NOT EXISTS LOGIN_ENTRY" +
                    " ('" + LoginEntryDao.Properties._id.columnName + "' INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE , " +
                    "'" + LoginEntryDao.Properties.User.columnName + "' TEXT, " +
                    " '" + LoginEntryDao.Properties.Password.columnName + "' TEXT);";
            db.beginTransaction();
            executeCommand(db, sql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(MigrationHelperV21toV22.class.getName(), "migrating DeviceMemory db FAILED");
            Log.e(MigrationHelperV21toV22.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Logs the SQL at debug level and runs it with no arguments.
     */
    private void executeCommand(SQLiteDatabase db, String sql) {
        Log.d(MigrationHelperV21toV22.class.getName(), sql);
        db.execSQL(sql);
    }

    // values are bound as arguments so they are neither part of the SQL text nor logged
    private void executeCommand(SQLiteDatabase db, String sql, Object[] bindArgs) {
        Log.d(MigrationHelperV21toV22.class.getName(), sql);
        db.execSQL(sql, bindArgs);
    }
}
