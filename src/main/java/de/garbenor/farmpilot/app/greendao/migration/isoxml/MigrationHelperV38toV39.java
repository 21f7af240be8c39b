/*
 * Adds two columns in sequence: an INTEGER type column on SPC_MEASURE defaulting to 1, then an
 * INTEGER planned-date column on PARTFIELD defaulting to 0. Only the first runs in its own
 * transaction, with its errors logged and swallowed. The second runs outside it with no handler,
 * so its failure propagates to the caller, and it runs even when the first step failed.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.SpcMeasureDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV38toV39 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV38toV39.class.getName(), "migrating isoxml db ");
        addColumnTypeToSPCMeasure(db);
        addSpcMeasurePlanedDateToPartField(db);
        Log.w(MigrationHelperV38toV39.class.getName(), "migrating isoxml db success");
    }

    private void executeCommand(SQLiteDatabase db, String sql) {
        Log.d(MigrationHelperV38toV39.class.getName(), sql);
        db.execSQL(sql);
    }

    private void addColumnTypeToSPCMeasure(SQLiteDatabase db) {

        try {
            // DEFAULT 1 makes every existing measure read type 1.
            String alterTableSQL = "ALTER TABLE SPC_MEASURE" + " ADD '" + SpcMeasureDao.Properties.Type.columnName + "' INTEGER " + "DEFAULT 1";
            db.beginTransaction();
            executeCommand(db, alterTableSQL);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(MigrationHelperV38toV39.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV38toV39.class.getName(), ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void addSpcMeasurePlanedDateToPartField(SQLiteDatabase db) {
        // DEFAULT 0 fills the date for existing partfields with 0 instead of NULL.
        String sql = "ALTER TABLE PARTFIELD ADD COLUMN " +
                PartfieldDao.Properties.LastSpcMeasurePlanedDate.columnName + " INTEGER DEFAULT 0";
        executeCommand(db, sql);
    }
}
