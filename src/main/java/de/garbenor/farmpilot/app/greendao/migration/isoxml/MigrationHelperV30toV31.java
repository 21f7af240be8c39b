/*
 * Rebuilds the TASK table so several flag and status columns carry DEFAULT values, since SQLite
 * cannot change an existing column's default in place. A temporary table is created with the new
 * definitions and filled from TASK. TASK is then dropped and the copy renamed, all inside one
 * transaction so a failure at any step rolls back to the old table.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

/**
 * Rebuilds the TASK table with column defaults and copies the existing tasks into it.
 */
public class MigrationHelperV30toV31 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV30toV31.class.getName(), "migrating isoxml db ");
        try {
            db.beginTransaction();
            // Column order here must match the SELECT list below, because INSERT ... SELECT
            // without a column list fills columns by position. The defaults only affect later
            // inserts that omit a column, so copied rows keep their values, NULLs included.
            executeCommand(db, "CREATE TABLE 'TMPTASK' ('_ID' INTEGER UNIQUE,'ID_REF' TEXT PRIMARY KEY UNIQUE,'STATUS' INTEGER,'DESCRIPTION' TEXT,'CUSTOMER_ID_REF' TEXT,'FARM_ID_REF' TEXT,'PARTFIELD_ID_REF' TEXT,'COMMENT_ALLOCATION' TEXT,'SZ_COMBINATION_NUMBER' TEXT, 'STARTDATE' TEXT,'SEQUENCE_NUMBER' INTEGER, 'HAS_USER_CHANGED_STATUS' INTEGER DEFAULT 0, 'UPDATED' INTEGER DEFAULT 0, 'IS_WORKED_BY_MASTER' INTEGER DEFAULT 0, 'IS_WORKED_BY_PARTNER' INTEGER DEFAULT 0, 'TASK_SURFACE_AREA' TEXT, 'RECEPTION_PLANT_NO' TEXT, 'PLANNED_HANDLES' TEXT, 'IS_PARTIAL_TASK' INTEGER DEFAULT 0, 'ID_OF_CLAIMING_VEHICLE' TEXT, 'NZ_LOADER_STATUS' INTEGER DEFAULT -1, 'NZ_PILE_COVERING_STATUS' INTEGER DEFAULT -1, 'SZ_WORKFLOW_STATUS' INTEGER DEFAULT -1, 'PLANNED_LOADING_DATE' TEXT, 'NZ_IS_LOADING_FINISHED' INTEGER DEFAULT 0, 'SZ_EXTERNAL_PART_FIELD_ID' TEXT);");

            //copy existing tasks into the rebuilt table
            executeCommand(db, "INSERT INTO TMPTASK SELECT _ID, ID_REF, STATUS, DESCRIPTION, CUSTOMER_ID_REF, FARM_ID_REF, PARTFIELD_ID_REF, COMMENT_ALLOCATION, SZ_COMBINATION_NUMBER, STARTDATE, SEQUENCE_NUMBER, HAS_USER_CHANGED_STATUS, UPDATED, IS_WORKED_BY_MASTER, IS_WORKED_BY_PARTNER, TASK_SURFACE_AREA, RECEPTION_PLANT_NO, PLANNED_HANDLES, IS_PARTIAL_TASK, ID_OF_CLAIMING_VEHICLE, NZ_LOADER_STATUS, NZ_PILE_COVERING_STATUS, SZ_WORKFLOW_STATUS, PLANNED_LOADING_DATE, NZ_IS_LOADING_FINISHED, SZ_EXTERNAL_PART_FIELD_ID FROM TASK");
            // Runs only after the copy succeeded; if the copy throws, this drop is skipped and the
            // rollback keeps TASK intact.
            executeCommand(db, "DROP TABLE TASK");
            executeCommand(db, "ALTER TABLE TMPTASK RENAME TO TASK");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(MigrationHelperV30toV31.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV30toV31.class.getName(), e.getMessage());
        } finally {
            // Commits if setTransactionSuccessful was reached, otherwise rolls back every
            // statement above.
            db.endTransaction();
        }
        Log.w(MigrationHelperV30toV31.class.getName(), "migrating isoxml db success");
    }


    private void executeCommand(SQLiteDatabase db, String cmd) {
        Log.d(MigrationHelperV30toV31.class.getName(), cmd);
        db.execSQL(cmd);
    }

}
