/*
 * Schema step from version 19 to 20 that creates the KML_FILE and KML_PLACEMARK tables, with
 * column names taken from KmlFileDao and KmlPlacemarkDao properties. Both CREATE statements run in
 * one transaction, so an error in either one leaves neither table created. The error is logged and
 * not rethrown, so the upgrade loop carries on.
 */
package de.garbenor.farmpilot.app.greendao.migration.devicememory;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlFileDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlPlacemarkDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV19toV20 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV19toV20.class.getName(), "migrating DeviceMemory db ");
        String sqlKmlFile;
        String sqlKmlPlaceMark;
        try {

            // IsDisplayed is stored as INTEGER, the type this code uses for flags.
            sqlKmlFile = "CREATE TABLE IF NOT EXISTS KML_FILE (" +
                    "'" + KmlFileDao.Properties._id.columnName + "' INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE , " +
                    "'" + KmlFileDao.Properties.UrlHash.columnName + "' TEXT, " +
                    " '" + KmlFileDao.Properties.Name.columnName + "' TEXT, " +
                    " '" + KmlFileDao.Properties.Description.columnName + "' TEXT, " +
                    " '" + KmlFileDao.Properties.IsDisplayed.columnName + "' INTEGER" +
                    ");";

            // The bounding box uses REAL columns, and Coordinates is kept as TEXT. KmlFileId is
            // NOT NULL, so every placemark row must carry a file id. The schema declares no
            // FOREIGN KEY, so SQLite does not check that this id exists in KML_FILE.
            sqlKmlPlaceMark = "CREATE TABLE IF NOT EXISTS KML_PLACEMARK (" +
                    "'" + KmlPlacemarkDao.Properties._id.columnName + "' INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE , " +
                    "'" + KmlPlacemarkDao.Properties.IconUrl.columnName + "' TEXT, " +
                    " '" + KmlPlacemarkDao.Properties.Name.columnName + "' TEXT, " +
                    " '" + KmlPlacemarkDao.Properties.MaxLatitude.columnName + "' REAL, " +
                    " '" + KmlPlacemarkDao.Properties.MaxLongitude.columnName + "' REAL, " +
                    " '" + KmlPlacemarkDao.Properties.MinLatitude.columnName + "' REAL, " +
                    " '" + KmlPlacemarkDao.Properties.MinLongitude.columnName + "' REAL, " +
                    " '" + KmlPlacemarkDao.Properties.Coordinates.columnName + "' TEXT, " +
                    " '" + KmlPlacemarkDao.Properties.KmlFileId.columnName + "' INTEGER NOT NULL, " +
                    " '" + KmlPlacemarkDao.Properties.Color.columnName + "' TEXT, " +
                    " '" + KmlPlacemarkDao.Properties.IsLine.columnName + "' INTEGER" +
                    ");";
            // Both tables are created inside the same transaction, so they are committed together
            // or not at all.
            db.beginTransaction();
            executeCommand(db, sqlKmlFile);
            executeCommand(db, sqlKmlPlaceMark);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(MigrationHelperV19toV20.class.getName(), "migrating DeviceMemory db FAILED");
            Log.e(MigrationHelperV19toV20.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
        Log.w(MigrationHelperV19toV20.class.getName(), "migrating DeviceMemory db success");
    }

    /**
     * Logs each CREATE statement at debug level before running it.
     */
    private void executeCommand(SQLiteDatabase db, String sql) {
        Log.d(MigrationHelperV19toV20.class.getName(), sql);
        db.execSQL(sql);
    }
}
