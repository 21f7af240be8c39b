/*
 * Adds a HAS_USER_CHANGED_STATUS flag to TASK for the step from schema 6 to 7, then rebuilds TASK
 * through a temporary table temp_tasks. The column is added, the new table created, rows copied,
 * the old table dropped and the copy renamed, all in one transaction. It is marked successful only
 * if every statement succeeds; otherwise the exception message is logged and endTransaction rolls
 * everything back.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV6toV7 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV6toV7.class.getName(), "migrating isoxml db ");

        // Recreate TASK through a temporary copy of the table
        db.beginTransaction();
        try {
            // Adding the column first gives TASK the flag, with default 0, before the rebuild
            // starts.
            executeCommand(db, "ALTER TABLE TASK ADD COLUMN '"+ TaskDao.Properties.HasUserChangedStatus.columnName + "' INTEGER DEFAULT 0");
            // The rebuilt table declares ID_REF as a unique primary key and _ID as unique, so
            // duplicate values in either column of the old TASK make the copy throw and the whole
            // step roll back.
            String createDuplicateTable = "CREATE TABLE " + "temp_tasks"
                + "('_ID' INTEGER UNIQUE,"
                + "'ID_REF' TEXT PRIMARY KEY UNIQUE,"
                + "'STATUS' INTEGER,"
                + "'DESCRIPTION' TEXT,"
                + "'CUSTOMER_ID_REF' TEXT,"
                + "'FARM_ID_REF' TEXT,"
                + "'PARTFIELD_ID_REF' TEXT,"
                + "'COMMENT_ALLOCATION' TEXT,"
                + "'SZ_COMBINATION_NUMBER' TEXT,"
                + "'SZ_VEHICLE_NUMBER' TEXT,"
                + "'SZ_ROUND_NUMBER' TEXT,"
                + "'SZ_PLANING_NUMBER' TEXT,"
                + "'SZ_ROUTE_NUMBER' TEXT,"
                + "'STARTDATE' TEXT,"
                + "'SEQUENCE_NUMBER' INTEGER, 'HAS_USER_CHANGED_STATUS' INTEGER DEFAULT 0, 'UPDATED' INTEGER)";

            // The column lists pair up by position: the target ends SEQUENCE_NUMBER, UPDATED,
            // HAS_USER_CHANGED_STATUS and the SELECT ends SEQUENCE_NUMBER, UPDATED, literal 0, so
            // every copied row gets flag 0.
            String copyDataToDuplicate = "INSERT INTO " + "temp_tasks" + " ( "
                + "_ID" + " ," +
                "ID_REF" + " ," +
                "STATUS" + " ," +
                "DESCRIPTION" + " ," +
                "CUSTOMER_ID_REF" + " ," +
                "FARM_ID_REF" + " ," +
                "PARTFIELD_ID_REF" + " ," +
                "COMMENT_ALLOCATION" + " ," +
                "SZ_COMBINATION_NUMBER" + " ," +
                "SZ_VEHICLE_NUMBER" + " ," +
                "SZ_ROUND_NUMBER" + " ," +
                "SZ_PLANING_NUMBER" + " ," +
                "SZ_ROUTE_NUMBER" + " ," +
                "STARTDATE" + " ," +
                "SEQUENCE_NUMBER" + " , " +
                "UPDATED" + " " +
                " ,HAS_USER_CHANGED_STATUS" + " ) " +
                "SELECT " + "_ID" + " ," +
                "ID_REF" + " ," +
                "STATUS" + " ," +
                "DESCRIPTION" + " ," +
                "CUSTOMER_ID_REF" + " ," +
                "FARM_ID_REF" + " ," +
                "PARTFIELD_ID_REF" + " ," +
                "COMMENT_ALLOCATION" + " ," +
                "SZ_COMBINATION_NUMBER" + " ," +
                "SZ_VEHICLE_NUMBER" + " ," +
                "SZ_ROUND_NUMBER" + " ," +
                "SZ_PLANING_NUMBER" + " ," +
                "SZ_ROUTE_NUMBER" + " ," +
                "STARTDATE" + " ," +
                "SEQUENCE_NUMBER" + " , " +
                "UPDATED" + " " +
                ", 0 FROM " + "TASK";

            String deleteOldTable = "DROP TABLE TASK";
            String renameNewTable = "ALTER TABLE " + "temp_tasks" + " RENAME TO " + "TASK";
            // The copy must run while TASK still exists, and the rename can only take the name
            // TASK after the drop frees it.
            executeCommand(db, createDuplicateTable);
            executeCommand(db, copyDataToDuplicate);
            executeCommand(db, deleteOldTable);
            executeCommand(db, renameNewTable);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Reached when any statement throws; setTransactionSuccessful was skipped, so the
            // finally block rolls back.
            Log.e(MigrationHelperV6toV7.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
        Log.w(MigrationHelperV6toV7.class.getName(), "migrating isoxml db success");
    }

    private void executeCommand(final SQLiteDatabase db, final String command) {
        Log.d(MigrationHelperV6toV7.class.getName(), command);
        db.execSQL(command);
    }

}
