/*
 * Maps Employee objects to the EMPLOYEE table, keyed by the text EMPLOYEE_ID column rather than
 * the numeric _ID. Rows go in through bindValues, which fills statement slots 1 to 3 in column
 * order. They come out through readEntity and readKey, which read a cursor starting at a given
 * offset. When the base DAO attaches an entity, attachEntity hands it this DAO's session, so the
 * employee's job template list can be queried later.
 */
package de.garbenor.farmpilot.app.greendao.generatedJob;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "EMPLOYEE".
*/
public class EmployeeDao extends AbstractDao<Employee, String> {

    public static final String TABLENAME = "EMPLOYEE";

    /**
     * Properties of entity Employee.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, primary-key flag and column name;
         * ordinals match the column order in createTable and are one less than the bind slot.
         */
        public final static Property _id = new Property(0, Long.class, "_id", false, "_ID");
        public final static Property EmployeeId = new Property(1, String.class, "employeeId", true, "EMPLOYEE_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
    };

    /**
     * Kept only to pass on to entities in attachEntity.
     */
    private DaoSession daoSession;

    public EmployeeDao(DaoConfig config) {
        super(config);
    }
    
    public EmployeeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"EMPLOYEE\" (" + //
                "\"_ID\" INTEGER UNIQUE ," + // 0: _id
                "\"EMPLOYEE_ID\" TEXT PRIMARY KEY NOT NULL UNIQUE ," + // 1: employeeId
                "\"NAME\" TEXT);"); // 2: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EMPLOYEE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Employee entity) {
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        // Null fields stay unbound after clearBindings, so SQLite stores NULL for them.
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
    }

    @Override
    protected void attachEntity(Employee entity) {
        super.attachEntity(entity);
        // Without the session, Employee.getJobTemplates throws DaoException for a detached entity.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the second column, so with offset 0 this reads cursor index 1.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }    

    /** @inheritdoc */
    @Override
    public Employee readEntity(Cursor cursor, int offset) {
        Employee entity = new Employee( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // employeeId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // name
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Employee entity, int offset) {
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEmployeeId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Employee entity, long rowId) {
        // The text key is already set on the entity, so the SQLite row id passed in is not used.
        return entity.getEmployeeId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Employee entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getEmployeeId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets the base DAO write into existing instances, as the three-argument readEntity
        // does on refresh.
        return true;
    }

}
