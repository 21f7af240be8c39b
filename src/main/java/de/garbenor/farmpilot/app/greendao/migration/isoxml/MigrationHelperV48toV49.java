/*
 * Adds a TEXT column named after PartfieldDao's District property to PARTFIELD for the step from
 * schema 48 to 49, inside a transaction.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV48toV49 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV48toV49.class.getName(), "migrating isoxml db ");

        db.beginTransaction();
        executeCommand(db, "ALTER TABLE PARTFIELD ADD '" + PartfieldDao.Properties.District.columnName + "' TEXT");
        // Marking the transaction successful before endTransaction is what makes it commit rather
        // than roll back.
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.w(MigrationHelperV48toV49.class.getName(), "migrating isoxml db success");

    }

    /**
     * Logs each statement at debug level before executing it.
     */
    private void executeCommand(final SQLiteDatabase db, final String command) {
        Log.d(MigrationHelperV48toV49.class.getName(), command);
        db.execSQL(command);
    }

}
