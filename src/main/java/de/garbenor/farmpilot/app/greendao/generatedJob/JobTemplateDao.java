/*
 * Converts JobTemplate objects to and from rows of JOB_TEMPLATE, keyed by the numeric _ID that
 * SQLite assigns on insert, and also serves Employee's to-many relation. bindValues fills slots 1
 * to 5 in column order, storing isSingleMode as 1 or 0, and readEntity reverses this from a cursor
 * offset. _queryEmployee_JobTemplates builds one query on EMPLOYEE_ID on its first call and keeps
 * it in a field. On every call it runs a per-thread copy of that query with the given employee id.
 */
package de.garbenor.farmpilot.app.greendao.generatedJob;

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
 * DAO for table "JOB_TEMPLATE".
*/
public class JobTemplateDao extends AbstractDao<JobTemplate, Long> {

    public static final String TABLENAME = "JOB_TEMPLATE";

    /**
     * Properties of entity JobTemplate.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property EmployeeId = new Property(1, String.class, "employeeId", false, "EMPLOYEE_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Color = new Property(3, String.class, "color", false, "COLOR");
        /**
         * A Boolean property backed by an INTEGER column; bindValues and readEntity do the 1/0
         * mapping.
         */
        public final static Property IsSingleMode = new Property(4, Boolean.class, "isSingleMode", false, "IS_SINGLE_MODE");
    };

    /**
     * Built lazily under this DAO's lock and then reused by every relation lookup.
     */
    private Query<JobTemplate> employee_JobTemplatesQuery;

    public JobTemplateDao(DaoConfig config) {
        super(config);
    }
    
    public JobTemplateDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // EMPLOYEE_ID is plain TEXT with no foreign key, so a template can hold an employee id
        // that has no EMPLOYEE row.
        db.execSQL("CREATE TABLE " + constraint + "\"JOB_TEMPLATE\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: _id
                "\"EMPLOYEE_ID\" TEXT," + // 1: employeeId
                "\"NAME\" TEXT," + // 2: name
                "\"COLOR\" TEXT," + // 3: color
                "\"IS_SINGLE_MODE\" INTEGER);"); // 4: isSingleMode
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"JOB_TEMPLATE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, JobTemplate entity) {
        // Clearing first keeps values from the previously bound template out of slots whose field
        // is now null.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        String employeeId = entity.getEmployeeId();
        if (employeeId != null) {
            stmt.bindString(2, employeeId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(4, color);
        }
 
        Boolean isSingleMode = entity.getIsSingleMode();
        if (isSingleMode != null) {
            // Example: true binds 1, false binds 0, and null leaves slot 5 unbound so the column
            // is NULL.
            stmt.bindLong(5, isSingleMode ? 1l : 0l);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public JobTemplate readEntity(Cursor cursor, int offset) {
        // Any non-zero value in IS_SINGLE_MODE reads as true, so a stored 2 also becomes true;
        // NULL stays null.
        JobTemplate entity = new JobTemplate( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // employeeId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // color
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0 // isSingleMode
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, JobTemplate entity, int offset) {
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEmployeeId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setColor(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIsSingleMode(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(JobTemplate entity, long rowId) {
        // SQLite's row id equals _ID here, so the new id is written back into the entity.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(JobTemplate entity) {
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
    
    /** Internal query to resolve the "jobTemplates" to-many relationship of Employee. */
    public List<JobTemplate> _queryEmployee_JobTemplates(String employeeId) {
        // The lock stops two threads from both building and storing the shared query at once.
        synchronized (this) {
            if (employee_JobTemplatesQuery == null) {
                QueryBuilder<JobTemplate> queryBuilder = queryBuilder();
                // The EMPLOYEE_ID condition is given its value as parameter 0 on each call below.
                queryBuilder.where(Properties.EmployeeId.eq(null));
                employee_JobTemplatesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance for the calling thread, so setting its
        // parameter does not disturb other threads running the same lookup.
        Query<JobTemplate> query = employee_JobTemplatesQuery.forCurrentThread();
        query.setParameter(0, employeeId);
        // Example: for employee id E1 this lists every JOB_TEMPLATE row whose EMPLOYEE_ID is E1;
        // if no row matches, the list is empty.
        return query.list();
    }

}
