/*
 * Rebuilds the MESSAGE table with a fixed column list, carrying over existing rows while moving
 * the old TIMESTAMP values into CREATION_DATE and adding an empty RECEIVED_DATE. All four
 * statements run in one transaction in onUpgrade: rename, create, copy, drop.
 */
package de.garbenor.farmpilot.app.greendao.migration.devicememory;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV44toV45 extends AbstractMigrationHelper {

    /**
     * Holds the old MESSAGE rows between the rename and the final DROP.
     */
    private static final String TABLENAME_TEMP = "MESSAGE_TEMP";

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV44toV45.class.getName(), "migrating DeviceMemory db ");

        db.beginTransaction();
        // The rename must come first so the name MESSAGE is free for the new table.
        String command = "ALTER TABLE MESSAGE RENAME TO " + TABLENAME_TEMP;
        executeCommand(db, command);
        command = "CREATE TABLE MESSAGE"
                + "(_ID INTEGER, "
                + "SENDER TEXT, "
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
        // RECEIVED_DATE is not listed, so every copied row gets NULL there. _ID has no key
        // constraint in the new table, so its values are copied as they are, duplicates included.
        command = "INSERT INTO MESSAGE(_ID, SENDER, RECEIVER, MESSAGE, LATITUDE, LONGITUDE, DIRECTION, CREATION_DATE, IS_READ, RECEIVER_ID) "
                + "SELECT _ID, SENDER, RECEIVER, MESSAGE, LATITUDE, LONGITUDE, DIRECTION, TIMESTAMP, IS_READ, RECEIVER_ID FROM " + TABLENAME_TEMP;
        executeCommand(db, command);
        command = "DROP TABLE " + TABLENAME_TEMP;
        executeCommand(db, command);
        db.setTransactionSuccessful();
        db.endTransaction();

        Log.w(MigrationHelperV44toV45.class.getName(), "migrating DeviceMemory db success");
    }

    private void executeCommand (SQLiteDatabase db, String command){
        Log.d(MigrationHelperV44toV45.class.getName(), command);
        db.execSQL(command);
    }

}
