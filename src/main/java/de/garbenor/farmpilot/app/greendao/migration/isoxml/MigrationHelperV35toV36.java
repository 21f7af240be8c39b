/*
 * Adds six DOUBLE columns to TASK for the bounding box and center point, then copies those values
 * from the PARTFIELD row each task refers to. The columns are added and filled inside one
 * transaction, so a failure in the UPDATE also undoes the ALTER TABLE statements. The exception is
 * only logged, not rethrown.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

/**
 * Add to the Task table, center point and min/max latitude/longitude values.
 * This class fill task min/center/max latitude and longitude with corresponding values from the
 * Task Partfield.
 */
public class MigrationHelperV35toV36 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV35toV36.class.getName(), "migrating isoxml db ");
        try {
            db.beginTransaction();

            // The columns must exist before the UPDATE below, which writes into them.
            db.execSQL("ALTER TABLE TASK ADD COLUMN MIN_POINT_LATITUDE DOUBLE");
            db.execSQL("ALTER TABLE TASK ADD COLUMN MIN_POINT_LONGITUDE DOUBLE");
            db.execSQL("ALTER TABLE TASK ADD COLUMN MAX_POINT_LATITUDE DOUBLE");
            db.execSQL("ALTER TABLE TASK ADD COLUMN MAX_POINT_LONGITUDE DOUBLE");
            db.execSQL("ALTER TABLE TASK ADD COLUMN CENTER_LATITUDE DOUBLE");
            db.execSQL("ALTER TABLE TASK ADD COLUMN CENTER_LONGITUDE DOUBLE");

            // Each assignment is a scalar subquery that matches PARTFIELD.ID_REF against the
            // task's partfield reference. A task with no matching partfield gets NULL in all six
            // columns.
            executeCommand(db, "UPDATE TASK " +
                    "SET " +
                    "CENTER_LATITUDE = (SELECT CENTER_LATITUDE FROM PARTFIELD WHERE ID_REF = PARTFIELD_ID_REF) , " +
                    "CENTER_LONGITUDE = (SELECT CENTER_LONGITUDE FROM PARTFIELD WHERE ID_REF = PARTFIELD_ID_REF) , " +
                    "MIN_POINT_LATITUDE = (SELECT MIN_POINT_LATITUDE FROM PARTFIELD WHERE ID_REF = PARTFIELD_ID_REF) , " +
                    "MAX_POINT_LATITUDE = (SELECT MAX_POINT_LATITUDE FROM PARTFIELD WHERE ID_REF = PARTFIELD_ID_REF) , " +
                    "MIN_POINT_LONGITUDE = (SELECT MIN_POINT_LONGITUDE FROM PARTFIELD WHERE ID_REF = PARTFIELD_ID_REF) , " +
                    "MAX_POINT_LONGITUDE = (SELECT MAX_POINT_LONGITUDE FROM PARTFIELD WHERE ID_REF = PARTFIELD_ID_REF)");

            // Without this call, endTransaction rolls the whole step back.
            db.setTransactionSuccessful();
            Log.w(MigrationHelperV35toV36.class.getName(), "migrating isoxml db success");

        } catch (Exception ex) {
            Log.e(MigrationHelperV35toV36.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV35toV36.class.getName(), ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Logs the statement at debug level before running it.
     */
    private void executeCommand(SQLiteDatabase db, String sql) {
        Log.d(MigrationHelperV35toV36.class.getName(), sql);
        db.execSQL(sql);
    }
}
