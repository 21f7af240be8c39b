/*
 * Maps Task entities to and from the SQLite table TASK through the greenDAO AbstractDao base
 * class, keyed by the text column ID_REF. Writes go through bindValues, which fills a prepared
 * statement slot by slot, and reads go through readEntity, which pulls the same 51 columns back
 * from a cursor at a given offset. Both rely on the column order fixed by the Properties ordinals
 * and the CREATE TABLE statement. Three lazily built queries list the tasks of one customer, farm
 * or partfield. The deep-load methods join TASK with CUSTOMER, FARM and PARTFIELD in one SELECT
 * and hang the matching rows on each Task; they read those tables' columns through the other DAOs
 * held by the DaoSession.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for table "TASK".
 */
public class TaskDao extends AbstractDao<Task, String> {

    /**
     * Table name used by greenDAO's generated SQL; it must match the quoted name in createTable,
     * dropTable and the FROM clause of getSelectDeep.
     */
    public static final String TABLENAME = "TASK";

    /**
     * Properties of entity Task.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property's first argument is its ordinal, which is also the column's position in a
         * cursor row and one less than its bind index in bindValues. For example, STATUS has
         * ordinal 2, is read at offset + 2 and is bound at slot 3. Adding or reordering a property
         * means shifting all three places together.
         */
        public final static Property _id = new Property(0, Long.class, "_id", false, "_ID");
        /**
         * The only property whose primary-key flag is true, so greenDAO treats ID_REF as the
         * entity key; _id above is a separate nullable INTEGER column that is only unique.
         */
        public final static Property IdRef = new Property(1, String.class, "idRef", true, "ID_REF");
        public final static Property Status = new Property(2, Integer.class, "status", false, "STATUS");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property CommentAllocation = new Property(4, String.class, "commentAllocation", false, "COMMENT_ALLOCATION");
        public final static Property Startdate = new Property(5, Long.class, "startdate", false, "STARTDATE");
        public final static Property SzCombinationNumber = new Property(6, String.class, "szCombinationNumber", false, "SZ_COMBINATION_NUMBER");
        public final static Property SequenceNumber = new Property(7, Integer.class, "sequenceNumber", false, "SEQUENCE_NUMBER");
        /**
         * Boolean properties are stored in INTEGER columns as 1 or 0 and turned back into Boolean
         * by comparing the stored value with zero.
         */
        public final static Property Updated = new Property(8, Boolean.class, "updated", false, "UPDATED");
        public final static Property HasUserChangedStatus = new Property(9, Boolean.class, "hasUserChangedStatus", false, "HAS_USER_CHANGED_STATUS");
        public final static Property IsWorkedByMaster = new Property(10, Boolean.class, "isWorkedByMaster", false, "IS_WORKED_BY_MASTER");
        public final static Property IsWorkedByPartner = new Property(11, Boolean.class, "isWorkedByPartner", false, "IS_WORKED_BY_PARTNER");
        public final static Property IdOfClaimingVehicle = new Property(12, String.class, "IdOfClaimingVehicle", false, "ID_OF_CLAIMING_VEHICLE");
        public final static Property TaskSurfaceArea = new Property(13, String.class, "taskSurfaceArea", false, "TASK_SURFACE_AREA");
        public final static Property ReceptionPlantNo = new Property(14, String.class, "receptionPlantNo", false, "RECEPTION_PLANT_NO");
        public final static Property PlannedHandles = new Property(15, String.class, "plannedHandles", false, "PLANNED_HANDLES");
        public final static Property IsPartialTask = new Property(16, Boolean.class, "isPartialTask", false, "IS_PARTIAL_TASK");
        public final static Property NzLoaderStatus = new Property(17, String.class, "nzLoaderStatus", false, "NZ_LOADER_STATUS");
        public final static Property NzPileCoveringStatus = new Property(18, String.class, "nzPileCoveringStatus", false, "NZ_PILE_COVERING_STATUS");
        public final static Property SzWorkflowStatus = new Property(19, Integer.class, "szWorkflowStatus", false, "SZ_WORKFLOW_STATUS");
        public final static Property PlannedLoadingDate = new Property(20, Long.class, "plannedLoadingDate", false, "PLANNED_LOADING_DATE");
        public final static Property NzIsLoadingFinished = new Property(21, Boolean.class, "nzIsLoadingFinished", false, "NZ_IS_LOADING_FINISHED");
        public final static Property SzExternalPartFieldId = new Property(22, String.class, "szExternalPartFieldId", false, "SZ_EXTERNAL_PART_FIELD_ID");
        public final static Property DayTourOrderNumber = new Property(23, Integer.class, "dayTourOrderNumber", false, "DAY_TOUR_ORDER_NUMBER");
        public final static Property DriverEmployeeName = new Property(24, String.class, "driverEmployeeName", false, "DRIVER_EMPLOYEE_NAME");
        public final static Property MinPointLatitude = new Property(25, Double.class, "minPointLatitude", false, "MIN_POINT_LATITUDE");
        public final static Property MinPointLongitude = new Property(26, Double.class, "minPointLongitude", false, "MIN_POINT_LONGITUDE");
        public final static Property MaxPointLatitude = new Property(27, Double.class, "maxPointLatitude", false, "MAX_POINT_LATITUDE");
        public final static Property MaxPointLongitude = new Property(28, Double.class, "maxPointLongitude", false, "MAX_POINT_LONGITUDE");
        public final static Property CenterLatitude = new Property(29, Double.class, "centerLatitude", false, "CENTER_LATITUDE");
        public final static Property CenterLongitude = new Property(30, Double.class, "centerLongitude", false, "CENTER_LONGITUDE");
        public final static Property SzFilterLabel0 = new Property(31, String.class, "szFilterLabel0", false, "SZ_FILTER_LABEL0");
        public final static Property SzFilterValue0 = new Property(32, String.class, "szFilterValue0", false, "SZ_FILTER_VALUE0");
        public final static Property SzFilterLabel1 = new Property(33, String.class, "szFilterLabel1", false, "SZ_FILTER_LABEL1");
        public final static Property SzFilterValue1 = new Property(34, String.class, "szFilterValue1", false, "SZ_FILTER_VALUE1");
        public final static Property SzFilterLabel2 = new Property(35, String.class, "szFilterLabel2", false, "SZ_FILTER_LABEL2");
        public final static Property SzFilterValue2 = new Property(36, String.class, "szFilterValue2", false, "SZ_FILTER_VALUE2");
        public final static Property SzFilterLabel3 = new Property(37, String.class, "szFilterLabel3", false, "SZ_FILTER_LABEL3");
        public final static Property SzFilterValue3 = new Property(38, String.class, "szFilterValue3", false, "SZ_FILTER_VALUE3");
        public final static Property SzFilterLabel4 = new Property(39, String.class, "szFilterLabel4", false, "SZ_FILTER_LABEL4");
        public final static Property SzFilterValue4 = new Property(40, String.class, "szFilterValue4", false, "SZ_FILTER_VALUE4");
        public final static Property SzFilterLabel5 = new Property(41, String.class, "szFilterLabel5", false, "SZ_FILTER_LABEL5");
        public final static Property SzFilterValue5 = new Property(42, String.class, "szFilterValue5", false, "SZ_FILTER_VALUE5");
        public final static Property SzFilterLabel6 = new Property(43, String.class, "szFilterLabel6", false, "SZ_FILTER_LABEL6");
        public final static Property SzFilterValue6 = new Property(44, String.class, "szFilterValue6", false, "SZ_FILTER_VALUE6");
        public final static Property SzFilterLabel7 = new Property(45, String.class, "szFilterLabel7", false, "SZ_FILTER_LABEL7");
        public final static Property SzFilterValue7 = new Property(46, String.class, "szFilterValue7", false, "SZ_FILTER_VALUE7");
        /**
         * Nullable Long column; like the other Long and Integer values it is bound with bindLong
         * and read with getLong or getInt.
         */
        public final static Property FinishedTimeStamp = new Property(47, Long.class, "finishedTimeStamp", false, "FINISHED_TIME_STAMP");
        /**
         * The three reference columns from here on are NOT NULL in the schema and are the join
         * keys used by getSelectDeep and the relationship queries.
         */
        public final static Property CustomerIdRef = new Property(48, String.class, "customerIdRef", false, "CUSTOMER_ID_REF");
        public final static Property FarmIdRef = new Property(49, String.class, "farmIdRef", false, "FARM_ID_REF");
        public final static Property PartfieldIdRef = new Property(50, String.class, "partfieldIdRef", false, "PARTFIELD_ID_REF");
    }

    /**
     * Session that owns this DAO and the Customer, Farm and Partfield DAOs. It is set only by the
     * two-argument constructor; the deep-load methods and attachEntity read it, so they need a DAO
     * created that way.
     */
    private DaoSession daoSession;

    /**
     * Cached relationship queries, each built on first use under the DAO's monitor and then shared
     * by all threads through forCurrentThread copies.
     */
    private Query<Task> customer_TasksQuery;
    private Query<Task> farm_TasksQuery;
    private Query<Task> partfield_TasksQuery;

    /**
     * Creates the DAO without a session, leaving daoSession null.
     */
    public TaskDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Creates the DAO and keeps the session, which the deep-load methods need to reach the other
     * DAOs.
     */
    public TaskDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is placed before the table name and both index names, so a true flag
        // makes the whole setup safe to run on a database that already has them.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order in this statement must match the Properties ordinals, because readEntity
        // reads by position. The last three columns are NOT NULL, so an insert without a customer,
        // farm or partfield reference fails in SQLite.
        db.execSQL("CREATE TABLE " + constraint + "\"TASK\" (" + //
                "\"_ID\" INTEGER UNIQUE ," + // 0: _id
                "\"ID_REF\" TEXT PRIMARY KEY NOT NULL UNIQUE ," + // 1: idRef
                "\"STATUS\" INTEGER," + // 2: status
                "\"DESCRIPTION\" TEXT," + // 3: description
                "\"COMMENT_ALLOCATION\" TEXT," + // 4: commentAllocation
                "\"STARTDATE\" INTEGER," + // 5: startdate
                "\"SZ_COMBINATION_NUMBER\" TEXT," + // 6: szCombinationNumber
                "\"SEQUENCE_NUMBER\" INTEGER," + // 7: sequenceNumber
                "\"UPDATED\" INTEGER," + // 8: updated
                "\"HAS_USER_CHANGED_STATUS\" INTEGER," + // 9: hasUserChangedStatus
                "\"IS_WORKED_BY_MASTER\" INTEGER," + // 10: isWorkedByMaster
                "\"IS_WORKED_BY_PARTNER\" INTEGER," + // 11: isWorkedByPartner
                "\"ID_OF_CLAIMING_VEHICLE\" TEXT," + // 12: IdOfClaimingVehicle
                "\"TASK_SURFACE_AREA\" TEXT," + // 13: taskSurfaceArea
                "\"RECEPTION_PLANT_NO\" TEXT," + // 14: receptionPlantNo
                "\"PLANNED_HANDLES\" TEXT," + // 15: plannedHandles
                "\"IS_PARTIAL_TASK\" INTEGER," + // 16: isPartialTask
                "\"NZ_LOADER_STATUS\" TEXT," + // 17: nzLoaderStatus
                "\"NZ_PILE_COVERING_STATUS\" TEXT," + // 18: nzPileCoveringStatus
                "\"SZ_WORKFLOW_STATUS\" INTEGER," + // 19: szWorkflowStatus
                "\"PLANNED_LOADING_DATE\" INTEGER," + // 20: plannedLoadingDate
                "\"NZ_IS_LOADING_FINISHED\" INTEGER," + // 21: nzIsLoadingFinished
                "\"SZ_EXTERNAL_PART_FIELD_ID\" TEXT," + // 22: szExternalPartFieldId
                "\"DAY_TOUR_ORDER_NUMBER\" INTEGER," + // 23: dayTourOrderNumber
                "\"DRIVER_EMPLOYEE_NAME\" TEXT," + // 24: driverEmployeeName
                "\"MIN_POINT_LATITUDE\" REAL," + // 25: minPointLatitude
                "\"MIN_POINT_LONGITUDE\" REAL," + // 26: minPointLongitude
                "\"MAX_POINT_LATITUDE\" REAL," + // 27: maxPointLatitude
                "\"MAX_POINT_LONGITUDE\" REAL," + // 28: maxPointLongitude
                "\"CENTER_LATITUDE\" REAL," + // 29: centerLatitude
                "\"CENTER_LONGITUDE\" REAL," + // 30: centerLongitude
                "\"SZ_FILTER_LABEL0\" TEXT," + // 31: szFilterLabel0
                "\"SZ_FILTER_VALUE0\" TEXT," + // 32: szFilterValue0
                "\"SZ_FILTER_LABEL1\" TEXT," + // 33: szFilterLabel1
                "\"SZ_FILTER_VALUE1\" TEXT," + // 34: szFilterValue1
                "\"SZ_FILTER_LABEL2\" TEXT," + // 35: szFilterLabel2
                "\"SZ_FILTER_VALUE2\" TEXT," + // 36: szFilterValue2
                "\"SZ_FILTER_LABEL3\" TEXT," + // 37: szFilterLabel3
                "\"SZ_FILTER_VALUE3\" TEXT," + // 38: szFilterValue3
                "\"SZ_FILTER_LABEL4\" TEXT," + // 39: szFilterLabel4
                "\"SZ_FILTER_VALUE4\" TEXT," + // 40: szFilterValue4
                "\"SZ_FILTER_LABEL5\" TEXT," + // 41: szFilterLabel5
                "\"SZ_FILTER_VALUE5\" TEXT," + // 42: szFilterValue5
                "\"SZ_FILTER_LABEL6\" TEXT," + // 43: szFilterLabel6
                "\"SZ_FILTER_VALUE6\" TEXT," + // 44: szFilterValue6
                "\"SZ_FILTER_LABEL7\" TEXT," + // 45: szFilterLabel7
                "\"SZ_FILTER_VALUE7\" TEXT," + // 46: szFilterValue7
                "\"FINISHED_TIME_STAMP\" INTEGER," + // 47: finishedTimeStamp
                "\"CUSTOMER_ID_REF\" TEXT NOT NULL ," + // 48: customerIdRef
                "\"FARM_ID_REF\" TEXT NOT NULL ," + // 49: farmIdRef
                "\"PARTFIELD_ID_REF\" TEXT NOT NULL );"); // 50: partfieldIdRef
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_TASK_ID_REF ON TASK" +
                " (\"ID_REF\");");
        // Second index, on STATUS, for lookups that filter by task status; ID_REF already has its
        // own index on the line above.
        db.execSQL("CREATE INDEX " + constraint + "IDX_TASK_STATUS ON TASK" +
                " (\"STATUS\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Quoting the table name matches the quoted name in createTable.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TASK\"";
        db.execSQL(sql);
    }

    /**
     * Fills the reusable insert or update statement from one entity. Slot numbers are 1-based, so
     * each value goes to its Property ordinal plus one. Null object fields are skipped and their
     * slots stay unbound, which SQLite reads as NULL.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Task entity) {
        // The statement is reused across entities, and null fields are simply not bound. Without
        // clearing, a slot left unbound for this entity would still hold the previous entity's
        // value.
        stmt.clearBindings();
 
        // _id is bound only when set; when left null the column stays NULL, and the UNIQUE
        // constraint in SQLite allows more than one NULL.
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        // idRef is the primary key; a null here leaves the slot NULL, and the NOT NULL primary key
        // in the schema then rejects the row.
        String idRef = entity.getIdRef();
        if (idRef != null) {
            stmt.bindString(2, idRef);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(3, status);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
 
        String commentAllocation = entity.getCommentAllocation();
        if (commentAllocation != null) {
            stmt.bindString(5, commentAllocation);
        }
 
        Long startdate = entity.getStartdate();
        if (startdate != null) {
            stmt.bindLong(6, startdate);
        }
 
        String szCombinationNumber = entity.getSzCombinationNumber();
        if (szCombinationNumber != null) {
            stmt.bindString(7, szCombinationNumber);
        }
 
        Integer sequenceNumber = entity.getSequenceNumber();
        if (sequenceNumber != null) {
            stmt.bindLong(8, sequenceNumber);
        }
 
        // Booleans are bound as 1L or 0L, e.g. updated = true stores 1 and readEntity turns it
        // back into true because 1 != 0.
        Boolean updated = entity.getUpdated();
        if (updated != null) {
            stmt.bindLong(9, updated ? 1L: 0L);
        }
 
        Boolean hasUserChangedStatus = entity.getHasUserChangedStatus();
        if (hasUserChangedStatus != null) {
            stmt.bindLong(10, hasUserChangedStatus ? 1L: 0L);
        }
 
        Boolean isWorkedByMaster = entity.getIsWorkedByMaster();
        if (isWorkedByMaster != null) {
            stmt.bindLong(11, isWorkedByMaster ? 1L: 0L);
        }
 
        Boolean isWorkedByPartner = entity.getIsWorkedByPartner();
        if (isWorkedByPartner != null) {
            stmt.bindLong(12, isWorkedByPartner ? 1L: 0L);
        }
 
        String IdOfClaimingVehicle = entity.getIdOfClaimingVehicle();
        if (IdOfClaimingVehicle != null) {
            stmt.bindString(13, IdOfClaimingVehicle);
        }
 
        String taskSurfaceArea = entity.getTaskSurfaceArea();
        if (taskSurfaceArea != null) {
            stmt.bindString(14, taskSurfaceArea);
        }
 
        String receptionPlantNo = entity.getReceptionPlantNo();
        if (receptionPlantNo != null) {
            stmt.bindString(15, receptionPlantNo);
        }
 
        String plannedHandles = entity.getPlannedHandles();
        if (plannedHandles != null) {
            stmt.bindString(16, plannedHandles);
        }
 
        Boolean isPartialTask = entity.getIsPartialTask();
        if (isPartialTask != null) {
            stmt.bindLong(17, isPartialTask ? 1L: 0L);
        }
 
        String nzLoaderStatus = entity.getNzLoaderStatus();
        if (nzLoaderStatus != null) {
            stmt.bindString(18, nzLoaderStatus);
        }
 
        String nzPileCoveringStatus = entity.getNzPileCoveringStatus();
        if (nzPileCoveringStatus != null) {
            stmt.bindString(19, nzPileCoveringStatus);
        }
 
        // Integer wrappers are widened to long for bindLong, so any int value fits without loss.
        Integer szWorkflowStatus = entity.getSzWorkflowStatus();
        if (szWorkflowStatus != null) {
            stmt.bindLong(20, szWorkflowStatus);
        }
 
        Long plannedLoadingDate = entity.getPlannedLoadingDate();
        if (plannedLoadingDate != null) {
            stmt.bindLong(21, plannedLoadingDate);
        }
 
        Boolean nzIsLoadingFinished = entity.getNzIsLoadingFinished();
        if (nzIsLoadingFinished != null) {
            stmt.bindLong(22, nzIsLoadingFinished ? 1L: 0L);
        }
 
        String szExternalPartFieldId = entity.getSzExternalPartFieldId();
        if (szExternalPartFieldId != null) {
            stmt.bindString(23, szExternalPartFieldId);
        }
 
        Integer dayTourOrderNumber = entity.getDayTourOrderNumber();
        if (dayTourOrderNumber != null) {
            stmt.bindLong(24, dayTourOrderNumber);
        }
 
        String driverEmployeeName = entity.getDriverEmployeeName();
        if (driverEmployeeName != null) {
            stmt.bindString(25, driverEmployeeName);
        }
 
        // Coordinates are bound as doubles into REAL columns and read back with getDouble, so
        // their precision is kept.
        Double minPointLatitude = entity.getMinPointLatitude();
        if (minPointLatitude != null) {
            stmt.bindDouble(26, minPointLatitude);
        }
 
        Double minPointLongitude = entity.getMinPointLongitude();
        if (minPointLongitude != null) {
            stmt.bindDouble(27, minPointLongitude);
        }
 
        Double maxPointLatitude = entity.getMaxPointLatitude();
        if (maxPointLatitude != null) {
            stmt.bindDouble(28, maxPointLatitude);
        }
 
        Double maxPointLongitude = entity.getMaxPointLongitude();
        if (maxPointLongitude != null) {
            stmt.bindDouble(29, maxPointLongitude);
        }
 
        Double centerLatitude = entity.getCenterLatitude();
        if (centerLatitude != null) {
            stmt.bindDouble(30, centerLatitude);
        }
 
        Double centerLongitude = entity.getCenterLongitude();
        if (centerLongitude != null) {
            stmt.bindDouble(31, centerLongitude);
        }
 
        // The eight label and value pairs take consecutive slots 32 to 47, label first, matching
        // their ordinals 31 to 46.
        String szFilterLabel0 = entity.getSzFilterLabel0();
        if (szFilterLabel0 != null) {
            stmt.bindString(32, szFilterLabel0);
        }
 
        String szFilterValue0 = entity.getSzFilterValue0();
        if (szFilterValue0 != null) {
            stmt.bindString(33, szFilterValue0);
        }
 
        String szFilterLabel1 = entity.getSzFilterLabel1();
        if (szFilterLabel1 != null) {
            stmt.bindString(34, szFilterLabel1);
        }
 
        String szFilterValue1 = entity.getSzFilterValue1();
        if (szFilterValue1 != null) {
            stmt.bindString(35, szFilterValue1);
        }
 
        String szFilterLabel2 = entity.getSzFilterLabel2();
        if (szFilterLabel2 != null) {
            stmt.bindString(36, szFilterLabel2);
        }
 
        String szFilterValue2 = entity.getSzFilterValue2();
        if (szFilterValue2 != null) {
            stmt.bindString(37, szFilterValue2);
        }
 
        String szFilterLabel3 = entity.getSzFilterLabel3();
        if (szFilterLabel3 != null) {
            stmt.bindString(38, szFilterLabel3);
        }
 
        String szFilterValue3 = entity.getSzFilterValue3();
        if (szFilterValue3 != null) {
            stmt.bindString(39, szFilterValue3);
        }
 
        String szFilterLabel4 = entity.getSzFilterLabel4();
        if (szFilterLabel4 != null) {
            stmt.bindString(40, szFilterLabel4);
        }
 
        String szFilterValue4 = entity.getSzFilterValue4();
        if (szFilterValue4 != null) {
            stmt.bindString(41, szFilterValue4);
        }
 
        String szFilterLabel5 = entity.getSzFilterLabel5();
        if (szFilterLabel5 != null) {
            stmt.bindString(42, szFilterLabel5);
        }
 
        String szFilterValue5 = entity.getSzFilterValue5();
        if (szFilterValue5 != null) {
            stmt.bindString(43, szFilterValue5);
        }
 
        String szFilterLabel6 = entity.getSzFilterLabel6();
        if (szFilterLabel6 != null) {
            stmt.bindString(44, szFilterLabel6);
        }
 
        String szFilterValue6 = entity.getSzFilterValue6();
        if (szFilterValue6 != null) {
            stmt.bindString(45, szFilterValue6);
        }
 
        String szFilterLabel7 = entity.getSzFilterLabel7();
        if (szFilterLabel7 != null) {
            stmt.bindString(46, szFilterLabel7);
        }
 
        String szFilterValue7 = entity.getSzFilterValue7();
        if (szFilterValue7 != null) {
            stmt.bindString(47, szFilterValue7);
        }
 
        // Last nullable column; from here the three reference columns are bound without a null
        // check.
        Long finishedTimeStamp = entity.getFinishedTimeStamp();
        if (finishedTimeStamp != null) {
            stmt.bindLong(48, finishedTimeStamp);
        }
        // These three are bound unconditionally because their columns are NOT NULL. Android's
        // bindString throws IllegalArgumentException on null, so a Task must have customerIdRef,
        // farmIdRef and partfieldIdRef set before it is inserted or updated.
        stmt.bindString(49, entity.getCustomerIdRef());
        stmt.bindString(50, entity.getFarmIdRef());
        stmt.bindString(51, entity.getPartfieldIdRef());
    }

    /**
     * Runs when greenDAO attaches a loaded or inserted entity. The base call registers it, and the
     * session is then handed to the entity so it can reach other DAOs from the same session.
     */
    @Override
    protected void attachEntity(Task entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is ID_REF, which sits at position 1 of a Task row, so it is read at offset + 1.
        // When Task columns start later in a joined row, offset shifts them all.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }    

    /** @inheritdoc */
    @Override
    public Task readEntity(Cursor cursor, int offset) {
        // Builds a new Task from the row starting at offset. The argument order must match both
        // the Task constructor and the column order from createTable. Nullable columns become null
        // through isNull checks. Flag columns read as short and compare with zero, so any nonzero
        // stored value yields true.
        Task entity = new Task( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // idRef
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // status
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // commentAllocation
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // startdate
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // szCombinationNumber
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // sequenceNumber
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // updated
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // hasUserChangedStatus
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // isWorkedByMaster
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isWorkedByPartner
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // IdOfClaimingVehicle
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // taskSurfaceArea
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // receptionPlantNo
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // plannedHandles
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0, // isPartialTask
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // nzLoaderStatus
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // nzPileCoveringStatus
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // szWorkflowStatus
            cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20), // plannedLoadingDate
            cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0, // nzIsLoadingFinished
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // szExternalPartFieldId
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // dayTourOrderNumber
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // driverEmployeeName
            cursor.isNull(offset + 25) ? null : cursor.getDouble(offset + 25), // minPointLatitude
            cursor.isNull(offset + 26) ? null : cursor.getDouble(offset + 26), // minPointLongitude
            cursor.isNull(offset + 27) ? null : cursor.getDouble(offset + 27), // maxPointLatitude
            cursor.isNull(offset + 28) ? null : cursor.getDouble(offset + 28), // maxPointLongitude
            cursor.isNull(offset + 29) ? null : cursor.getDouble(offset + 29), // centerLatitude
            cursor.isNull(offset + 30) ? null : cursor.getDouble(offset + 30), // centerLongitude
            cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31), // szFilterLabel0
            cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32), // szFilterValue0
            cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33), // szFilterLabel1
            cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34), // szFilterValue1
            cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35), // szFilterLabel2
            cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36), // szFilterValue2
            cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37), // szFilterLabel3
            cursor.isNull(offset + 38) ? null : cursor.getString(offset + 38), // szFilterValue3
            cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39), // szFilterLabel4
            cursor.isNull(offset + 40) ? null : cursor.getString(offset + 40), // szFilterValue4
            cursor.isNull(offset + 41) ? null : cursor.getString(offset + 41), // szFilterLabel5
            cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42), // szFilterValue5
            cursor.isNull(offset + 43) ? null : cursor.getString(offset + 43), // szFilterLabel6
            cursor.isNull(offset + 44) ? null : cursor.getString(offset + 44), // szFilterValue6
            cursor.isNull(offset + 45) ? null : cursor.getString(offset + 45), // szFilterLabel7
            cursor.isNull(offset + 46) ? null : cursor.getString(offset + 46), // szFilterValue7
            cursor.isNull(offset + 47) ? null : cursor.getLong(offset + 47), // finishedTimeStamp
            cursor.getString(offset + 48), // customerIdRef
            cursor.getString(offset + 49), // farmIdRef
            cursor.getString(offset + 50) // partfieldIdRef
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Task entity, int offset) {
        // Overwrites every field of an existing Task from the row at offset. greenDAO uses this
        // variant when it refreshes or reuses an entity instead of creating a new one, so it must
        // cover the same 51 columns in the same order as the constructor form.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdRef(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStatus(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCommentAllocation(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStartdate(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setSzCombinationNumber(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSequenceNumber(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        // Same flag rule as in the constructor form: a stored 0 becomes false, any other number
        // true, and NULL stays null.
        entity.setUpdated(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setHasUserChangedStatus(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setIsWorkedByMaster(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setIsWorkedByPartner(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setIdOfClaimingVehicle(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setTaskSurfaceArea(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setReceptionPlantNo(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setPlannedHandles(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setIsPartialTask(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
        entity.setNzLoaderStatus(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setNzPileCoveringStatus(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setSzWorkflowStatus(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setPlannedLoadingDate(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
        entity.setNzIsLoadingFinished(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setSzExternalPartFieldId(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setDayTourOrderNumber(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setDriverEmployeeName(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setMinPointLatitude(cursor.isNull(offset + 25) ? null : cursor.getDouble(offset + 25));
        entity.setMinPointLongitude(cursor.isNull(offset + 26) ? null : cursor.getDouble(offset + 26));
        entity.setMaxPointLatitude(cursor.isNull(offset + 27) ? null : cursor.getDouble(offset + 27));
        entity.setMaxPointLongitude(cursor.isNull(offset + 28) ? null : cursor.getDouble(offset + 28));
        entity.setCenterLatitude(cursor.isNull(offset + 29) ? null : cursor.getDouble(offset + 29));
        entity.setCenterLongitude(cursor.isNull(offset + 30) ? null : cursor.getDouble(offset + 30));
        entity.setSzFilterLabel0(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
        entity.setSzFilterValue0(cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32));
        entity.setSzFilterLabel1(cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33));
        entity.setSzFilterValue1(cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34));
        entity.setSzFilterLabel2(cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35));
        entity.setSzFilterValue2(cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36));
        entity.setSzFilterLabel3(cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37));
        entity.setSzFilterValue3(cursor.isNull(offset + 38) ? null : cursor.getString(offset + 38));
        entity.setSzFilterLabel4(cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39));
        entity.setSzFilterValue4(cursor.isNull(offset + 40) ? null : cursor.getString(offset + 40));
        entity.setSzFilterLabel5(cursor.isNull(offset + 41) ? null : cursor.getString(offset + 41));
        entity.setSzFilterValue5(cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42));
        entity.setSzFilterLabel6(cursor.isNull(offset + 43) ? null : cursor.getString(offset + 43));
        entity.setSzFilterValue6(cursor.isNull(offset + 44) ? null : cursor.getString(offset + 44));
        entity.setSzFilterLabel7(cursor.isNull(offset + 45) ? null : cursor.getString(offset + 45));
        entity.setSzFilterValue7(cursor.isNull(offset + 46) ? null : cursor.getString(offset + 46));
        entity.setFinishedTimeStamp(cursor.isNull(offset + 47) ? null : cursor.getLong(offset + 47));
        // Read without null checks, as in the constructor form, because these columns are NOT
        // NULL.
        entity.setCustomerIdRef(cursor.getString(offset + 48));
        entity.setFarmIdRef(cursor.getString(offset + 49));
        entity.setPartfieldIdRef(cursor.getString(offset + 50));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Task entity, long rowId) {
        // The key is the text ID_REF the caller already set, not the SQLite rowid, so rowId is
        // ignored and the entity keeps its own key after insert.
        return entity.getIdRef();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Task entity) {
        // Null-safe key lookup: a null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getIdRef();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO refresh existing instances in place with the second
        // readEntity, which is what allows updates and refreshes on Task.
        return true;
    }
    
    /** Internal query to resolve the "tasks" to-many relationship of Customer. */
    public List<Task> _queryCustomer_Tasks(String customerIdRef) {
        // Only the one-time build is guarded by the DAO's monitor. This way concurrent first calls
        // cannot both build the query, and later calls pay only for the null check.
        synchronized (this) {
            if (customer_TasksQuery == null) {
                QueryBuilder<Task> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0 in the WHERE clause; the real customer
                // reference is set per call below.
                queryBuilder.where(Properties.CustomerIdRef.eq(null));
                customer_TasksQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy of the shared query for the calling thread, so setting
        // parameter 0 here cannot change another thread's query. For example, two threads asking
        // for customers "A" and "B" each get only their own rows.
        Query<Task> query = customer_TasksQuery.forCurrentThread();
        query.setParameter(0, customerIdRef);
        // Runs the query and returns every Task whose CUSTOMER_ID_REF equals the argument; with no
        // match the list is empty.
        return query.list();
    }

    /** Internal query to resolve the "tasks" to-many relationship of Farm. */
    public List<Task> _queryFarm_Tasks(String farmIdRef) {
        // Same lazy build and locking as the customer query, on its own cached field.
        synchronized (this) {
            if (farm_TasksQuery == null) {
                QueryBuilder<Task> queryBuilder = queryBuilder();
                // Placeholder for the farm reference, filled per call as parameter 0.
                queryBuilder.where(Properties.FarmIdRef.eq(null));
                farm_TasksQuery = queryBuilder.build();
            }
        }
        // Per-thread copy of the shared query, so the parameter set on the next line stays local
        // to this call.
        Query<Task> query = farm_TasksQuery.forCurrentThread();
        query.setParameter(0, farmIdRef);
        return query.list();
    }

    /** Internal query to resolve the "tasks" to-many relationship of Partfield. */
    public List<Task> _queryPartfield_Tasks(String partfieldIdRef) {
        // Same lazy build and locking as the customer query, for the partfield relationship.
        synchronized (this) {
            if (partfield_TasksQuery == null) {
                QueryBuilder<Task> queryBuilder = queryBuilder();
                // Placeholder for the partfield reference, filled per call as parameter 0.
                queryBuilder.where(Properties.PartfieldIdRef.eq(null));
                partfield_TasksQuery = queryBuilder.build();
            }
        }
        // Per-thread copy of the shared query; the list returned below holds every Task whose
        // PARTFIELD_ID_REF equals the argument.
        Query<Task> query = partfield_TasksQuery.forCurrentThread();
        query.setParameter(0, partfieldIdRef);
        return query.list();
    }

    /**
     * Cached SELECT text for deep loading, built on first call of getSelectDeep and reused after
     * that.
     */
    private String selectDeep;

    /**
     * Builds the SELECT for deep loading once and caches it. Each table gets an alias: T for TASK,
     * then T0, T1 and T2 for CUSTOMER, FARM and PARTFIELD. loadCurrentDeep computes its column
     * offsets from the same order, so the two must change together.
     */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Task columns come first, so a deep row starts with the same 51 columns readEntity
            // expects at offset 0.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getCustomerDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getFarmDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getPartfieldDao().getAllColumns());
            // LEFT JOIN keeps a task even when a referenced customer, farm or partfield row is
            // missing; the joined columns are then NULL.
            builder.append(" FROM TASK T");
            builder.append(" LEFT JOIN CUSTOMER T0 ON T.\"CUSTOMER_ID_REF\"=T0.\"ID_REF\"");
            builder.append(" LEFT JOIN FARM T1 ON T.\"FARM_ID_REF\"=T1.\"ID_REF\"");
            builder.append(" LEFT JOIN PARTFIELD T2 ON T.\"PARTFIELD_ID_REF\"=T2.\"ID_REF\"");
            // The trailing space lets callers append a clause directly, as loadDeep does with
            // "WHERE " and queryDeep does with its argument.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    /**
     * Reads one joined row. The Task comes from columns 0 to 50, then each related entity is read
     * at a running offset. For example, the customer starts at column 51, and the farm starts at
     * 51 plus the number of Customer columns. The lock flag is passed through to greenDAO's
     * identity-scope handling.
     */
    protected Task loadCurrentDeep(Cursor cursor, boolean lock) {
        Task entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        // loadCurrentOther yields null when the joined key columns are NULL, which is what an
        // unmatched LEFT JOIN produces. In that case the relation on the entity is left as it was.
        Customer customer = loadCurrentOther(daoSession.getCustomerDao(), cursor, offset);
        if(customer != null) {
            entity.setCustomer(customer);
        }
        // The offset always advances by the full column count of the Customer DAO, whether or not
        // a customer was found, because those columns are present in every joined row.
        offset += daoSession.getCustomerDao().getAllColumns().length;

        Farm farm = loadCurrentOther(daoSession.getFarmDao(), cursor, offset);
        if(farm != null) {
            entity.setFarm(farm);
        }
        // Advances past the Farm columns so the partfield read starts where getSelectDeep placed
        // the T2 columns.
        offset += daoSession.getFarmDao().getAllColumns().length;

        Partfield partfield = loadCurrentOther(daoSession.getPartfieldDao(), cursor, offset);
        if(partfield != null) {
            entity.setPartfield(partfield);
        }

        return entity;    
    }

    /**
     * Loads one task with its customer, farm and partfield in a single query. assertSinglePk
     * requires exactly one primary key column, and a null key returns null without touching the
     * database.
     */
    public Task loadDeep(Long key) {
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality test with a ? placeholder for each primary key column under alias T,
        // so here the condition is on T's ID_REF.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as text through its toString form, since rawQuery takes only String
        // arguments.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // An empty result returns null, and more than one row throws. A key that matches
            // exactly one row is the only case that returns an entity.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock = true because this single load does not hold the identity-scope lock
            // around the call.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Task objects. */
    public List<Task> loadAllDeepFromCursor(Cursor cursor) {
        // The list is presized to the cursor's row count. An empty cursor skips the loop and
        // returns an empty list.
        int count = cursor.getCount();
        List<Task> list = new ArrayList<Task>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope, when present, is locked once for the whole batch and sized for
            // count entries up front. Each row is then read with lock = false, since the lock is
            // already held.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally releases the scope even when reading a row throws, so later
                // loads are not blocked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * Same as loadAllDeepFromCursor but also closes the cursor, including when loading fails.
     */
    protected List<Task> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Task> queryDeep(String where, String... selectionArg) {
        // The where text is appended right after the cached SELECT's trailing space, so it must
        // start with its own WHERE keyword when it filters. The selection arguments fill its ?
        // placeholders in order. Every row is loaded deep and the cursor is closed afterwards.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
