/*
 * Maps TaskSequence objects to the three-column TASK_SEQUENCE table for the greenDAO base class.
 * The key, TASK_ID_REF and SEQUENCE_NUMBER keep one position across the Properties ordinals,
 * CREATE TABLE order, bind index minus one and cursor offset. bindValues writes an entity, the
 * readEntity pair builds or refreshes one, and updateKeyAfterInsert stores the assigned row id
 * back into it.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "TASK_SEQUENCE".
*/
public class TaskSequenceDao extends AbstractDao<TaskSequence, Long> {

    public static final String TABLENAME = "TASK_SEQUENCE";

    /**
     * Properties of entity TaskSequence.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property TaskIdRef = new Property(1, String.class, "taskIdRef", false, "TASK_ID_REF");
        public final static Property SequenceNumber = new Property(2, Integer.class, "sequenceNumber", false, "SEQUENCE_NUMBER");
    };

    public TaskSequenceDao(DaoConfig config) {
        super(config);
    }
    
    public TaskSequenceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // true yields IF NOT EXISTS and leaves an existing table untouched; false makes execSQL
        // throw if TASK_SEQUENCE exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TASK_SEQUENCE\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: _id
                "\"TASK_ID_REF\" TEXT," + // 1: taskIdRef
                "\"SEQUENCE_NUMBER\" INTEGER);"); // 2: sequenceNumber
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TASK_SEQUENCE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TaskSequence entity) {
        // Sets all three parameters to NULL first, so a null field writes NULL rather than a
        // leftover value.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        // A null _id leaves the key NULL so SQLite assigns one; updateKeyAfterInsert then copies
        // it to the entity.
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        String taskIdRef = entity.getTaskIdRef();
        if (taskIdRef != null) {
            stmt.bindString(2, taskIdRef);
        }
 
        Integer sequenceNumber = entity.getSequenceNumber();
        if (sequenceNumber != null) {
            stmt.bindLong(3, sequenceNumber);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TaskSequence readEntity(Cursor cursor, int offset) {
        // With offset 0 the cursor's columns 0, 1 and 2 become _id, taskIdRef and sequenceNumber;
        // a nonzero offset shifts all three.
        TaskSequence entity = new TaskSequence( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // taskIdRef
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // sequenceNumber
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TaskSequence entity, int offset) {
        // Refreshes an existing object in place, replacing each field, nulls included.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTaskIdRef(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSequenceNumber(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TaskSequence entity, long rowId) {
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TaskSequence entity) {
        // Returns null for a null entity instead of throwing.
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
