/*
 * Adds the FinishedTimeStamp INTEGER column to TASK inside a transaction; existing tasks get NULL.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

/**
 * Add to the Task table, FinishedTimeStamp column
 */
public class MigrationHelperV42toV43 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV42toV43.class.getName(), "migrating isoxml db ");
        // With no try/finally, an exception from the ALTER TABLE skips endTransaction and
        // propagates to the caller.
        db.beginTransaction();
        addColumnToPositionHistoryPoint(db);
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.w(MigrationHelperV42toV43.class.getName(), "migrating isoxml db success");
    }


    /**
     * Logs the SQL at debug level, then runs it.
     */
    private void executeCommand(SQLiteDatabase db, String sql) {
        Log.d(MigrationHelperV42toV43.class.getName(), sql);
        db.execSQL(sql);
    }


    /**
     * Alters TASK, adding the single-quoted column named by TaskDao's FinishedTimeStamp property.
     */
    private void addColumnToPositionHistoryPoint(SQLiteDatabase db) {
        String createColumnQuery = "ALTER TABLE TASK" +
                " ADD '" + TaskDao.Properties.FinishedTimeStamp.columnName + "' INTEGER";

        executeCommand(db, createColumnQuery);
    }
}
