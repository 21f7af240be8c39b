/*
 * Maps VehiclePositionHistory objects to the five-column VEHICLE_POSITION_HISTORY table for the
 * greenDAO base class, keeping each column at one position across the Properties ordinals, CREATE
 * TABLE order, bind index minus one and cursor offset. bindValues writes an entity and the
 * readEntity pair builds or refreshes one. Besides the base attach step, attachEntity gives each
 * entity this DAO's session, which the entity's getPoints needs to load its PositionHistoryPoint
 * rows.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "VEHICLE_POSITION_HISTORY".
*/
public class VehiclePositionHistoryDao extends AbstractDao<VehiclePositionHistory, Long> {

    public static final String TABLENAME = "VEHICLE_POSITION_HISTORY";

    /**
     * Properties of entity VehiclePositionHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property VehicleId = new Property(1, String.class, "vehicleId", false, "VEHICLE_ID");
        public final static Property JobPK = new Property(2, String.class, "jobPK", false, "JOB_PK");
        public final static Property TaskIdRef = new Property(3, String.class, "taskIdRef", false, "TASK_ID_REF");
        public final static Property VehicleName = new Property(4, String.class, "vehicleName", false, "VEHICLE_NAME");
    };

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null
     * and attached entities get no session.
     */
    private DaoSession daoSession;

    public VehiclePositionHistoryDao(DaoConfig config) {
        super(config);
    }
    
    public VehiclePositionHistoryDao(DaoConfig config, DaoSession daoSession) {
        // Kept here as well as passed on, because attachEntity hands it to each entity.
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // true yields IF NOT EXISTS; false makes execSQL throw when the table exists.
        db.execSQL("CREATE TABLE " + constraint + "\"VEHICLE_POSITION_HISTORY\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: _id
                "\"VEHICLE_ID\" TEXT," + // 1: vehicleId
                "\"JOB_PK\" TEXT," + // 2: jobPK
                "\"TASK_ID_REF\" TEXT," + // 3: taskIdRef
                "\"VEHICLE_NAME\" TEXT);"); // 4: vehicleName
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VEHICLE_POSITION_HISTORY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, VehiclePositionHistory entity) {
        // Parameters reset to NULL so any null field is written as NULL, not left over from the
        // last bound entity.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        String vehicleId = entity.getVehicleId();
        if (vehicleId != null) {
            stmt.bindString(2, vehicleId);
        }
 
        String jobPK = entity.getJobPK();
        if (jobPK != null) {
            stmt.bindString(3, jobPK);
        }
 
        String taskIdRef = entity.getTaskIdRef();
        if (taskIdRef != null) {
            stmt.bindString(4, taskIdRef);
        }
 
        String vehicleName = entity.getVehicleName();
        if (vehicleName != null) {
            stmt.bindString(5, vehicleName);
        }
    }

    /**
     * Runs the base attach step first, then stores the session in the entity; without a session,
     * the entity's getPoints throws DaoException.
     */
    @Override
    protected void attachEntity(VehiclePositionHistory entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public VehiclePositionHistory readEntity(Cursor cursor, int offset) {
        // offset+n feeds constructor argument n; with offset 0, column 3 is taskIdRef. The session
        // is not set here but when the entity is attached.
        VehiclePositionHistory entity = new VehiclePositionHistory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // vehicleId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // jobPK
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // taskIdRef
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // vehicleName
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, VehiclePositionHistory entity, int offset) {
        // Overwrites every field in place; the cached points list is left as it was.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVehicleId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setJobPK(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTaskIdRef(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setVehicleName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(VehiclePositionHistory entity, long rowId) {
        // Writes the new row id into the entity; getPoints queries with this id, so an entity
        // inserted without one gets it here.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(VehiclePositionHistory entity) {
        // A null entity gives a null key instead of throwing.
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

}
