/*
 * Rebuilds the TASK table so that VEHICLE_ID_OF_CLAIMING_PARTNER becomes ID_OF_CLAIMING_VEHICLE
 * and every column not in the copy list, such as IS_CLAIMED_BY_ME, is dropped. Before the copy it
 * writes this device's terminal id into the claiming column of tasks claimed by this device. After
 * the rename it turns empty claiming ids into NULL. All six statements share one transaction, so a
 * failure at any step leaves TASK as it was.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV25toV26 extends AbstractMigrationHelper {

    public MigrationHelperV25toV26() {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV25toV26.class.getName(), "migrating isoxml db ");
        db.beginTransaction();
        try {
            // Must run before the copy: IS_CLAIMED_BY_ME is not among the copied columns, so
            // afterwards there is no flag left to select on. The terminal id is placed between
            // quotes exactly as returned.
            String createSzWorkFlowStatusUpdateBasedOnDeviceTerminalId = "UPDATE TASK SET VEHICLE_ID_OF_CLAIMING_PARTNER = " + "'" + AppStatus.getInstance().getTerminalId() + "'" +
                    " WHERE IS_CLAIMED_BY_ME = 1";
            // INSERT ... SELECT pairs columns by position, so this list and newColumns must stay
            // aligned entry for entry.
            String columns = "_ID, ID_REF, STATUS, DESCRIPTION, CUSTOMER_ID_REF, FARM_ID_REF, PARTFIELD_ID_REF, COMMENT_ALLOCATION, SZ_COMBINATION_NUMBER, SZ_VEHICLE_NUMBER, SZ_ROUND_NUMBER, SZ_PLANING_NUMBER, SZ_ROUTE_NUMBER, STARTDATE, SEQUENCE_NUMBER, HAS_USER_CHANGED_STATUS, UPDATED, IS_WORKED_BY_MASTER, IS_WORKED_BY_PARTNER, TASK_SURFACE_AREA, RECEPTION_PLANT_NO, PLANNED_HANDLES, IS_PARTIAL_TASK, VEHICLE_ID_OF_CLAIMING_PARTNER, NZ_LOADER_STATUS, NZ_PILE_COVERING_STATUS, SZ_WORKFLOW_STATUS, PLANNED_LOADING_DATE, NZ_IS_LOADING_FINISHED";
            String newTempTable = "temp_tasks";
            // Only this one name changes, so the 29 old and 29 new columns stay aligned. For
            // example, the 24th source column VEHICLE_ID_OF_CLAIMING_PARTNER feeds the 24th target
            // column ID_OF_CLAIMING_VEHICLE.
            String newColumns = columns.replace("VEHICLE_ID_OF_CLAIMING_PARTNER", "ID_OF_CLAIMING_VEHICLE");
            // ID_REF is the primary key. The defaults matter only for rows inserted later, because
            // the copy supplies every listed column explicitly.
            String createTemp = "CREATE TABLE " + newTempTable + "('_ID' INTEGER UNIQUE,'ID_REF' TEXT PRIMARY KEY UNIQUE,'STATUS' INTEGER,'DESCRIPTION' TEXT," +
                    "'CUSTOMER_ID_REF' TEXT,'FARM_ID_REF' TEXT,'PARTFIELD_ID_REF' TEXT,'COMMENT_ALLOCATION' TEXT,'SZ_COMBINATION_NUMBER' TEXT," +
                    "'SZ_VEHICLE_NUMBER' TEXT,'SZ_ROUND_NUMBER' TEXT,'SZ_PLANING_NUMBER' TEXT,'SZ_ROUTE_NUMBER' TEXT,'STARTDATE' TEXT,'SEQUENCE_NUMBER' INTEGER," +
                    " 'HAS_USER_CHANGED_STATUS' INTEGER DEFAULT 0, 'UPDATED' INTEGER DEFAULT 0, 'IS_WORKED_BY_MASTER' INTEGER DEFAULT 0," +
                    " 'IS_WORKED_BY_PARTNER' INTEGER DEFAULT 0, 'TASK_SURFACE_AREA' TEXT, 'RECEPTION_PLANT_NO' TEXT, 'PLANNED_HANDLES' TEXT," +
                    " 'IS_PARTIAL_TASK' INTEGER DEFAULT 0, 'ID_OF_CLAIMING_VEHICLE' TEXT, 'NZ_LOADER_STATUS' INTEGER DEFAULT -1," +
                    " 'NZ_PILE_COVERING_STATUS' INTEGER DEFAULT -1, 'SZ_WORKFLOW_STATUS' INTEGER DEFAULT -1, 'PLANNED_LOADING_DATE' TEXT," +
                    " 'NZ_IS_LOADING_FINISHED' INTEGER DEFAULT 0)";

            String insertName = "INSERT INTO " + newTempTable + " ( " + newColumns + " ) SELECT " + columns + " FROM TASK";
            String newTableName = "ALTER TABLE " + newTempTable + " RENAME TO TASK";

            // Uses the new column name, so it can run only after the rename. For example, a task
            // whose claiming id was '' ends up with NULL.
            String removeEmptyIdOfClaimingVehicle = "UPDATE TASK SET " + TaskDao.Properties.IdOfClaimingVehicle.columnName + " = NULL" + " WHERE " + TaskDao.Properties.IdOfClaimingVehicle.columnName + " = ''";

            executeCommand(db, createSzWorkFlowStatusUpdateBasedOnDeviceTerminalId);
            executeCommand(db, createTemp);
            executeCommand(db, insertName);
            executeCommand(db, "DROP TABLE TASK");
            executeCommand(db, newTableName);
            executeCommand(db, removeEmptyIdOfClaimingVehicle);
            db.setTransactionSuccessful();
            Log.w(MigrationHelperV25toV26.class.getName(), "migrating isoxml db success");
        } catch (Exception e) {
            Log.e(MigrationHelperV25toV26.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV25toV26.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void executeCommand(SQLiteDatabase db, String command) {
        Log.d(MigrationHelperV25toV26.class.getName(), command);
        db.execSQL(command);
    }
}
