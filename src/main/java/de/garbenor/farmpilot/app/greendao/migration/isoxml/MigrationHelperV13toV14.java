/*
 * Migrates the TASK table from schema 13 to 14 by adding a TEXT column,
 * VEHICLE_ID_OF_CLAIMING_PARTNER, inside a transaction; a failure rolls it back and is only
 * logged.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV13toV14 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV13toV14.class.getName(), "migrating isoxml db ");

        db.beginTransaction();
        try {
            // The column name is written as a literal rather than taken from TaskDao, and existing
            // rows read NULL in it.
            executeCommand(db, "ALTER TABLE TASK ADD 'VEHICLE_ID_OF_CLAIMING_PARTNER' TEXT");

            db.setTransactionSuccessful();

            Log.w(MigrationHelperV13toV14.class.getName(), "migrating isoxml db success");
        } catch (Exception e) {
            Log.e(MigrationHelperV13toV14.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV13toV14.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void executeCommand(SQLiteDatabase db, String command) {
        Log.d(MigrationHelperV13toV14.class.getName(), command);
        db.execSQL(command);
    }

}
