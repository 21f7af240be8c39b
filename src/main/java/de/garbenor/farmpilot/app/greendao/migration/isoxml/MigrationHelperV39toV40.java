/*
 * Adds the Role TEXT column to SPC_MEASURE inside its own transaction; existing measures are left
 * NULL.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.SpcMeasureDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV39toV40 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV39toV40.class.getName(), "migrating isoxml db ");
        addColumnRoleToSPCMeasure(db);
        Log.w(MigrationHelperV39toV40.class.getName(), "migrating isoxml db success");
    }

    /**
     * Logs each statement at debug level before executing it.
     */
    private void executeCommand(SQLiteDatabase db, String sql) {
        Log.d(MigrationHelperV39toV40.class.getName(), sql);
        db.execSQL(sql);
    }

    private void addColumnRoleToSPCMeasure(SQLiteDatabase db) {

        try {
            // The column name comes from the generated DAO property and is wrapped in single
            // quotes.
            String alterTableSQL = "ALTER TABLE SPC_MEASURE" + " ADD '" + SpcMeasureDao.Properties.Role.columnName + "' TEXT";
            db.beginTransaction();
            executeCommand(db, alterTableSQL);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Errors are logged and not rethrown, so onUpgrade still logs success; endTransaction
            // then rolls back because setTransactionSuccessful was skipped.
            Log.e(MigrationHelperV39toV40.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV39toV40.class.getName(), ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

}
