/*
 * Maps PositionHistoryPoint objects to rows of the POSITION_HISTORY_POINT table for the greenDAO
 * base class, which drives inserts, loads and updates through the overrides here. Each of the
 * seven columns keeps one position shared by the Properties ordinals, the CREATE TABLE order, the
 * bind index minus one and the cursor offset, so a column added or moved must change in all four
 * places together. Two lazily built, cached queries list the points that share a vehicle history
 * id or a task reference, sorted by sequence number.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table "POSITION_HISTORY_POINT".
*/
public class PositionHistoryPointDao extends AbstractDao<PositionHistoryPoint, Long> {

    public static final String TABLENAME = "POSITION_HISTORY_POINT";

    /**
     * Properties of entity PositionHistoryPoint.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property takes ordinal, Java type, field name, primary-key flag and column name;
         * ordinal 0 here pairs with bind index 1 and cursor offset 0.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property Latitude = new Property(1, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(2, Double.class, "longitude", false, "LONGITUDE");
        public final static Property SequenceNumber = new Property(3, Integer.class, "sequenceNumber", false, "SEQUENCE_NUMBER");
        public final static Property TaskIdRef = new Property(4, String.class, "taskIdRef", false, "TASK_ID_REF");
        /**
         * A Boolean field kept in an INTEGER column: bindValues writes 1 or 0, and readEntity
         * reads any nonzero value as true.
         */
        public final static Property IsTaskStarted = new Property(5, Boolean.class, "isTaskStarted", false, "IS_TASK_STARTED");
        /**
         * Holds the _id of the owning VehiclePositionHistory row;
         * _queryVehiclePositionHistory_Points filters on this column.
         */
        public final static Property VehicleLocationHistoryId = new Property(6, Long.class, "vehicleLocationHistoryId", false, "VEHICLE_LOCATION_HISTORY_ID");
    };

    /**
     * Null until the first _queryVehiclePositionHistory_Points call builds it, then reused; this
     * field and the one below are only assigned under this DAO's lock.
     */
    private Query<PositionHistoryPoint> vehiclePositionHistory_PointsQuery;
    private Query<PositionHistoryPoint> task_PositionHistoryPointsQuery;

    public PositionHistoryPointDao(DaoConfig config) {
        super(config);
    }
    
    public PositionHistoryPointDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With true the statement becomes CREATE TABLE IF NOT EXISTS and leaves an existing table
        // untouched; with false execSQL throws when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out ever-increasing row ids and never reuse those of
        // deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"POSITION_HISTORY_POINT\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: _id
                "\"LATITUDE\" REAL," + // 1: latitude
                "\"LONGITUDE\" REAL," + // 2: longitude
                "\"SEQUENCE_NUMBER\" INTEGER," + // 3: sequenceNumber
                "\"TASK_ID_REF\" TEXT," + // 4: taskIdRef
                "\"IS_TASK_STARTED\" INTEGER," + // 5: isTaskStarted
                "\"VEHICLE_LOCATION_HISTORY_ID\" INTEGER);"); // 6: vehicleLocationHistoryId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"POSITION_HISTORY_POINT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PositionHistoryPoint entity) {
        // Resets every parameter to NULL, so a field that is null on this entity is written as
        // NULL rather than keeping the value bound for the previous entity.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        // A null _id leaves parameter 1 NULL, so SQLite assigns the next row id on insert and
        // updateKeyAfterInsert copies it back.
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(2, latitude);
        }
 
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(3, longitude);
        }
 
        Integer sequenceNumber = entity.getSequenceNumber();
        if (sequenceNumber != null) {
            stmt.bindLong(4, sequenceNumber);
        }
 
        String taskIdRef = entity.getTaskIdRef();
        if (taskIdRef != null) {
            stmt.bindString(5, taskIdRef);
        }
 
        Boolean isTaskStarted = entity.getIsTaskStarted();
        if (isTaskStarted != null) {
            // Example: TRUE binds 1, FALSE binds 0, and a null field stays NULL.
            stmt.bindLong(6, isTaskStarted ? 1l : 0l);
        }
 
        Long vehicleLocationHistoryId = entity.getVehicleLocationHistoryId();
        if (vehicleLocationHistoryId != null) {
            stmt.bindLong(7, vehicleLocationHistoryId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PositionHistoryPoint readEntity(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor: offset 0 reads columns
        // 0 to 6, offset 7 reads columns 7 to 13. Each NULL column becomes a null field, not 0 or
        // false.
        PositionHistoryPoint entity = new PositionHistoryPoint( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1), // latitude
            cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // longitude
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // sequenceNumber
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // taskIdRef
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // isTaskStarted
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // vehicleLocationHistoryId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PositionHistoryPoint entity, int offset) {
        // Fills an existing instance in place, overwriting every field including nulls, so a
        // caller keeps its object but sees the row's current values.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLatitude(cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1));
        entity.setLongitude(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        entity.setSequenceNumber(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setTaskIdRef(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIsTaskStarted(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setVehicleLocationHistoryId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PositionHistoryPoint entity, long rowId) {
        // rowId is the id SQLite gave the inserted row; storing it means later updates or deletes
        // on this object target that row.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PositionHistoryPoint entity) {
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "points" to-many relationship of VehiclePositionHistory. */
    public List<PositionHistoryPoint> _queryVehiclePositionHistory_Points(Long vehicleLocationHistoryId) {
        // The null check inside the lock keeps two threads from each building and storing a query.
        synchronized (this) {
            if (vehiclePositionHistory_PointsQuery == null) {
                QueryBuilder<PositionHistoryPoint> queryBuilder = queryBuilder();
                // eq(null) only creates the parameter slot; each call fills it at index 0 below.
                queryBuilder.where(Properties.VehicleLocationHistoryId.eq(null));
                // NULL sequence numbers sort before all others in SQLite's ascending order; the
                // column carries the alias the builder gives the entity table.
                queryBuilder.orderRaw("T.\"SEQUENCE_NUMBER\" ASC");
                vehiclePositionHistory_PointsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns an instance for the calling thread, so setting the parameter
        // here cannot change a query another thread is running.
        Query<PositionHistoryPoint> query = vehiclePositionHistory_PointsQuery.forCurrentThread();
        // A null vehicleLocationHistoryId gives the condition = NULL, which matches no row in SQL,
        // so the result is an empty list.
        query.setParameter(0, vehicleLocationHistoryId);
        return query.list();
    }

    /** Internal query to resolve the "positionHistoryPoints" to-many relationship of Task. */
    public List<PositionHistoryPoint> _queryTask_PositionHistoryPoints(String taskIdRef) {
        synchronized (this) {
            if (task_PositionHistoryPointsQuery == null) {
                QueryBuilder<PositionHistoryPoint> queryBuilder = queryBuilder();
                // Same placeholder scheme on TASK_ID_REF; a null taskIdRef likewise yields an
                // empty list.
                queryBuilder.where(Properties.TaskIdRef.eq(null));
                queryBuilder.orderRaw("T.\"SEQUENCE_NUMBER\" ASC");
                task_PositionHistoryPointsQuery = queryBuilder.build();
            }
        }
        Query<PositionHistoryPoint> query = task_PositionHistoryPointsQuery.forCurrentThread();
        query.setParameter(0, taskIdRef);
        return query.list();
    }

}
