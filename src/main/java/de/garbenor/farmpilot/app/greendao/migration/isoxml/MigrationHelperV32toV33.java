/*
 * Reorders the TASK columns and turns STARTDATE and PLANNED_LOADING_DATE from yyyy-MM-dd text into
 * millisecond timestamps. TASK is first copied as-is into TMPTASK, then dropped and recreated in
 * the new order. A cursor over TMPTASK reads each row by column name, converts the two dates and
 * writes the row back with a hand-built INSERT, after which TMPTASK is dropped. Every step runs in
 * one transaction, so an exception anywhere leaves the old TASK table in place, with
 * getStringForDatabase and getTimeStampOfStringDate supplying the literals and timestamps for the
 * inserts.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds no fields; each call to onUpgrade builds its own formatter and cursor.
 */
public class MigrationHelperV32toV33 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV32toV33.class.getName(), "migrating isoxml db ");
        try {
            // The transaction spans the table swap and all row inserts, so the database is never
            // left with TASK dropped and TMPTASK unread.
            db.beginTransaction();

            // Step 1
            // Create TMPTASK table with the old column order
            String createTmpTaskQuery = "CREATE TABLE 'TMPTASK' ('_ID' INTEGER UNIQUE," +
                    "'ID_REF' TEXT PRIMARY KEY UNIQUE, " +
                    "'STATUS' INTEGER," +
                    "'DESCRIPTION' TEXT," +
                    "'CUSTOMER_ID_REF' TEXT," +
                    "'FARM_ID_REF' TEXT," +
                    "'PARTFIELD_ID_REF' TEXT," +
                    "'COMMENT_ALLOCATION' TEXT," +
                    "'SZ_COMBINATION_NUMBER' TEXT, " +
                    "'STARTDATE' INTEGER," +
                    "'SEQUENCE_NUMBER' INTEGER, " +
                    "'HAS_USER_CHANGED_STATUS' INTEGER, " +
                    "'UPDATED' INTEGER, " +
                    "'IS_WORKED_BY_MASTER' INTEGER, " +
                    "'IS_WORKED_BY_PARTNER' INTEGER, " +
                    "'TASK_SURFACE_AREA' TEXT, " +
                    "'RECEPTION_PLANT_NO' TEXT, " +
                    "'PLANNED_HANDLES' TEXT, " +
                    "'IS_PARTIAL_TASK' INTEGER, " +
                    "'ID_OF_CLAIMING_VEHICLE' TEXT, " +
                    "'NZ_LOADER_STATUS' INTEGER, " +
                    "'NZ_PILE_COVERING_STATUS' INTEGER, " +
                    "'SZ_WORKFLOW_STATUS' INTEGER, " +
                    "'PLANNED_LOADING_DATE' INTEGER, " +
                    "'NZ_IS_LOADING_FINISHED' INTEGER, " +
                    "'SZ_EXTERNAL_PART_FIELD_ID' TEXT, " +
                    "'DAY_TOUR_ORDER_NUMBER' INTEGER)";
            // Step 2 copies with SELECT * and no column list, so these 27 columns must match
            // TASK's count and order: the 26 columns of the V30 to V31 rebuild followed by
            // DAY_TOUR_ORDER_NUMBER, which V31 to V32 appended. The INTEGER types on the date
            // columns do not alter the stored text, because SQLite keeps a value in yyyy-MM-dd
            // form as text when it cannot be read as a number.
            executeCommand(db, createTmpTaskQuery);

            // Step 2
            // copy all tasks to TMP Task
            executeCommand(db, "INSERT INTO TMPTASK SELECT * FROM TASK");

            // Step 3
            // drop old task table
            executeCommand(db, "DROP TABLE TASK");

            // Step 4
            // recreate TASK with the new column order
            String createTaskQuery =
                    "CREATE TABLE 'TASK'" +
                            "(\"_ID\" INTEGER UNIQUE , \"ID_REF\" TEXT PRIMARY KEY NOT NULL UNIQUE , " +
                            "\"STATUS\" INTEGER, " +
                            "\"DESCRIPTION\" TEXT, " +
                            "\"COMMENT_ALLOCATION\" TEXT, " +
                            "\"STARTDATE\" INTEGER, " +
                            "\"SZ_COMBINATION_NUMBER\" TEXT, " +
                            "\"SEQUENCE_NUMBER\" INTEGER, " +
                            "\"UPDATED\" INTEGER, " +
                            "\"HAS_USER_CHANGED_STATUS\" INTEGER, " +
                            "\"IS_WORKED_BY_MASTER\" INTEGER, " +
                            "\"IS_WORKED_BY_PARTNER\" INTEGER, " +
                            "\"ID_OF_CLAIMING_VEHICLE\" TEXT, " +
                            "\"TASK_SURFACE_AREA\" TEXT, " +
                            "\"RECEPTION_PLANT_NO\" TEXT, " +
                            "\"PLANNED_HANDLES\" TEXT, " +
                            "\"IS_PARTIAL_TASK\" INTEGER, " +
                            "\"NZ_LOADER_STATUS\" TEXT, " +
                            "\"NZ_PILE_COVERING_STATUS\" TEXT, " +
                            "\"SZ_WORKFLOW_STATUS\" INTEGER, " +
                            "\"PLANNED_LOADING_DATE\" INTEGER, " +
                            "\"NZ_IS_LOADING_FINISHED\" INTEGER, " +
                            "\"SZ_EXTERNAL_PART_FIELD_ID\" TEXT, " +
                            "\"DAY_TOUR_ORDER_NUMBER\" INTEGER, " +
                            "\"CUSTOMER_ID_REF\" TEXT , " +
                            "\"FARM_ID_REF\" TEXT , " +
                            "\"PARTFIELD_ID_REF\" TEXT" +
                            ")";
            // The recreated table has the same 27 columns in a new order and no defaults;
            // NZ_LOADER_STATUS and NZ_PILE_COVERING_STATUS are declared TEXT here, which is why
            // the loop reads them with getString and quotes them.
            executeCommand(db, createTaskQuery);

            // One formatter serves every row; it parses in the device's default time zone, so each
            // date becomes the epoch milliseconds of that day's local midnight.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            // Step 5
            // copy tasks back, converting date strings to timestamps
            Cursor c = db.query("TMPTASK",
                    new String[]{TaskDao.Properties._id.columnName,
                            TaskDao.Properties.IdRef.columnName,
                            TaskDao.Properties.Status.columnName,
                            TaskDao.Properties.Description.columnName,
                            TaskDao.Properties.CommentAllocation.columnName,
                            TaskDao.Properties.Startdate.columnName,
                            TaskDao.Properties.SzCombinationNumber.columnName,
                            TaskDao.Properties.SequenceNumber.columnName,
                            TaskDao.Properties.Updated.columnName,
                            TaskDao.Properties.HasUserChangedStatus.columnName,
                            TaskDao.Properties.IsWorkedByMaster.columnName,
                            TaskDao.Properties.IsWorkedByPartner.columnName,
                            TaskDao.Properties.IdOfClaimingVehicle.columnName,
                            TaskDao.Properties.TaskSurfaceArea.columnName,
                            TaskDao.Properties.ReceptionPlantNo.columnName,
                            TaskDao.Properties.PlannedHandles.columnName,
                            TaskDao.Properties.IsPartialTask.columnName,
                            TaskDao.Properties.NzLoaderStatus.columnName,
                            TaskDao.Properties.NzPileCoveringStatus.columnName,
                            TaskDao.Properties.SzWorkflowStatus.columnName,
                            TaskDao.Properties.PlannedLoadingDate.columnName,
                            TaskDao.Properties.NzIsLoadingFinished.columnName,
                            TaskDao.Properties.SzExternalPartFieldId.columnName,
                            TaskDao.Properties.DayTourOrderNumber.columnName,
                            TaskDao.Properties.CustomerIdRef.columnName,
                            TaskDao.Properties.FarmIdRef.columnName,
                            TaskDao.Properties.PartfieldIdRef.columnName},
                    null, null, null, null, null);

            // Each TMPTASK row becomes one INSERT into the new TASK; columns are looked up by
            // name, so the order of the query's projection does not matter.
            while (c.moveToNext()) {
                // _ID is read as text and later quoted, but the INTEGER affinity of the TASK
                // column turns '5' back into the integer 5 on insert.
                String id = c.getString(c.getColumnIndex(TaskDao.Properties._id.columnName));
                String idRef = c.getString(c.getColumnIndex(TaskDao.Properties.IdRef.columnName));
                Integer status = c.getInt(c.getColumnIndex(TaskDao.Properties.Status.columnName));
                String description = c.getString(c.getColumnIndex(TaskDao.Properties.Description.columnName));
                String commentAllocation = c.getString(c.getColumnIndex(TaskDao.Properties.CommentAllocation.columnName));
                String startdate = c.getString(c.getColumnIndex(TaskDao.Properties.Startdate.columnName));
                String combination = c.getString(c.getColumnIndex(TaskDao.Properties.SzCombinationNumber.columnName));
                Integer seqNumber = c.getInt(c.getColumnIndex(TaskDao.Properties.SequenceNumber.columnName));
                Integer updated = c.getInt(c.getColumnIndex(TaskDao.Properties.Updated.columnName));
                Integer hasUserChanged = c.getInt(c.getColumnIndex(TaskDao.Properties.HasUserChangedStatus.columnName));
                Integer isWorkedByMaster = c.getInt(c.getColumnIndex(TaskDao.Properties.IsWorkedByMaster.columnName));
                Integer isWorkedByPartner = c.getInt(c.getColumnIndex(TaskDao.Properties.IsWorkedByPartner.columnName));
                String idOfClaimingVehicle = c.getString(c.getColumnIndex(TaskDao.Properties.IdOfClaimingVehicle.columnName));
                String taskSurfaceArea = c.getString(c.getColumnIndex(TaskDao.Properties.TaskSurfaceArea.columnName));
                String receptionPlantNo = c.getString(c.getColumnIndex(TaskDao.Properties.ReceptionPlantNo.columnName));
                String plannedHandles = c.getString(c.getColumnIndex(TaskDao.Properties.PlannedHandles.columnName));
                Integer isPartialTask = c.getInt(c.getColumnIndex(TaskDao.Properties.IsPartialTask.columnName));
                // These two statuses were INTEGER in TMPTASK; getString returns their text form,
                // so -1 is read as "-1" and stored as the quoted literal '-1' in the TEXT column.
                String nzLoaderStatus = c.getString(c.getColumnIndex(TaskDao.Properties.NzLoaderStatus.columnName));
                String nzPileCoveringStatus = c.getString(c.getColumnIndex(TaskDao.Properties.NzPileCoveringStatus.columnName));
                Integer szWorkflowStatus = c.getInt(c.getColumnIndex(TaskDao.Properties.SzWorkflowStatus.columnName));
                String plannedLoadingDate  = c.getString(c.getColumnIndex(TaskDao.Properties.PlannedLoadingDate.columnName));
                Integer nzIsLoadingFinished = c.getInt(c.getColumnIndex(TaskDao.Properties.NzIsLoadingFinished.columnName));
                String szExternalPartFieldId = c.getString(c.getColumnIndex(TaskDao.Properties.SzExternalPartFieldId.columnName));

                // isNull is checked first so a NULL order number stays NULL instead of taking
                // whatever getInt returns for NULL.
                Integer dayTourOrderNumber = null;
                boolean dayTourOrderNumberIsNull = c.isNull(c.getColumnIndex(TaskDao.Properties.DayTourOrderNumber.columnName));
                if (!dayTourOrderNumberIsNull) {
                    dayTourOrderNumber = c.getInt(c.getColumnIndex(TaskDao.Properties.DayTourOrderNumber.columnName));
                }

                String customerIdRef = c.getString(c.getColumnIndex(TaskDao.Properties.CustomerIdRef.columnName));
                String farmIdRef = c.getString(c.getColumnIndex(TaskDao.Properties.FarmIdRef.columnName));
                String partFieldIdRef = c.getString(c.getColumnIndex(TaskDao.Properties.PartfieldIdRef.columnName));

                Long startdateTimestamp = null;
                // Both NULL and an empty string skip parsing and store NULL; a non-empty value
                // that fails to parse also ends up NULL through getTimeStampOfStringDate.
                if (startdate != null && !startdate.equals("")) {
                    startdateTimestamp = getTimeStampOfStringDate(startdate, simpleDateFormat);
                }

                Long plannedLoadingDateTimestamp = null;
                if (plannedLoadingDate != null && !plannedLoadingDate.equals("")) {
                    plannedLoadingDateTimestamp = getTimeStampOfStringDate(plannedLoadingDate, simpleDateFormat);
                }

                // Listing the columns explicitly ties each value below to its column by name
                // rather than by position in the CREATE statement.
                String columnString = "(_ID, ID_REF, STATUS, DESCRIPTION, " +
                        "COMMENT_ALLOCATION, STARTDATE, SZ_COMBINATION_NUMBER, " +
                        "SEQUENCE_NUMBER, UPDATED, HAS_USER_CHANGED_STATUS, " +
                        "IS_WORKED_BY_MASTER, IS_WORKED_BY_PARTNER, " +
                        "ID_OF_CLAIMING_VEHICLE, TASK_SURFACE_AREA," +
                        " RECEPTION_PLANT_NO, PLANNED_HANDLES, " +
                        "IS_PARTIAL_TASK, NZ_LOADER_STATUS, " +
                        "NZ_PILE_COVERING_STATUS, SZ_WORKFLOW_STATUS, PLANNED_LOADING_DATE, " +
                        "NZ_IS_LOADING_FINISHED, SZ_EXTERNAL_PART_FIELD_ID, " +
                        "DAY_TOUR_ORDER_NUMBER, CUSTOMER_ID_REF, FARM_ID_REF, PARTFIELD_ID_REF)";
                // Values are concatenated as literals: a null Integer or Long prints as null, and
                // getStringForDatabase returns null for a missing string, so both end up as the
                // SQL keyword NULL. For example, a description of it's becomes 'it''s' and a
                // missing start date becomes NULL.
                String insertQueryString = "INSERT INTO TASK " +
                        columnString +
                        " VALUES (" +
                        getStringForDatabase(id) + ", " + getStringForDatabase(idRef) + ", " + status + ", " + getStringForDatabase(description) + ", " +
                        getStringForDatabase(commentAllocation) + ", " + startdateTimestamp + ", " +  getStringForDatabase(combination) + ", " +
                        seqNumber + ", " + updated + ", " + hasUserChanged + "," +
                        isWorkedByMaster + "," + isWorkedByPartner + ", " +
                        getStringForDatabase(idOfClaimingVehicle) + ", " + getStringForDatabase(taskSurfaceArea) + ", " +
                        getStringForDatabase(receptionPlantNo) + ", " + getStringForDatabase(plannedHandles) + ", " + isPartialTask + ", " +
                        getStringForDatabase(nzLoaderStatus) + ", " + getStringForDatabase(nzPileCoveringStatus) + ", " + szWorkflowStatus + ", " + plannedLoadingDateTimestamp + ", " + nzIsLoadingFinished + ", " +
                        getStringForDatabase(szExternalPartFieldId) + ", " + dayTourOrderNumber + ", " +
                        getStringForDatabase(customerIdRef) + ", " + getStringForDatabase(farmIdRef) + ", " +
                        getStringForDatabase(partFieldIdRef) + ")";
                executeCommand(db, insertQueryString);
            }
            // Releases the cursor over TMPTASK before that table is dropped in Step 6.
            c.close();

            // Step 6
            // drop TMPTASK table
            executeCommand(db, "DROP TABLE TMPTASK");
            // Reached only if every insert and both drops succeeded; otherwise endTransaction
            // rolls the whole migration back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(MigrationHelperV32toV33.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV32toV33.class.getName(), e.getMessage());
        } finally {
            // Commits when marked successful, otherwise discards every change made since
            // beginTransaction.
            db.endTransaction();
        }
        Log.w(MigrationHelperV32toV33.class.getName(), "migrating isoxml db success");
    }

    /**
     * Turns a string into a quoted SQL literal, or returns Java null so the caller's concatenation
     * writes the bare word null, which SQL reads as NULL. Because of this quoting, numeric-looking
     * values such as _ID go in as text and rely on column affinity.
     */
    private String getStringForDatabase(String attribute) {
        if (attribute != null) {
            // single quotes are doubled so values containing them stay valid SQL literals
            return "'" + attribute.replace("'", "''") + "'";
        }
        return null;
    }

    /**
     * Parses with the given pattern and returns epoch milliseconds; any parse failure, such as
     * text not in yyyy-MM-dd form, yields null so one bad date does not abort the migration.
     */
    private Long getTimeStampOfStringDate(String date, SimpleDateFormat format) {
        Long timeStamp;
        try {
            Date formatedDate = format.parse(date);
            timeStamp = formatedDate.getTime();
        } catch (Exception e) {
            timeStamp = null;
        }
        return timeStamp;
    }

    /**
     * Logs the statement at debug level, then runs it; an SQL error is thrown back into
     * onUpgrade's catch, ending the transaction without a commit.
     */
    private void executeCommand(SQLiteDatabase db, String cmd) {
        Log.d(MigrationHelperV32toV33.class.getName(), cmd);
        db.execSQL(cmd);
    }
}
