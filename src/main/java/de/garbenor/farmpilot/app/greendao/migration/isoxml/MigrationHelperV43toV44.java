/*
 * Adds two TEXT columns for a second phone and mobile number to CUSTOMER in one transaction, so
 * they commit together; existing customers get NULL in both.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.CustomerDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

/**
 * Add the Phone2 and Mobile2 columns at the Customer table.
 */
public class MigrationHelperV43toV44 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV43toV44.class.getName(), "migrating isoxml db ");
        // With no try/finally, if either ALTER TABLE throws, endTransaction is skipped and the
        // exception reaches the caller.
        db.beginTransaction();
        executeCommand(db, "ALTER TABLE CUSTOMER ADD '" + CustomerDao.Properties.Phone2.columnName + "' TEXT");
        executeCommand(db, "ALTER TABLE CUSTOMER ADD '" + CustomerDao.Properties.Mobile2.columnName + "' TEXT");
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.w(MigrationHelperV43toV44.class.getName(), "migrating isoxml db success");
    }


    /**
     * Logs each statement at debug level before executing it.
     */
    private void executeCommand(SQLiteDatabase db, String sql) {
        Log.d(MigrationHelperV43toV44.class.getName(), sql);
        db.execSQL(sql);
    }

}
