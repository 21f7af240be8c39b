/*
 * Moves partfield reference points out of PARTFIELD columns into PARTFIELD_POINT rows, then
 * rebuilds PARTFIELD without the reference-point columns. onUpgrade first adds a name column to
 * PARTFIELD_POINT. It then reads each partfield's id and both reference points through a cursor
 * and inserts one point row per reference point whose latitude and longitude are both nonzero.
 * Only after that does it copy the remaining 21 columns into a new table that replaces PARTFIELD.
 * Everything runs in one transaction, so an exception rolls back the added column, the inserted
 * points and the rebuild together.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPointDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;
import de.greenrobot.dao.Property;

public class MigrationHelperV26toV27 extends AbstractMigrationHelper {

    /**
     * Name the reference-point columns that this migration reads before the rebuild removes them
     * from PARTFIELD. Only columnName is read, and RefPoint2Id is not referenced here.
     */
    public static final Property RefPoint2Id = new Property(23, String.class, "refPoint2Id", false, "REF_POINT2_ID");
    public static final Property RefPoint2Name = new Property(24, String.class, "refPoint2Name", false, "REF_POINT2_NAME");
    public static final Property RefPoint1Latitude = new Property(5, Double.class, "refPoint1Latitude", false, "REF_POINT1_LATITUDE");
    public static final Property RefPoint1Longitude = new Property(6, Double.class, "refPoint1Longitude", false, "REF_POINT1_LONGITUDE");
    public static final Property RefPoint2Latitude = new Property(7, Double.class, "refPoint2Latitude", false, "REF_POINT2_LATITUDE");
    public static final Property RefPoint2Longitude = new Property(8, Double.class, "refPoint2Longitude", false, "REF_POINT2_LONGITUDE");

    public MigrationHelperV26toV27() {
    }

    // Version 27: Copy ReferencePoint1 and ReferencePoint2 to PartfieldPoint Table
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV26toV27.class.getName(), "migrating isoxml db ");


        db.beginTransaction();
        try {

            // Added before the copy loop because rows for reference point 2 write their name into
            // this column.
            executeCommand(db, "ALTER TABLE PARTFIELD_POINT ADD '" + PartfieldPointDao.Properties.Name.columnName + "' TEXT");

            // The query must come before the rebuild below, which discards these reference-point
            // columns.
            Cursor cursor = db.query("PARTFIELD", new String[]{PartfieldDao.Properties.IdRef.columnName,
                            RefPoint1Latitude.columnName, RefPoint1Longitude.columnName, RefPoint2Latitude.columnName, RefPoint2Longitude.columnName, RefPoint2Name.columnName},
                    null, null, null, null, null);

            while (cursor.moveToNext()) {
                String partfieldIdRef = cursor.getString(cursor.getColumnIndex(PartfieldDao.Properties.IdRef.columnName));
                Double refPoint1Latitude = cursor.getDouble(cursor.getColumnIndex(RefPoint1Latitude.columnName));
                Double refPoint1Longitude = cursor.getDouble(cursor.getColumnIndex(RefPoint1Longitude.columnName));

                Double refPoint2Latitude = cursor.getDouble(cursor.getColumnIndex(RefPoint2Latitude.columnName));
                Double refPoint2Longitude = cursor.getDouble(cursor.getColumnIndex(RefPoint2Longitude.columnName));
                String refPoint2Name = cursor.getString(cursor.getColumnIndex(RefPoint2Name.columnName));

                // A point with either coordinate exactly 0 is skipped. For example, latitude 52.1
                // with longitude 0 produces no row.
                if (refPoint1Latitude != 0 && refPoint1Longitude != 0) {
                    // Coordinates are concatenated through Double's string form, so 52.1 and 9.7
                    // end the statement with ",52.1,9.7)". The partfield id is escaped and quoted,
                    // and the code comes from PointType.REF_POINT_1.
                    executeCommand(db, "INSERT INTO 'PARTFIELD_POINT' (" + PartfieldPointDao.Properties.PartfieldIdRef.columnName +
                            "," + PartfieldPointDao.Properties.Code.columnName +
                            "," + PartfieldPointDao.Properties.Latitude.columnName +
                            "," + PartfieldPointDao.Properties.Longitude.columnName +
                            ") VALUES ('" + escapeSqlString(partfieldIdRef) + "'," + PointType.REF_POINT_1.getValue() + "," + refPoint1Latitude + "," + refPoint1Longitude + ")");
                }

                if (refPoint2Latitude != 0 && refPoint2Longitude != 0) {
                    // Same shape as the point 1 insert, with code REF_POINT_2 plus the name. A
                    // null name is written as the SQL literal NULL instead of a quoted string.
                    executeCommand(db, "INSERT INTO 'PARTFIELD_POINT' (" + PartfieldPointDao.Properties.PartfieldIdRef.columnName +
                            "," + PartfieldPointDao.Properties.Code.columnName +
                            "," + PartfieldPointDao.Properties.Latitude.columnName +
                            "," + PartfieldPointDao.Properties.Longitude.columnName +
                            "," + PartfieldPointDao.Properties.Name.columnName +
                            ") VALUES ('" + escapeSqlString(partfieldIdRef) + "'," + PointType.REF_POINT_2.getValue() + "," + refPoint2Latitude + "," + refPoint2Longitude + "," + (refPoint2Name == null ? "NULL" : "'" + escapeSqlString(refPoint2Name) + "'") + ")");
                }
            }
            cursor.close();

            // Lists the 21 columns kept from PARTFIELD. The REF_POINT1 and REF_POINT2 latitude,
            // longitude, id and name columns are left out, so they disappear with the old table.
            executeCommand(db, "CREATE TABLE TEMPPARTFIELD" +
                    " ('_ID' INTEGER UNIQUE,'ID_REF' TEXT PRIMARY KEY UNIQUE,'CODE' TEXT,'DESCRIPTION' TEXT,'AREA' DOUBLE," +
                    "'CUSTOMER_ID_REF' TEXT,'FARM_ID_REF' TEXT,'SZ_RANK' TEXT," +
                    "'SZ_CUSTOMER_ID' TEXT,'SZ_EXTERNAL_FIELD_NO' TEXT,'SZ_EXTERNAL_FIELD_NO_REF' TEXT," +
                    "'CENTER_LATITUDE' DOUBLE," +
                    "'CENTER_LONGITUDE' DOUBLE, " +
                    "'MIN_POINT_LATITUDE' DOUBLE," +
                    "'MIN_POINT_LONGITUDE' DOUBLE, " +
                    "'MAX_POINT_LATITUDE' DOUBLE," +
                    "'MAX_POINT_LONGITUDE' DOUBLE, " +
                    "'CROP_TYPE' TEXT, " +
                    "'CROP_TYPE_NAME' TEXT, " +
                    "'CROP_GROUP' TEXT, " +
                    "'LOCATION_NAME' TEXT" +
                    ");");

            // There is no target column list, so these 21 selected columns must stay in the same
            // order as they are declared in TEMPPARTFIELD.
            executeCommand(db, "INSERT INTO TEMPPARTFIELD SELECT _ID, ID_REF, CODE, DESCRIPTION," +
                    "AREA,CUSTOMER_ID_REF,FARM_ID_REF,SZ_RANK,SZ_CUSTOMER_ID,SZ_EXTERNAL_FIELD_NO," +
                    "SZ_EXTERNAL_FIELD_NO_REF,CENTER_LATITUDE,CENTER_LONGITUDE, " +
                    "MIN_POINT_LATITUDE,MIN_POINT_LONGITUDE, MAX_POINT_LATITUDE,MAX_POINT_LONGITUDE, " +
                    "CROP_TYPE, CROP_TYPE_NAME, CROP_GROUP, LOCATION_NAME FROM PARTFIELD");
            executeCommand(db, "DROP TABLE PARTFIELD");
            // The copy can take the PARTFIELD name only after the old table has been dropped.
            executeCommand(db, "ALTER TABLE TEMPPARTFIELD RENAME TO PARTFIELD");

            db.setTransactionSuccessful();
            Log.w(MigrationHelperV26toV27.class.getName(), "migrating isoxml db success");
        } catch (Exception e) {
            Log.e(MigrationHelperV26toV27.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV26toV27.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal
    private static String escapeSqlString(String value) {
        // A null value passes through unchanged as null.
        return value == null ? null : value.replace("'", "''");
    }

    private void executeCommand(SQLiteDatabase db, String command) {
        Log.d(MigrationHelperV26toV27.class.getName(), command);
        db.execSQL(command);
    }

}
