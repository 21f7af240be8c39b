/*
 * Rebuilds TASK for the step from schema 7 to 8 by creating temp_tasks with the same columns and
 * types as the schema 6-to-7 step, copying every row, dropping TASK and renaming the copy to TASK,
 * all in one transaction. Unlike that step it adds no column and copies HAS_USER_CHANGED_STATUS
 * from the existing rows, so TASK must already have that column.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV7toV8 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV7toV8.class.getName(), "migrating isoxml db ");

        // Recreate TASK through a temporary copy of the table
        db.beginTransaction();
        try {
            // The new table's constraints apply to the copied rows: ID_REF is a unique primary key
            // and _ID is unique, so duplicate values in the old data make the INSERT throw and the
            // transaction roll back.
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

            // Both lists name the same seventeen columns in the same order, ending
            // SEQUENCE_NUMBER, HAS_USER_CHANGED_STATUS, UPDATED, so each value lands in its
            // like-named column.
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
                "HAS_USER_CHANGED_STATUS" + ", " +
                "UPDATED" + " " +
                " ) " +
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
                "HAS_USER_CHANGED_STATUS" + ", " +
                "UPDATED" + " " +
                " FROM " + "TASK";

            String deleteOldTable = "DROP TABLE TASK";
            String renameNewTable = "ALTER TABLE " + "temp_tasks" + " RENAME TO " + "TASK";

            // The copy must run before the drop, and the rename needs the name TASK to be free,
            // hence drop before rename.
            executeCommand(db, createDuplicateTable);
            executeCommand(db, copyDataToDuplicate);
            executeCommand(db, deleteOldTable);
            executeCommand(db, renameNewTable);
            // Reached only after all four statements succeed; without this call endTransaction
            // would discard the rebuild.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Any failure skips setTransactionSuccessful, so the finally block's endTransaction
            // rolls back and TASK stays as it was.
            Log.e(MigrationHelperV7toV8.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
        Log.w(MigrationHelperV7toV8.class.getName(), "migrating isoxml db success");
    }

    private void executeCommand(final SQLiteDatabase db, final String command) {
        Log.d(MigrationHelperV7toV8.class.getName(), command);
        db.execSQL(command);
    }

}
