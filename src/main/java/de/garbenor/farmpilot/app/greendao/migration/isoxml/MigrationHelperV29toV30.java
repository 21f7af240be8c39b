/*
 * Adds a TASK column and moves the four per-task SZ number columns into an SZ_FILTER table that
 * holds one row per value. In one transaction, onUpgrade adds the column, creates SZ_FILTER and an
 * identically shaped SZ_VARIABLE table, and runs one copy per SZ column. The tables must exist
 * before the copies run, and an exception rolls back all steps.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV29toV30 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV29toV30.class.getName(), "migrating isoxml db ");
        try {
            db.beginTransaction();
            addSzExternalPartFieldId(db);
            createSzFilterTable(db);
            createSzValuesTable(db);
            // Positions 0 to 3 keep the column order vehicle, round, planning, route.
            migrateSzFilters(db, "SZ_VEHICLE_NUMBER", 0);
            migrateSzFilters(db, "SZ_ROUND_NUMBER", 1);
            migrateSzFilters(db, "SZ_PLANING_NUMBER", 2);
            migrateSzFilters(db, "SZ_ROUTE_NUMBER", 3);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(MigrationHelperV29toV30.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV29toV30.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
        Log.w(MigrationHelperV29toV30.class.getName(), "migrating isoxml db success");
    }

    private void executeCommand(SQLiteDatabase db, String command) {
        Log.d(MigrationHelperV29toV30.class.getName(), command);
        db.execSQL(command);
    }

    /**
     * Inserts one SZ_FILTER row for each task whose given column is neither NULL nor empty. VALUE
     * comes from that column, POSITION is the value passed in, TASK_ID_REF is the task's IdRef,
     * and LABEL stays NULL. For example, SZ_VEHICLE_NUMBER '12' yields VALUE '12' with POSITION 0,
     * while '' yields no row.
     */
    private void migrateSzFilters(SQLiteDatabase db, String szAttribute, int position) {
        executeCommand(db, "INSERT INTO SZ_FILTER" +
                " (VALUE" +
                " , POSITION" +
                ", TASK_ID_REF) " +
                "SELECT " + szAttribute + ", " + position + ", " + TaskDao.Properties.IdRef.columnName +
                " FROM TASK" +
                " WHERE " + szAttribute + " NOT NULL AND " + szAttribute + " != \"\"");
    }

    /**
     * SZ_VARIABLE is created empty, and no step in this migration fills it.
     */
    private void createSzValuesTable(SQLiteDatabase db) {
        executeCommand(db, "CREATE TABLE SZ_VARIABLE (" +
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," +
                "\"LABEL\" TEXT," +
                "\"VALUE\" TEXT," +
                "\"POSITION\" INTEGER," +
                "\"TASK_ID_REF\" TEXT" +
                ");");
    }

    private void createSzFilterTable(SQLiteDatabase db) {
        executeCommand(db, "CREATE TABLE SZ_FILTER (" +
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," +
                "\"LABEL\" TEXT," +
                "\"VALUE\" TEXT," +
                "\"POSITION\" INTEGER," +
                "\"TASK_ID_REF\" TEXT" +
                ");");
    }

    private void addSzExternalPartFieldId(SQLiteDatabase db) {
        // DEFAULT '' gives existing tasks an empty string rather than NULL in the new column.
        executeCommand(db, "ALTER TABLE TASK ADD COLUMN " + TaskDao.Properties.SzExternalPartFieldId.columnName + " TEXT DEFAULT ''");
    }
}
