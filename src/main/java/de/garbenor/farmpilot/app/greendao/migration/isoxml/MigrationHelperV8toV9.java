/*
 * Adds three TEXT columns named after PartfieldDao's CropType, CropTypeName and CropGroup
 * properties to PARTFIELD for the step from schema 8 to 9. They share one transaction, so if any
 * ALTER throws, the exception message is logged and none of the three columns remain.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV8toV9 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV8toV9.class.getName(), "migrating isoxml db ");

        db.beginTransaction();
        try {
            executeCommand(db, "ALTER TABLE PARTFIELD ADD '" + PartfieldDao.Properties.CropType.columnName + "' TEXT");
            executeCommand(db, "ALTER TABLE PARTFIELD ADD '" + PartfieldDao.Properties.CropTypeName.columnName + "' TEXT");
            executeCommand(db, "ALTER TABLE PARTFIELD ADD '" + PartfieldDao.Properties.CropGroup.columnName + "' TEXT");
            // Commits only when all three ALTER statements ran.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(MigrationHelperV8toV9.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
        Log.w(MigrationHelperV8toV9.class.getName(), "migrating isoxml db success");
    }

    /**
     * Logs each statement at debug level before executing it.
     */
    private void executeCommand(final SQLiteDatabase db, final String command) {
        Log.d(MigrationHelperV8toV9.class.getName(), command);
        db.execSQL(command);
    }

}
