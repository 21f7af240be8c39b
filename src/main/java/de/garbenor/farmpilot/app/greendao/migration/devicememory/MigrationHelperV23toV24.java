/*
 * Adds a nullable TEXT column, named by MessageDao's Receiver property, to the MESSAGE table of
 * the device-memory database. onUpgrade logs, delegates to addColumnMessageReceiver, then logs
 * again. The column change runs in its own transaction, and any exception from it is caught and
 * logged, so onUpgrade returns normally either way.
 */
package de.garbenor.farmpilot.app.greendao.migration.devicememory;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.MessageDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV23toV24 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV23toV24.class.getName(), "migrating DeviceMemory db ");

        addColumnMessageReceiver (db);

        Log.w(MigrationHelperV23toV24.class.getName(), "migrating DeviceMemory db success");
    }

    private void executeCommand (SQLiteDatabase db, String command){
        Log.d(MigrationHelperV23toV24.class.getName(), command);
        db.execSQL(command);
    }

    private void addColumnMessageReceiver(SQLiteDatabase db){
        try {
            // No DEFAULT is given, so existing MESSAGE rows get NULL in the new column.
            String command = new StringBuilder("ALTER TABLE ")
                    .append("MESSAGE")
                    .append(" ADD '")
                    .append(MessageDao.Properties.Receiver.columnName)
                    .append("'")
                    .append(" TEXT")
                    .toString();

            db.beginTransaction();
            executeCommand(db, command);
            // Reached only if execSQL did not throw. Without this mark, endTransaction in the
            // finally block rolls the ALTER back, as happens when the column already exists.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(MigrationHelperV23toV24.class.getName(), "migrating DeviceMemory db FAILED");
            Log.e(MigrationHelperV23toV24.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
    }
}
