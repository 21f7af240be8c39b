/*
 * Rebuilds POSITION_HISTORY_POINT so it gains the IS_TASK_STARTED column of the generated schema
 * while keeping its rows. The rows are parked in a temporary table, and the table is dropped and
 * recreated through PositionHistoryPointDao. The rows are then copied back, every one is marked as
 * started, and the temporary table is dropped. All of this runs in one transaction, so a failure
 * rolls back every step and is logged.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PositionHistoryPointDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV27toV28 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV27toV28.class.getName(), "migrating DeviceMemory db ");
        addColumnIsTaskStarted(db);
        Log.w(MigrationHelperV27toV28.class.getName(), "migrating DeviceMemory db success");
    }

    private void executeCommand(SQLiteDatabase db, String command) {
        Log.d(MigrationHelperV27toV28.class.getName(), command);
        db.execSQL(command);
    }

    private void addColumnIsTaskStarted(SQLiteDatabase db) {
        try {
            String tempTableName = "TEMP_TABLE_NAME";
            db.beginTransaction();


            // Mirrors the five columns of the old table in order, because SELECT * below copies
            // them by position.
            String createNewTable = "CREATE TABLE \"" +
                    tempTableName +
                    "\" (" +
                    "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," +
                    "\"LATITUDE\" REAL," +
                    "\"LONGITUDE\" REAL," +
                    "\"SEQUENCE_NUMBER\" INTEGER," +
                    "\"TASK_ID_REF\" TEXT" +
                    ");";
            executeCommand(db, createNewTable);

            String copyAllOldDataIntoTempTable = "INSERT INTO " +
                    tempTableName +
                    " SELECT * FROM " +
                    "POSITION_HISTORY_POINT" +
                    ";";
            executeCommand(db, copyAllOldDataIntoTempTable);

            // dropTable with true skips the drop if the table is missing. createTable with false
            // requires that no table of that name exists at this point.
            PositionHistoryPointDao.dropTable(db, true);
            PositionHistoryPointDao.createTable(db, false);

            // The five target columns are named explicitly because the recreated table has more
            // columns than the temporary one, and SELECT * supplies only five.
            String insertIntoNewTable = "INSERT INTO " +
                    "POSITION_HISTORY_POINT" +
                    " (" + String.format("%s, %s, %s, %s, %s", PositionHistoryPointDao.Properties._id.columnName,
                    PositionHistoryPointDao.Properties.Latitude.columnName,
                    PositionHistoryPointDao.Properties.Longitude.columnName,
                    PositionHistoryPointDao.Properties.SequenceNumber.columnName,
                    PositionHistoryPointDao.Properties.TaskIdRef.columnName) + ") " +
                    " SELECT * FROM " +
                    tempTableName +
                    ";";
            executeCommand(db, insertIntoNewTable);

            // Each row copied from the old table gets 1 in the new column.
            String setIsTaskStartedAttributeForAllElement = "UPDATE " +
                    "POSITION_HISTORY_POINT" +
                    " SET \"" +
                    PositionHistoryPointDao.Properties.IsTaskStarted.columnName +
                    "\" = 1;";
            executeCommand(db, setIsTaskStartedAttributeForAllElement);

            String dropTempTable = "DROP TABLE " +
                    tempTableName +
                    ";";
            executeCommand(db, dropTempTable);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(MigrationHelperV27toV28.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV27toV28.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
    }
}
