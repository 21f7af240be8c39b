/*
 * Adds four nullable TEXT columns to existing ISO-XML tables, one to TASK and three to PARTFIELD,
 * inside a single transaction. onUpgrade runs the ALTER statements in order through
 * executeCommand, which logs each statement at debug level before executing it. If any statement
 * throws, the error is logged and the transaction ends without being marked successful, so none of
 * the four columns remain.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;
import de.greenrobot.dao.Property;

public class MigrationHelperV22toV23 extends AbstractMigrationHelper {

    /**
     * Column descriptors declared here instead of read from PartfieldDao. Only their columnName is
     * read, and of these six only RefPoint2Id and RefPoint2Name are referenced in this class.
     */
    public static final Property RefPoint2Id = new Property(23, String.class, "refPoint2Id", false, "REF_POINT2_ID");
    public static final Property RefPoint2Name = new Property(24, String.class, "refPoint2Name", false, "REF_POINT2_NAME");
    public static final Property RefPoint1Latitude = new Property(5, Double.class, "refPoint1Latitude", false, "REF_POINT1_LATITUDE");
    public static final Property RefPoint1Longitude = new Property(6, Double.class, "refPoint1Longitude", false, "REF_POINT1_LONGITUDE");
    public static final Property RefPoint2Latitude = new Property(7, Double.class, "refPoint2Latitude", false, "REF_POINT2_LATITUDE");
    public static final Property RefPoint2Longitude = new Property(8, Double.class, "refPoint2Longitude", false, "REF_POINT2_LONGITUDE");

    public MigrationHelperV22toV23() {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV22toV23.class.getName(), "migrating isoxml db ");
        db.beginTransaction();
        try {
            executeCommand(db, "ALTER TABLE TASK ADD '" + TaskDao.Properties.PlannedLoadingDate.columnName + "' TEXT");
            executeCommand(db, "ALTER TABLE PARTFIELD ADD '" + PartfieldDao.Properties.LocationName.columnName + "' TEXT");
            executeCommand(db, "ALTER TABLE PARTFIELD ADD '" + RefPoint2Id.columnName + "' TEXT");
            executeCommand(db, "ALTER TABLE PARTFIELD ADD '" + RefPoint2Name.columnName + "' TEXT");
            // Success is marked only after all four statements have run, so endTransaction commits
            // them together or not at all.
            db.setTransactionSuccessful();
            Log.w(MigrationHelperV22toV23.class.getName(), "migrating isoxml db success");
        } catch (Exception e) {
            Log.e(MigrationHelperV22toV23.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV22toV23.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Every statement goes through here, so each SQL string that is executed also appears in the
     * debug log.
     */
    private void executeCommand(SQLiteDatabase db, String command) {
        Log.d(MigrationHelperV22toV23.class.getName(), command);
        db.execSQL(command);
    }
}
