/*
 * Adds a ReceiverId TEXT column to MESSAGE and creates the DELIVERY_NOTE table. The column is
 * added first, in a transaction of its own whose failure is caught and logged. The table is then
 * created inside a second transaction opened by onUpgrade, where an exception from CREATE TABLE is
 * not caught and leaves onUpgrade. Column names come from the DeliveryNoteDao and MessageDao
 * properties, so the SQL matches the generated DAOs.
 */
package de.garbenor.farmpilot.app.greendao.migration.devicememory;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNoteDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.MessageDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV41toV42 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV41toV42.class.getName(), "migrating devicememory db ");

        addColumnReceiverIdToMessage (db);
        // createDeliveryNoteTable does no transaction handling of its own and relies on this one
        // around it.
        db.beginTransaction();
        createDeliveryNoteTable(db);
        db.setTransactionSuccessful();
        db.endTransaction();

        Log.w(MigrationHelperV41toV42.class.getName(), "migrating devicememory db success");
    }

    private void executeCommand (SQLiteDatabase db, String command){
        Log.d(MigrationHelperV41toV42.class.getName(), command);
        db.execSQL(command);
    }


    private void createDeliveryNoteTable (SQLiteDatabase db) {
        // Declared types follow SQLite affinity rules. STRING contains none of INT, CHAR, CLOB,
        // TEXT, BLOB, REAL, FLOA or DOUB, so those columns get NUMERIC affinity and a text value
        // such as '42' is stored as the integer 42. _id is INTEGER PRIMARY KEY AUTOINCREMENT, so
        // SQLite assigns ids and does not reuse those of deleted rows. LKW_ID is written as a
        // literal name rather than a DAO property; the V51toV52 migration later copies it into
        // VEHICLE_ID.
        String command = "CREATE TABLE DELIVERY_NOTE (" +
                "\"" + DeliveryNoteDao.Properties._id.columnName + "\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," +
                "\"" + DeliveryNoteDao.Properties.IdRef.columnName + "\" STRING," +
                "\"" + DeliveryNoteDao.Properties.Pk.columnName +"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.Canceled.columnName + "\" INTEGER," +
                "\"" + DeliveryNoteDao.Properties.CreationDate.columnName + "\" INTEGER," +
                "\"LKW_ID\" STRING," +
                "\"" + DeliveryNoteDao.Properties.ChargeAmount.columnName +"\" INTEGER," +
                "\"" + DeliveryNoteDao.Properties.ChargeUnit.columnName+"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.ChargeItemDescription.columnName+"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.Measure.columnName+"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.DestinationCompanyName.columnName + "\" STRING," +
                "\"" + DeliveryNoteDao.Properties.DestinationContactName.columnName +"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.DestinationPostCode.columnName +"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.DestinationStreet.columnName +"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.DestinationCountryCode.columnName +"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.DestinationCity.columnName +"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.ClientCompanyName.columnName +"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.ClientPostCode.columnName +"\" INTEGER," +
                "\"" + DeliveryNoteDao.Properties.ClientCity.columnName +"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.ClientStreet.columnName +"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.ClientCountryCode.columnName + "\" STRING," +
                "\"" + DeliveryNoteDao.Properties.FieldDescription.columnName +"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.FieldSize.columnName +"\" REAL," +
                "\"" + DeliveryNoteDao.Properties.GrowerFullName.columnName +"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.GrowerStreet.columnName +"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.GrowerPostCode.columnName +"\" INTEGER," +
                "\"" + DeliveryNoteDao.Properties.GrowerCity.columnName +"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.GrowerCountryCode.columnName +"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.GrowerTelNumber.columnName +"\" STRING," +
                "\"" + DeliveryNoteDao.Properties.GrowerMobileNumber.columnName +"\" STRING" +
                ");";
        // Throws on failure, for example when DELIVERY_NOTE already exists, and the exception
        // reaches onUpgrade unhandled.
        executeCommand(db, command);
    }

    private void addColumnReceiverIdToMessage (SQLiteDatabase db){
        try {
            // Adds to MESSAGE a nullable TEXT column named by the ReceiverId property; existing
            // rows get NULL.
            String command = new StringBuilder("ALTER TABLE ")
                    .append("MESSAGE")
                    .append(" ADD '")
                    .append(MessageDao.Properties.ReceiverId.columnName)
                    .append("'")
                    .append(" TEXT")
                    .toString();

            db.beginTransaction();
            executeCommand(db, command);
            // Without this mark, the finally block's endTransaction rolls back, so a failed ALTER
            // leaves MESSAGE unchanged.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(MigrationHelperV41toV42.class.getName(), "migrating DeviceMemory db FAILED");
            Log.e(MigrationHelperV41toV42.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
    }
}
