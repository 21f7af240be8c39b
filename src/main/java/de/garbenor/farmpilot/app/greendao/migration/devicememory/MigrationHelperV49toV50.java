/*
 * Rebuilds MESSAGE so that _ID becomes an autoincrementing primary key, collapsing rows that share
 * an _ID, and then marks every message as read. The rename, create, copy, drop and update all run
 * in one transaction that onUpgrade opens and marks successful.
 */
package de.garbenor.farmpilot.app.greendao.migration.devicememory;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.MessageDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV49toV50 extends AbstractMigrationHelper {

    private static final String TABLENAME_TEMP = "MESSAGE_TEMP";

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV49toV50.class.getName(), "migrating DeviceMemory db ");

        db.beginTransaction();
        String command = "ALTER TABLE MESSAGE RENAME TO " + TABLENAME_TEMP;
        executeCommand(db, command);

        command = "CREATE TABLE MESSAGE"
                + "(_ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, "
                + " SENDER TEXT, "
                + " RECEIVER TEXT, "
                + " MESSAGE TEXT, "
                + " LATITUDE REAL, "
                + " LONGITUDE REAL, "
                + " DIRECTION INTEGER, "
                + " CREATION_DATE INTEGER, "
                + " RECEIVED_DATE INTEGER, "
                + " IS_READ INTEGER, "
                + " RECEIVER_ID TEXT )";
        executeCommand(db, command);
        // GROUP BY _ID keeps one row per _ID, so two old rows with _ID 7 yield a single row;
        // without it the insert would fail on the new unique key. IS_READ is not copied and stays
        // NULL until the UPDATE below.
        command = "INSERT INTO MESSAGE(_ID, SENDER, RECEIVER, MESSAGE, LATITUDE, LONGITUDE, DIRECTION, CREATION_DATE, RECEIVED_DATE, RECEIVER_ID) "
                + "SELECT DISTINCT _ID, SENDER, RECEIVER, MESSAGE, LATITUDE, LONGITUDE, DIRECTION, CREATION_DATE, RECEIVED_DATE, RECEIVER_ID FROM " + TABLENAME_TEMP + " group by _ID";
        executeCommand(db, command);
        command = "DROP TABLE " + TABLENAME_TEMP;
        executeCommand(db, command);
        // Runs after the old table is dropped and sets IsRead to 1 on all rows, so no message
        // counts as unread after this migration.
        command = "UPDATE MESSAGE"
                + " SET " + "'" + MessageDao.Properties.IsRead.columnName
                + "' = 1";
        executeCommand(db, command);
        db.setTransactionSuccessful();
        db.endTransaction();

        Log.w(MigrationHelperV49toV50.class.getName(), "migrating DeviceMemory db success");
    }

    private void executeCommand (SQLiteDatabase db, String command){
        Log.d(MigrationHelperV49toV50.class.getName(), command);
        db.execSQL(command);
    }

}
