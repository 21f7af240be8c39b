/*
 * Rebuilds DELIVERY_NOTE to rename LKW_ID to VEHICLE_ID, add LKW_NAME and LKW_LICENSE_PLATE
 * columns, and change several declared types. onUpgrade opens one transaction around
 * renameLkwIdAndAddColumns, which renames the old table, creates the new one, copies the rows and
 * drops the old table. An exception from any of those four statements is caught in onUpgrade and
 * logged, and the transaction is rolled back by ending it unmarked, which leaves the old table in
 * place. The success message is logged after either outcome.
 */
package de.garbenor.farmpilot.app.greendao.migration.devicememory;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV51toV52 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV51toV52.class.getName(), "migrating DeviceMemory db ");
        db.beginTransaction();
        try {
            renameLkwIdAndAddColumns(db);
            // Reached only when all four statements succeeded. An exception skips it, so
            // endTransaction undoes the rename and the table is not left half-migrated.
            db.setTransactionSuccessful();
        } catch (Exception e){
            Log.e(MigrationHelperV51toV52.class.getName(), "migrating DeviceMemory db FAILED");
            Log.e(MigrationHelperV51toV52.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }

        Log.w(MigrationHelperV51toV52.class.getName(), "migrating DeviceMemory db success");
    }

    private void renameLkwIdAndAddColumns(SQLiteDatabase db) {
        // Renaming first frees the name DELIVERY_NOTE for the new table while keeping the old rows
        // readable for the copy.
        String command = "ALTER TABLE DELIVERY_NOTE RENAME TO DELIVERY_NOTE_TEMP";
        executeCommand(db, command);

        // This is the same name the rename above used; the INSERT reads from it and the DROP
        // removes it.
        String oldDeliveryNote = "DELIVERY_NOTE_TEMP";

        // Added LKW_NAME and LKW_LICENSE_PLATE columns to delivery note
        // Rename LKW_ID to VEHICLE_ID
        command =
                "CREATE TABLE \"DELIVERY_NOTE\" (\"_ID\" INTEGER PRIMARY KEY UNIQUE ," +
                        "\"ID_REF\" TEXT," +
                        "\"PK\" TEXT," +
                        "\"CANCELED\" INTEGER," +
                        "\"CREATION_DATE\" INTEGER," +
                        "\"VEHICLE_ID\" TEXT," +
                        "\"CHARGE_AMOUNT\" REAL," +
                        "\"CHARGE_UNIT\" TEXT," +
                        "\"CHARGE_ITEM_DESCRIPTION\" TEXT," +
                        "\"MEASURE\" TEXT," +
                        "\"DESTINATION_COMPANY_NAME\" TEXT," +
                        "\"DESTINATION_CONTACT_NAME\" TEXT," +
                        "\"DESTINATION_POST_CODE\" TEXT," +
                        "\"DESTINATION_STREET\" TEXT," +
                        "\"DESTINATION_COUNTRY_CODE\" TEXT," +
                        "\"DESTINATION_CITY\" TEXT," +
                        "\"CLIENT_COMPANY_NAME\" TEXT," +
                        "\"CLIENT_POST_CODE\" TEXT," +
                        "\"CLIENT_CITY\" TEXT," +
                        "\"CLIENT_STREET\" TEXT," +
                        "\"CLIENT_COUNTRY_CODE\" TEXT," +
                        "\"FIELD_DESCRIPTION\" TEXT," +
                        "\"FIELD_SIZE\" REAL," +
                        "\"GROWER_FULL_NAME\" TEXT," +
                        "\"GROWER_STREET\" TEXT," +
                        "\"GROWER_POST_CODE\" TEXT," +
                        "\"GROWER_CITY\" TEXT," +
                        "\"GROWER_COUNTRY_CODE\" TEXT," +
                        "\"GROWER_TEL_NUMBER\" TEXT," +
                        "\"GROWER_MOBILE_NUMBER\" TEXT," +
                        "\"CUSTOMER_IDENT\" TEXT," +
                        "\"LKW_NAME\" TEXT," +
                        "\"LKW_LICENSE_PLATE\" TEXT" +
                        ");";

        // Unlike the table it replaces, _ID here has no AUTOINCREMENT, CHARGE_AMOUNT is REAL, and
        // the post codes and former STRING columns are TEXT. Under SQLite affinity, a copied
        // integer post code such as 12345 is stored as the text '12345'. As INTEGER PRIMARY KEY,
        // _ID keeps the copied id values.
        executeCommand(db, command);

        // Columns are matched by position, so LKW_ID's values land in VEHICLE_ID, while LKW_NAME
        // and LKW_LICENSE_PLATE are not listed and start as NULL on every row. CUSTOMER_IDENT is
        // read from the old table, so the column added by the V50toV51 migration must exist there
        // or the statement throws.
        command = "INSERT INTO DELIVERY_NOTE"
                + "(_ID, "
                + "ID_REF, "
                + "PK, "
                + "CANCELED, "
                + "CREATION_DATE, "
                + "VEHICLE_ID, "
                + "CHARGE_AMOUNT, "
                + "CHARGE_UNIT, "
                + "CHARGE_ITEM_DESCRIPTION, "
                + "MEASURE, "
                + "DESTINATION_COMPANY_NAME, "
                + "DESTINATION_CONTACT_NAME, "
                + "DESTINATION_POST_CODE, "
                + "DESTINATION_STREET, "
                + "DESTINATION_COUNTRY_CODE, "
                + "DESTINATION_CITY, "
                + "CLIENT_COMPANY_NAME, "
                + "CLIENT_POST_CODE, "
                + "CLIENT_CITY, "
                + "CLIENT_STREET, "
                + "CLIENT_COUNTRY_CODE, "
                + "FIELD_DESCRIPTION, "
                + "FIELD_SIZE, "
                + "GROWER_FULL_NAME, "
                + "GROWER_STREET, "
                + "GROWER_POST_CODE, "
                + "GROWER_CITY, "
                + "GROWER_COUNTRY_CODE, "
                + "GROWER_TEL_NUMBER, "
                + "GROWER_MOBILE_NUMBER, "
                + "CUSTOMER_IDENT)"
                + " SELECT _ID, "
                + "ID_REF, "
                + "PK, "
                + "CANCELED, "
                + "CREATION_DATE, "
                + "LKW_ID, "
                + "CHARGE_AMOUNT, "
                + "CHARGE_UNIT, "
                + "CHARGE_ITEM_DESCRIPTION, "
                + "MEASURE, "
                + "DESTINATION_COMPANY_NAME, "
                + "DESTINATION_CONTACT_NAME, "
                + "DESTINATION_POST_CODE, "
                + "DESTINATION_STREET, "
                + "DESTINATION_COUNTRY_CODE, "
                + "DESTINATION_CITY, "
                + "CLIENT_COMPANY_NAME, "
                + "CLIENT_POST_CODE, "
                + "CLIENT_CITY, "
                + "CLIENT_STREET, "
                + "CLIENT_COUNTRY_CODE, "
                + "FIELD_DESCRIPTION, "
                + "FIELD_SIZE, "
                + "GROWER_FULL_NAME, "
                + "GROWER_STREET, "
                + "GROWER_POST_CODE, "
                + "GROWER_CITY, "
                + "GROWER_COUNTRY_CODE, "
                + "GROWER_TEL_NUMBER, "
                + "GROWER_MOBILE_NUMBER, "
                + "CUSTOMER_IDENT"
                + " FROM " + oldDeliveryNote;
        executeCommand(db, command);

        // Dropped only after the copy, so when the transaction commits the rows exist in exactly
        // one of the two tables.
        command = "DROP TABLE " + oldDeliveryNote;
        executeCommand(db, command);
    }

    /**
     * Logs each statement at debug level and runs it. execSQL throws on SQL errors, which
     * propagate up to the catch in onUpgrade.
     */
    private void executeCommand(SQLiteDatabase db, String command) {
        Log.d(MigrationHelperV51toV52.class.getName(), command);
        db.execSQL(command);
    }
}
