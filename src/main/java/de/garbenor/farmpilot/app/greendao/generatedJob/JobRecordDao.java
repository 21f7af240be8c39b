/*
 * Converts JobRecord objects to and from rows of JOB_RECORD and supplies the table's DDL. Writes
 * go through bindValues, which fills statement slots 1 to 10 in column order and turns each Date
 * into epoch milliseconds. Reads go through readEntity and readKey, which read columns from a
 * cursor starting at a given offset and turn each SQL NULL back into a Java null. The key is the
 * numeric _ID, which SQLite assigns on insert when the entity's _id is null; updateKeyAfterInsert
 * then writes that row id back into the entity.
 */
package de.garbenor.farmpilot.app.greendao.generatedJob;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "JOB_RECORD".
*/
public class JobRecordDao extends AbstractDao<JobRecord, Long> {

    public static final String TABLENAME = "JOB_RECORD";

    /**
     * Properties of entity JobRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The fourth argument marks _id as the primary key; ordinals 0 to 9 match both the CREATE
         * TABLE column order and readEntity's cursor offsets.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property JobTypeName = new Property(1, String.class, "jobTypeName", false, "JOB_TYPE_NAME");
        public final static Property JobTypeColor = new Property(2, String.class, "jobTypeColor", false, "JOB_TYPE_COLOR");
        public final static Property EmployeeName = new Property(3, String.class, "employeeName", false, "EMPLOYEE_NAME");
        public final static Property EmployeeID = new Property(4, String.class, "employeeID", false, "EMPLOYEE_ID");
        public final static Property StartTime = new Property(5, java.util.Date.class, "startTime", false, "START_TIME");
        public final static Property EndTime = new Property(6, java.util.Date.class, "endTime", false, "END_TIME");
        public final static Property State = new Property(7, String.class, "state", false, "STATE");
        public final static Property Comment = new Property(8, String.class, "comment", false, "COMMENT");
        public final static Property DistanceInMeters = new Property(9, Integer.class, "distanceInMeters", false, "DISTANCE_IN_METERS");
    };

    public JobRecordDao(DaoConfig config) {
        super(config);
    }
    
    public JobRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes _ID the SQLite row id, and AUTOINCREMENT keeps ids of deleted
        // rows from being handed out again.
        db.execSQL("CREATE TABLE " + constraint + "\"JOB_RECORD\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: _id
                "\"JOB_TYPE_NAME\" TEXT," + // 1: jobTypeName
                "\"JOB_TYPE_COLOR\" TEXT," + // 2: jobTypeColor
                "\"EMPLOYEE_NAME\" TEXT," + // 3: employeeName
                "\"EMPLOYEE_ID\" TEXT," + // 4: employeeID
                "\"START_TIME\" INTEGER," + // 5: startTime
                "\"END_TIME\" INTEGER," + // 6: endTime
                "\"STATE\" TEXT," + // 7: state
                "\"COMMENT\" TEXT," + // 8: comment
                "\"DISTANCE_IN_METERS\" INTEGER);"); // 9: distanceInMeters
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Callers choose through ifExists whether dropping a missing table is an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"JOB_RECORD\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, JobRecord entity) {
        // Clearing first matters because the statement is reused: without it, a null field would
        // keep the value bound for the previous entity.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        // A null _id leaves slot 1 unbound, so the insert stores NULL in _ID and SQLite picks the
        // next id.
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        String jobTypeName = entity.getJobTypeName();
        if (jobTypeName != null) {
            stmt.bindString(2, jobTypeName);
        }
 
        String jobTypeColor = entity.getJobTypeColor();
        if (jobTypeColor != null) {
            stmt.bindString(3, jobTypeColor);
        }
 
        String employeeName = entity.getEmployeeName();
        if (employeeName != null) {
            stmt.bindString(4, employeeName);
        }
 
        String employeeID = entity.getEmployeeID();
        if (employeeID != null) {
            stmt.bindString(5, employeeID);
        }
 
        java.util.Date startTime = entity.getStartTime();
        if (startTime != null) {
            // Example: a Date 1500 ms after the epoch binds as 1500 and is read back as new
            // Date(1500).
            stmt.bindLong(6, startTime.getTime());
        }
 
        java.util.Date endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(7, endTime.getTime());
        }
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(8, state);
        }
 
        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(9, comment);
        }
 
        Integer distanceInMeters = entity.getDistanceInMeters();
        if (distanceInMeters != null) {
            // The Integer widens to long for binding; readEntity reads it back with getInt.
            stmt.bindLong(10, distanceInMeters);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _ID column at offset + 0, letting the base DAO look up a cached instance
        // by key before building a whole entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public JobRecord readEntity(Cursor cursor, int offset) {
        // The offset lets the same mapping read this table's columns from a wider cursor, such as
        // one from a join; with offset 0, columns 0 to 9 are read.
        JobRecord entity = new JobRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // jobTypeName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // jobTypeColor
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // employeeName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // employeeID
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // startTime
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // endTime
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // state
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // comment
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9) // distanceInMeters
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, JobRecord entity, int offset) {
        // Overwrites every field of an existing instance, setting fields to null where the row
        // holds NULL.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJobTypeName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setJobTypeColor(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEmployeeName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEmployeeID(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStartTime(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setEndTime(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setState(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setComment(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDistanceInMeters(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(JobRecord entity, long rowId) {
        // Example: inserting a record with a null _id that SQLite stores as row 7 sets _id to 7
        // and returns 7 as the key.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(JobRecord entity) {
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True because the entity has setters, which the three-argument readEntity and
        // updateKeyAfterInsert write through.
        return true;
    }

}
