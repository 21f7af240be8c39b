/*
 * Adds a nullable TEXT column, named by DeliveryNoteDao's CustomerIdent property, to
 * DELIVERY_NOTE. onUpgrade opens and ends the transaction, and the helper called in between marks
 * it successful only after the ALTER has run, so the three calls must stay in this order.
 */
package de.garbenor.farmpilot.app.greendao.migration.devicememory;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNoteDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV50toV51 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV50toV51.class.getName(), "migrating DeviceMemory db ");

        db.beginTransaction();
        addColumnCustomerIdentToDeliveryNote(db);
        // Commits if the helper marked success and otherwise rolls the ALTER back; the success
        // message below is logged in both cases.
        db.endTransaction();

        Log.w(MigrationHelperV50toV51.class.getName(), "migrating DeviceMemory db success");
    }

    private void executeCommand (SQLiteDatabase db, String command){
        Log.d(MigrationHelperV50toV51.class.getName(), command);
        db.execSQL(command);
    }

    private void addColumnCustomerIdentToDeliveryNote(SQLiteDatabase db){
        try {
            String command = new StringBuilder("ALTER TABLE ")
                    .append("DELIVERY_NOTE")
                    .append(" ADD '")
                    .append(DeliveryNoteDao.Properties.CustomerIdent.columnName)
                    .append("'")
                    .append(" TEXT")
                    .toString();
            // An exception here, for example from a column that already exists, skips
            // setTransactionSuccessful and is caught and logged.
            executeCommand(db, command);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(MigrationHelperV31toV32.class.getName(), "migrating DeviceMemory db FAILED");
            Log.e(MigrationHelperV31toV32.class.getName(), e.getMessage());
        }
    }
}
