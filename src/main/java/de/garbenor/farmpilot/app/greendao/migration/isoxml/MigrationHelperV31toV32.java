/*
 * Adds SPC measure storage: a new SPC_MEASURE table, two PARTFIELD columns and one TASK column,
 * applied in sequence inside one transaction so any failing statement rolls back all of them.
 * Column names come from the generated DAO property constants, which keeps the schema in step with
 * what the DAOs read and write.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

/**
 * Version 32 of isoxml contains the SpcMeasure table, the SPC measure columns of PARTFIELD
 * and the DAY_TOUR_ORDER_NUMBER column of TASK.
 */
public class MigrationHelperV31toV32 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV31toV32.class.getName(), "migrating isoxml db ");
        try {
            db.beginTransaction();
            createSpcMeasureTable(db);
            addSpcMeasureFieldToPartField(db);
            addSpcMeasureDateToPartField(db);
            // Added without a default, so every existing task gets NULL in this column.
            db.execSQL("ALTER TABLE TASK ADD COLUMN " + TaskDao.Properties.DayTourOrderNumber.columnName + " INTEGER");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(MigrationHelperV31toV32.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV31toV32.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
        Log.w(MigrationHelperV31toV32.class.getName(), "migrating isoxml db success");
    }

    private void createSpcMeasureTable(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing the _ID values of deleted rows.
        executeCommand(db, "CREATE TABLE \"SPC_MEASURE\" (\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," +
                "\"ID\" TEXT," +
                "\"NAME\" TEXT," +
                "\"ORDER_NR\" INTEGER);");
    }

    private void addSpcMeasureFieldToPartField(SQLiteDatabase db) {
        executeCommand(db, "ALTER TABLE PARTFIELD ADD COLUMN " + PartfieldDao.Properties.LastSpcMeasureId.columnName + " TEXT DEFAULT null");
    }

    private void addSpcMeasureDateToPartField(SQLiteDatabase db) {
        // Existing partfields get 0 here, while the id column added above starts as NULL.
        executeCommand(db, "ALTER TABLE PARTFIELD ADD COLUMN " + PartfieldDao.Properties.LastSpcMeasureDate.columnName + " INTEGER DEFAULT 0");
    }

    /**
     * Logs each statement at debug level before running it; an SQL error propagates to onUpgrade's
     * catch and skips the remaining steps.
     */
    private void executeCommand(SQLiteDatabase db, String cmd) {
        Log.d(MigrationHelperV31toV32.class.getName(), cmd);
        db.execSQL(cmd);
    }

}
