/*
 * Creates VEHICLE_POSITION_HISTORY and adds an INTEGER reference column to POSITION_HISTORY_POINT
 * in one transaction, with every column name taken from the generated DAO properties. There is no
 * try/finally, so if either statement throws, setTransactionSuccessful and endTransaction are
 * skipped and the exception propagates to the caller.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PositionHistoryPointDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.VehiclePositionHistoryDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

/**
 * Create the VehiclePositionHistory table and link the PositionHistoryPoint table to it
 */
public class MigrationHelperV40toV41 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV40toV41.class.getName(), "migrating isoxml db ");
        db.beginTransaction();
        createVehiclePositionHistoryTable(db);
        addColumnToPositionHistoryPoint(db);
        // Marks the transaction for commit; endTransaction below then commits both changes
        // together.
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.w(MigrationHelperV40toV41.class.getName(), "migrating isoxml db success");
    }


    /**
     * Logs each statement at debug level before executing it.
     */
    private void executeCommand(SQLiteDatabase db, String sql) {
        Log.d(MigrationHelperV40toV41.class.getName(), sql);
        db.execSQL(sql);
    }

    private void createVehiclePositionHistoryTable(SQLiteDatabase db) {
        String createTableCommand = new StringBuilder()
                .append("CREATE TABLE ")
                .append("VEHICLE_POSITION_HISTORY").append(" (")
                .append("\"").append(VehiclePositionHistoryDao.Properties._id.columnName).append("\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ,")
                .append("\"").append(VehiclePositionHistoryDao.Properties.VehicleId.columnName).append("\" TEXT,")
                .append("\"").append(VehiclePositionHistoryDao.Properties.JobPK.columnName).append("\" TEXT,")
                .append("\"").append(VehiclePositionHistoryDao.Properties.TaskIdRef.columnName).append("\" TEXT,")
                .append("\"").append(VehiclePositionHistoryDao.Properties.VehicleName.columnName).append("\" TEXT")
                .append(");").toString();


        executeCommand(db, createTableCommand);
    }

    private void addColumnToPositionHistoryPoint(SQLiteDatabase db) {
        // Existing points get NULL here, so they are linked to no history row until the value is
        // set.
        String createColumnQuery = "ALTER TABLE POSITION_HISTORY_POINT" +
                " ADD '" + PositionHistoryPointDao.Properties.VehicleLocationHistoryId.columnName + "' INTEGER";

        executeCommand(db, createColumnQuery);
    }
}
