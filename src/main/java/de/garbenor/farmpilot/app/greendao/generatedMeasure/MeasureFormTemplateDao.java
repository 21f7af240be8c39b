/*
 * Maps MeasureFormTemplate objects to rows of the MEASURE_FORM_TEMPLATE SQLite table for
 * greenDAO's AbstractDao. Properties fixes each field's column index and name, and createTable and
 * dropTable manage the table. The overridden hooks convert in both directions: bindValues fills
 * statement parameters, readKey and readEntity read cursor columns starting at an offset, and
 * updateKeyAfterInsert writes the new row id back into the entity. The column positions 0 to 6
 * must stay the same in Properties, the CREATE TABLE text, bindValues and readEntity, because each
 * of them works by position, not by name.
 */
package de.garbenor.farmpilot.app.greendao.generatedMeasure;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class MeasureFormTemplateDao extends AbstractDao<MeasureFormTemplate, Long> {

    public static final String TABLENAME = "MEASURE_FORM_TEMPLATE";

    /**
     * Properties of entity MeasureFormTemplate.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals 0 to 6 are column positions relative to the offset in readEntity. Each bind
         * index in bindValues is the ordinal plus one, because SQLite parameters start at 1.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property Guid = new Property(1, String.class, "guid", false, "GUID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property MeasureXML = new Property(4, String.class, "measureXML", false, "MEASURE_XML");
        public final static Property TaskRefId = new Property(5, String.class, "taskRefId", false, "TASK_REF_ID");
        /**
         * Stored in an INTEGER column as 1 or 0.
         */
        public final static Property IsSelectable = new Property(6, Boolean.class, "isSelectable", false, "IS_SELECTABLE");
    }


    public MeasureFormTemplateDao(DaoConfig config) {
        super(config);
    }

    public MeasureFormTemplateDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so running it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"MEASURE_FORM_TEMPLATE\" (" +
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: _id
                "\"GUID\" TEXT," + // 1: guid
                "\"NAME\" TEXT," + // 2: name
                "\"DESCRIPTION\" TEXT," + // 3: description
                "\"MEASURE_XML\" TEXT," + // 4: measureXML
                "\"TASK_REF_ID\" TEXT," + // 5: taskRefId
                "\"IS_SELECTABLE\" INTEGER);"); // 6: isSelectable
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MEASURE_FORM_TEMPLATE\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, MeasureFormTemplate entity) {

        // A SQLiteStatement keeps its bindings between executions. Clearing them first means a
        // null field is sent as NULL instead of keeping an earlier entity's value.
        stmt.clearBindings();

        Long _id = entity.get_id();
        // A null _id is left unbound, so the column gets NULL and SQLite assigns a new
        // AUTOINCREMENT key.
        if (_id != null) {
            stmt.bindLong(1, _id);
        }

        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(2, guid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }

        String measureXML = entity.getMeasureXML();
        if (measureXML != null) {
            stmt.bindString(5, measureXML);
        }

        String taskRefId = entity.getTaskRefId();
        if (taskRefId != null) {
            stmt.bindString(6, taskRefId);
        }

        Boolean isSelectable = entity.getIsSelectable();
        if (isSelectable != null) {
            // true binds 1 and false binds 0. A null flag stays unbound, so the column stays NULL.
            stmt.bindLong(7, isSelectable ? 1l : 0l);
        }

    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column. The key is the column at
        // offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public MeasureFormTemplate readEntity(Cursor cursor, int offset) {
        // Each column is read null-safe. isSelectable is true for any nonzero stored value: 1
        // gives true, 0 gives false, and NULL gives null.
        MeasureFormTemplate entity = new MeasureFormTemplate(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // guid
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // measureXML
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // taskRefId
                cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0 // isSelectable
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, MeasureFormTemplate entity, int offset) {
        // Overwrites every field of an existing instance, with the same null handling as the
        // constructor path.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMeasureXML(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTaskRefId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIsSelectable(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(MeasureFormTemplate entity, long rowId) {
        // rowId equals the _ID value, because in SQLite an INTEGER PRIMARY KEY column is the
        // rowid.
        entity.set_id(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(MeasureFormTemplate entity) {
        // A null entity yields a null key and does not throw.
        if (entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        // Lets stored rows of this table be updated through the DAO, not only inserted.
        return true;
    }
}
