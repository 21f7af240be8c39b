/*
 * Adds two columns to the KML_FILE table of the device-memory database inside one transaction: a
 * TEXT column for the raw XML and an INTEGER column for the render-on-canvas flag. Each column is
 * added by its own helper, which catches and logs its own failure. So one failed ALTER, for
 * instance on a column that already exists, does not stop the other, and the transaction is still
 * committed.
 */
package de.garbenor.farmpilot.app.greendao.migration.devicememory;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlFileDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV52toV53 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV52toV53.class.getName(), "migrating DeviceMemory db ");

        db.beginTransaction();
        try {
            addColumnRawXmlToKmlFile(db);
            // No DEFAULT is given, so rows that already exist read NULL in this column until they
            // are written.
            addColumnRenderOnCanvasToKmlFile(db);

            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e(MigrationHelperV52toV53.class.getName(), "migrating DeviceMemory db FAILED");
            Log.e(MigrationHelperV52toV53.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }

        Log.w(MigrationHelperV52toV53.class.getName(), "migrating DeviceMemory db success");
    }

    private void addColumnRawXmlToKmlFile(SQLiteDatabase db) {
        try {
            executeCommand(db, "ALTER TABLE KML_FILE ADD '" + KmlFileDao.Properties.RawXml.columnName + "' TEXT");

        } catch (Exception e) {
            Log.e(MigrationHelperV31toV32.class.getName(), "migrating DeviceMemory db FAILED");
            Log.e(MigrationHelperV31toV32.class.getName(), e.getMessage());
        }
    }

    private void addColumnRenderOnCanvasToKmlFile(SQLiteDatabase db) {
        try {
            executeCommand(db, "ALTER TABLE KML_FILE ADD '" + KmlFileDao.Properties.RenderOnCanvas.columnName + "' INTEGER");

        } catch (Exception e) {
            Log.e(MigrationHelperV31toV32.class.getName(), "migrating DeviceMemory db FAILED");
            Log.e(MigrationHelperV31toV32.class.getName(), e.getMessage());
        }
    }

    /**
     * Logs each statement at debug level before running it; execSQL throws on SQL errors, and the
     * two callers above catch that.
     */
    private void executeCommand(SQLiteDatabase db, String command) {
        Log.d(MigrationHelperV52toV53.class.getName(), command);
        db.execSQL(command);
    }

}
