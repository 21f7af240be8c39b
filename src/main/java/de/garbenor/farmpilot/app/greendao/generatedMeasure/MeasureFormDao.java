/*
 * Maps MeasureForm objects to and from the MEASURE_FORM table for greenDAO. Properties gives each
 * column an index, a type and a name. That index is the position bindValues and both readEntity
 * methods use, so the CREATE TABLE column order, Properties and these methods must stay in step.
 * Booleans are stored as 0 or 1, dates as epoch milliseconds, and null fields as SQL NULL. After
 * an insert, the row id is written back into the entity's _id.
 */
package de.garbenor.farmpilot.app.greendao.generatedMeasure;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "MEASURE_FORM".
*/
public class MeasureFormDao extends AbstractDao<MeasureForm, Long> {

    /**
     * createTable and dropTable spell this name out again in their SQL, so a rename must change
     * all three.
     */
    public static final String TABLENAME = "MEASURE_FORM";

    /**
     * Properties of entity MeasureForm.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Only _id has the primary-key flag set to true; its column _ID is the key that readKey
         * and getKey return.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property TemplateGuid = new Property(1, String.class, "templateGuid", false, "TEMPLATE_GUID");
        public final static Property CustomerIdRef = new Property(2, String.class, "customerIdRef", false, "CUSTOMER_ID_REF");
        public final static Property FarmIdRef = new Property(3, String.class, "farmIdRef", false, "FARM_ID_REF");
        public final static Property PartfieldIdRef = new Property(4, String.class, "partfieldIdRef", false, "PARTFIELD_ID_REF");
        public final static Property TaskIdRef = new Property(5, String.class, "taskIdRef", false, "TASK_ID_REF");
        public final static Property MeasureXML = new Property(6, String.class, "measureXML", false, "MEASURE_XML");
        public final static Property AllRequiredFieldsFilled = new Property(7, Boolean.class, "allRequiredFieldsFilled", false, "ALL_REQUIRED_FIELDS_FILLED");
        /**
         * Holds SubmittedStatusEnum numbers, which queries can compare against through that enum's
         * toString.
         */
        public final static Property SubmittedStatus = new Property(8, Integer.class, "submittedStatus", false, "SUBMITTED_STATUS");
        public final static Property CreationDate = new Property(9, java.util.Date.class, "creationDate", false, "CREATION_DATE");
        public final static Property SendEventValue = new Property(10, String.class, "sendEventValue", false, "SEND_EVENT_VALUE");
    };

    public MeasureFormDao(DaoConfig config) {
        super(config);
    }
    
    public MeasureFormDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists, calling this on a database that already has the table does nothing
        // instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows. Every other column is
        // nullable with no default, and the types follow bindValues: INTEGER for the Long,
        // Boolean, Integer and Date fields, and TEXT for the strings.
        db.execSQL("CREATE TABLE " + constraint + "\"MEASURE_FORM\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: _id
                "\"TEMPLATE_GUID\" TEXT," + // 1: templateGuid
                "\"CUSTOMER_ID_REF\" TEXT," + // 2: customerIdRef
                "\"FARM_ID_REF\" TEXT," + // 3: farmIdRef
                "\"PARTFIELD_ID_REF\" TEXT," + // 4: partfieldIdRef
                "\"TASK_ID_REF\" TEXT," + // 5: taskIdRef
                "\"MEASURE_XML\" TEXT," + // 6: measureXML
                "\"ALL_REQUIRED_FIELDS_FILLED\" INTEGER," + // 7: allRequiredFieldsFilled
                "\"SUBMITTED_STATUS\" INTEGER," + // 8: submittedStatus
                "\"CREATION_DATE\" INTEGER," + // 9: creationDate
                "\"SEND_EVENT_VALUE\" TEXT);"); // 10: sendEventValue
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // IF EXISTS lets DevOpenHelper drop tables even when one was never created.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MEASURE_FORM\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MeasureForm entity) {
        // The statement is reused across entities, so old bindings are cleared first; a skipped
        // null field then goes in as SQL NULL instead of the previous entity's value.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        if (_id != null) {
            // Bind positions are the Property index plus 1, since SQLite parameters count from 1.
            // When _id is null it is left unbound, so SQLite assigns the key.
            stmt.bindLong(1, _id);
        }
 
        String templateGuid = entity.getTemplateGuid();
        if (templateGuid != null) {
            stmt.bindString(2, templateGuid);
        }
 
        String customerIdRef = entity.getCustomerIdRef();
        if (customerIdRef != null) {
            stmt.bindString(3, customerIdRef);
        }
 
        String farmIdRef = entity.getFarmIdRef();
        if (farmIdRef != null) {
            stmt.bindString(4, farmIdRef);
        }
 
        String partfieldIdRef = entity.getPartfieldIdRef();
        if (partfieldIdRef != null) {
            stmt.bindString(5, partfieldIdRef);
        }
 
        String taskIdRef = entity.getTaskIdRef();
        if (taskIdRef != null) {
            stmt.bindString(6, taskIdRef);
        }
 
        String measureXML = entity.getMeasureXML();
        if (measureXML != null) {
            stmt.bindString(7, measureXML);
        }
 
        Boolean allRequiredFieldsFilled = entity.getAllRequiredFieldsFilled();
        if (allRequiredFieldsFilled != null) {
            // true is stored as 1 and false as 0.
            stmt.bindLong(8, allRequiredFieldsFilled ? 1l : 0l);
        }
 
        Integer submittedStatus = entity.getSubmittedStatus();
        if (submittedStatus != null) {
            stmt.bindLong(9, submittedStatus);
        }
 
        java.util.Date creationDate = entity.getCreationDate();
        if (creationDate != null) {
            // Stored as epoch milliseconds; for example, new Date(1500) stores 1500.
            stmt.bindLong(10, creationDate.getTime());
        }
 
        String sendEventValue = entity.getSendEventValue();
        if (sendEventValue != null) {
            stmt.bindString(11, sendEventValue);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, and the key is the first
        // of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MeasureForm readEntity(Cursor cursor, int offset) {
        // Column offset + i feeds Property i; a NULL column gives a null field, and
        // ALL_REQUIRED_FIELDS_FILLED reads as true for any non-zero value, so 2 also gives true.
        MeasureForm entity = new MeasureForm( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // templateGuid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // customerIdRef
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // farmIdRef
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // partfieldIdRef
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // taskIdRef
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // measureXML
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // allRequiredFieldsFilled
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // submittedStatus
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)), // creationDate
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // sendEventValue
        );
        // The new object is returned as built; its identity-scope handling is left to AbstractDao.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MeasureForm entity, int offset) {
        // Fills an existing object in place instead of creating one; every field is overwritten,
        // and NULL columns set it to null.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTemplateGuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCustomerIdRef(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFarmIdRef(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPartfieldIdRef(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTaskIdRef(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMeasureXML(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // Any non-zero stored value reads as true.
        entity.setAllRequiredFieldsFilled(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setSubmittedStatus(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        // The stored milliseconds are turned back into a new Date.
        entity.setCreationDate(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        entity.setSendEventValue(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MeasureForm entity, long rowId) {
        // Gives a newly inserted form the row id SQLite assigned, so later update and delete calls
        // find its row.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MeasureForm entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true, since the entity's _id can be set after insert, as updateKeyAfterInsert does.
        return true;
    }

}
