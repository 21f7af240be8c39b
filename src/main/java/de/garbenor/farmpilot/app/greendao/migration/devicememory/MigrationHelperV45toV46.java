/*
 * Creates the DELIVERY_NOTE_ADDRESS table, taking each column name from the DeliveryNoteAddressDao
 * properties so the schema matches what the generated DAO reads and writes. onUpgrade wraps the
 * single CREATE TABLE in a transaction that it marks successful once the statement has run. Any
 * SQL exception propagates from onUpgrade instead of being caught.
 */
package de.garbenor.farmpilot.app.greendao.migration.devicememory;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNoteAddressDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV45toV46 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV45toV46.class.getName(), "migrating device Memory db ");

        db.beginTransaction();
        createDeliveryNoteAddressTable(db);
        db.setTransactionSuccessful();
        db.endTransaction();

        Log.w(MigrationHelperV45toV46.class.getName(), "migrating device Memory  db success");
    }

    private void createDeliveryNoteAddressTable (SQLiteDatabase db) {
        // _id is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns ids and does not reuse those
        // of deleted rows. ZipCode is declared INTEGER, so a text value like '12345' stored in it
        // becomes the integer 12345. Every other column is TEXT.
        String command = "CREATE TABLE DELIVERY_NOTE_ADDRESS (" +
                "\"" + DeliveryNoteAddressDao.Properties._id.columnName + "\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," +
                "\"" + DeliveryNoteAddressDao.Properties.StreetName.columnName + "\" TEXT," +
                "\"" + DeliveryNoteAddressDao.Properties.StreetNo.columnName +"\" TEXT," +
                "\"" + DeliveryNoteAddressDao.Properties.AdditionalAddress.columnName + "\" TEXT," +
                "\"" + DeliveryNoteAddressDao.Properties.ZipCode.columnName + "\" INTEGER," +
                "\"" + DeliveryNoteAddressDao.Properties.City.columnName +"\" TEXT," +
                "\"" + DeliveryNoteAddressDao.Properties.CountryCode.columnName + "\" TEXT," +
                "\"" + DeliveryNoteAddressDao.Properties.CountryName.columnName +"\" TEXT," +
                "\"" + DeliveryNoteAddressDao.Properties.AddressStatus.columnName + "\" TEXT," +
                "\"" + DeliveryNoteAddressDao.Properties.PrintLine1.columnName + "\" TEXT," +
                "\"" + DeliveryNoteAddressDao.Properties.AddressPk.columnName + "\" TEXT" +
             ");";
        executeCommand(db, command);
    }

    /**
     * Logs each statement at debug level before running it, so a failed migration can be matched
     * to its SQL.
     */
    private void executeCommand (SQLiteDatabase db, String command){
        Log.d(MigrationHelperV45toV46.class.getName(), command);
        db.execSQL(command);
    }

}
