/*
 * Upgrade step from measure schema 47 to 48 that rebuilds MEASURE_FORM with the same rows,
 * renaming the SUBMITTED column to SUBMITTED_STATUS. It first renames the old table aside and
 * creates the new one under the original name. It then copies every row using explicit column
 * lists and drops the old table, all in one transaction.
 */
package de.garbenor.farmpilot.app.greendao.migration.measure;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;
import de.garbenor.farmpilot.app.greendao.migration.devicememory.MigrationHelperV44toV45;

public class MigrationHelperV47toV48 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        try {
            db.beginTransaction();

            // 1. Sichern der Tabelle
            String tempTableName = "MEASURE_FORM_TEMP";

            // The rename must come first so the new table can take the name MEASURE_FORM; it fails
            // if MEASURE_FORM_TEMP already exists.
            executeCommand(db, "ALTER TABLE MEASURE_FORM RENAME TO " + tempTableName);

            // 2. Anlegen der neuen Tabelle
            String createTable = "CREATE TABLE MEASURE_FORM (\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," +
                    "\"TEMPLATE_GUID\" TEXT," +
                    "\"CUSTOMER_ID_REF\" TEXT," +
                    "\"FARM_ID_REF\" TEXT," +
                    "\"PARTFIELD_ID_REF\" TEXT," +
                    "\"TASK_ID_REF\" TEXT," +
                    "\"MEASURE_XML\" TEXT," +
                    "\"ALL_REQUIRED_FIELDS_FILLED\" INTEGER," +
                    "\"SUBMITTED_STATUS\" INTEGER," +
                    "\"CREATION_DATE\" INTEGER," +
                    "\"SEND_EVENT_VALUE\" TEXT" + ");";

            executeCommand(db, createTable);

            // 3. Füllen der neuen Tabelle mit den Daten aus der alten Table
            String insertSql =
                    "INSERT INTO MEASURE_FORM(_ID, " +
                            "TEMPLATE_GUID, " +
                            "CUSTOMER_ID_REF, " +
                            "FARM_ID_REF, " +
                            "PARTFIELD_ID_REF, " +
                            "TASK_ID_REF, " +
                            "MEASURE_XML, " +
                            "ALL_REQUIRED_FIELDS_FILLED, " +
                            "SUBMITTED_STATUS, " +
                            "CREATION_DATE, " +
                            "SEND_EVENT_VALUE" +
                    ") SELECT _ID, " +
                            "TEMPLATE_GUID, " +
                            "CUSTOMER_ID_REF, " +
                            "FARM_ID_REF, " +
                            "PARTFIELD_ID_REF, " +
                            "TASK_ID_REF, " +
                            "MEASURE_XML, " +
                            "ALL_REQUIRED_FIELDS_FILLED, " +
                            "SUBMITTED, " +
                            "CREATION_DATE, " +
                            "SEND_EVENT_VALUE" +
                    " FROM " + tempTableName;
            // The SELECT needs SUBMITTED and SEND_EVENT_VALUE (added in 41->42) in the old table,
            // and a missing column makes this statement throw. Each row keeps its _ID, and only
            // the listed columns are carried over.
            executeCommand(db, insertSql);

            String dropSql = "DROP TABLE " + tempTableName;
            // The table is dropped only after the copy, so the old rows exist until they are in
            // the new table.
            executeCommand(db, dropSql);

            db.setTransactionSuccessful();
            Log.w(MigrationHelperV44toV45.class.getName(), "migrating DeviceMemory db success");
        } finally {
            // There is no catch, so any failing statement skips setTransactionSuccessful. Rename,
            // create and copy are then undone together, and the exception reaches
            // MeasureOpenHelper.
            db.endTransaction();
        }
    }

    private void executeCommand(SQLiteDatabase db, String statement) {
        Log.d(MigrationHelperV44toV45.class.getName(), statement);
        db.execSQL(statement);
    }
}
