/*
 * Adds the Keywords TEXT column to PARTFIELD, naming it from the generated DAO property so it
 * matches what the DAO reads; existing rows get NULL.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV36toV37 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV36toV37.class.getName(), "migrating isoxml db to v37");
        try {
            db.beginTransaction();
            executeCommand(db, "ALTER TABLE PARTFIELD ADD COLUMN '" + PartfieldDao.Properties.Keywords.columnName + "' TEXT");
            db.setTransactionSuccessful();
            Log.w(MigrationHelperV36toV37.class.getName(), "migrating isoxml db success");
        } catch (Exception ex) {
            // The exception is logged but not rethrown, so the upgrade continues without the
            // column, and endTransaction rolls this step back.
            Log.e(MigrationHelperV36toV37.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV36toV37.class.getName(), ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Logs each statement at debug level before executing it.
     */
    private void executeCommand(SQLiteDatabase db, String sql) {
        Log.d(MigrationHelperV36toV37.class.getName(), sql);
        db.execSQL(sql);
    }

}
