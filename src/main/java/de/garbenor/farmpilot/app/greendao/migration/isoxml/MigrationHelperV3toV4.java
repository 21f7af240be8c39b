/*
 * Replaces PARTFIELD_POINT by building a copy with the same eight columns, copying all rows into
 * it, dropping the old table and renaming the copy. The four statements run in this order, and no
 * transaction is opened here.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV3toV4 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV3toV4.class.getName(), "migrating isoxml db ");
        // rebuild the PARTFIELD_POINT table with an autoincrement _ID through a temp table
        String tempTableName = "temp_point_table";
        String createTableCommand = new StringBuilder()
                .append("CREATE TABLE ")
                .append(tempTableName)
                .append("('_ID' INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("'PARTFIELD_ID_REF' TEXT,")
                .append("'CODE' INTEGER,")
                .append("'SEQUENCE_NUMBER' INTEGER,")
                .append("'LATITUDE' DOUBLE,")
                .append("'LONGITUDE' DOUBLE,")
                .append("'TAG' INTEGER,")
                .append("'COLLECTION' INTEGER)").toString();
        // SELECT * maps columns by position, so the old table must have exactly these eight
        // columns in this order; existing _ID values are copied as they are.
        String copyDataToTempTableCommand = new StringBuilder()
                .append("INSERT INTO ")
                .append(tempTableName)
                .append(" (_ID,PARTFIELD_ID_REF,CODE,SEQUENCE_NUMBER,LATITUDE,LONGITUDE,TAG,COLLECTION) " +
                        "SELECT * FROM ")
                .append("PARTFIELD_POINT").toString();


        // Executed only after the DROP below, because the name PARTFIELD_POINT is taken until the
        // old table is gone.
        String megerTableCommand = new StringBuilder()
                .append("ALTER TABLE ")
                .append(tempTableName)
                .append(" RENAME TO ")
                .append("PARTFIELD_POINT").toString();


        //create new "temp" table
        executeCommand(db, createTableCommand);
        //copy data from initial table to temp table
        executeCommand(db, copyDataToTempTableCommand);
        //drop initial table
        executeCommand(db, "DROP TABLE PARTFIELD_POINT");
        //rename temp table to initial table's name
        executeCommand(db, megerTableCommand);

        Log.w(MigrationHelperV3toV4.class.getName(), "migrating isoxml db success");
    }

    /**
     * Logs the SQL at debug level, then executes it; exceptions propagate to the caller.
     */
    private void executeCommand(SQLiteDatabase db, String sql) {
        Log.d(MigrationHelperV3toV4.class.getName(), sql);
        db.execSQL(sql);
    }

}
