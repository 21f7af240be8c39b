/*
 * Maps KmlPlacemark objects to the KML_PLACEMARK SQLite table through greenDAO's AbstractDao,
 * keyed by a Long row id. bindValues writes each nullable field only when non-null, but it always
 * binds kmlFileId and color because their columns are NOT NULL. readEntity reads the same eleven
 * columns from a caller-given cursor offset; it skips the NULL check for those two columns and
 * decodes isLine from 1/0. updateKeyAfterInsert copies the new row id into the entity. Column
 * order in Properties, createTable, bindValues and both readEntity methods must match.
 */
package de.garbenor.farmpilot.app.greendao.generatedDeviceMemory;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "KML_PLACEMARK".
*/
public class KmlPlacemarkDao extends AbstractDao<KmlPlacemark, Long> {

    public static final String TABLENAME = "KML_PLACEMARK";

    /**
     * Properties of entity KmlPlacemark.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals are cursor offsets and sit one below the bind indexes: KmlFileId, ordinal 8, is
         * read at offset + 8 and bound at index 9.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property IconUrl = new Property(1, String.class, "iconUrl", false, "ICON_URL");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property MaxLatitude = new Property(3, Double.class, "maxLatitude", false, "MAX_LATITUDE");
        public final static Property MaxLongitude = new Property(4, Double.class, "maxLongitude", false, "MAX_LONGITUDE");
        public final static Property MinLatitude = new Property(5, Double.class, "minLatitude", false, "MIN_LATITUDE");
        public final static Property MinLongitude = new Property(6, Double.class, "minLongitude", false, "MIN_LONGITUDE");
        public final static Property Coordinates = new Property(7, String.class, "coordinates", false, "COORDINATES");
        /**
         * KmlFileId and Color use primitive types, in line with the NOT NULL columns in
         * createTable; the other properties are boxed and may be null.
         */
        public final static Property KmlFileId = new Property(8, long.class, "kmlFileId", false, "KML_FILE_ID");
        public final static Property Color = new Property(9, int.class, "color", false, "COLOR");
        public final static Property IsLine = new Property(10, Boolean.class, "isLine", false, "IS_LINE");
    };

    public KmlPlacemarkDao(DaoConfig config) {
        super(config);
    }
    
    public KmlPlacemarkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when ifNotExists is true.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // KML_FILE_ID and COLOR are declared NOT NULL, so an insert with NULL in either fails. The
        // statement declares no foreign-key clause for KML_FILE_ID.
        db.execSQL("CREATE TABLE " + constraint + "\"KML_PLACEMARK\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: _id
                "\"ICON_URL\" TEXT," + // 1: iconUrl
                "\"NAME\" TEXT," + // 2: name
                "\"MAX_LATITUDE\" REAL," + // 3: maxLatitude
                "\"MAX_LONGITUDE\" REAL," + // 4: maxLongitude
                "\"MIN_LATITUDE\" REAL," + // 5: minLatitude
                "\"MIN_LONGITUDE\" REAL," + // 6: minLongitude
                "\"COORDINATES\" TEXT," + // 7: coordinates
                "\"KML_FILE_ID\" INTEGER NOT NULL ," + // 8: kmlFileId
                "\"COLOR\" INTEGER NOT NULL ," + // 9: color
                "\"IS_LINE\" INTEGER);"); // 10: isLine
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"KML_PLACEMARK\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, KmlPlacemark entity) {
        // Clears old bindings so that null nullable fields go in as NULL. Indexes 9 and 10 are
        // overwritten on every call anyway.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        String iconUrl = entity.getIconUrl();
        if (iconUrl != null) {
            stmt.bindString(2, iconUrl);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        Double maxLatitude = entity.getMaxLatitude();
        if (maxLatitude != null) {
            stmt.bindDouble(4, maxLatitude);
        }
 
        Double maxLongitude = entity.getMaxLongitude();
        if (maxLongitude != null) {
            stmt.bindDouble(5, maxLongitude);
        }
 
        Double minLatitude = entity.getMinLatitude();
        if (minLatitude != null) {
            stmt.bindDouble(6, minLatitude);
        }
 
        Double minLongitude = entity.getMinLongitude();
        if (minLongitude != null) {
            stmt.bindDouble(7, minLongitude);
        }
 
        String coordinates = entity.getCoordinates();
        if (coordinates != null) {
            stmt.bindString(8, coordinates);
        }
 
        // Bound without a null check because the field is a primitive long. An id that was never
        // set goes in as 0 and still satisfies NOT NULL.
        stmt.bindLong(9, entity.getKmlFileId());
 
        // Likewise always bound; the int is widened to long for the INTEGER column.
        stmt.bindLong(10, entity.getColor());
 
        Boolean isLine = entity.getIsLine();
        if (isLine != null) {
            // true binds 1 and false binds 0; a null isLine is skipped and stays NULL.
            stmt.bindLong(11, isLine ? 1l : 0l);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column at offset + 0; NULL gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public KmlPlacemark readEntity(Cursor cursor, int offset) {
        // Passes columns offset + 0 to offset + 10 to the constructor in order. Columns 8 and 9
        // are read without isNull because their NOT NULL constraint keeps NULL out. isLine is read
        // with getShort, so any nonzero value means true.
        KmlPlacemark entity = new KmlPlacemark( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // iconUrl
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // maxLatitude
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // maxLongitude
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // minLatitude
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // minLongitude
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // coordinates
            cursor.getLong(offset + 8), // kmlFileId
            cursor.getInt(offset + 9), // color
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0 // isLine
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, KmlPlacemark entity, int offset) {
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIconUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMaxLatitude(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setMaxLongitude(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setMinLatitude(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setMinLongitude(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setCoordinates(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        // No isNull check here either; the two primitive setters take the values of the NOT NULL
        // columns directly.
        entity.setKmlFileId(cursor.getLong(offset + 8));
        entity.setColor(cursor.getInt(offset + 9));
        entity.setIsLine(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(KmlPlacemark entity, long rowId) {
        // Puts the assigned row id into the entity so it now carries its key.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(KmlPlacemark entity) {
        // Null for a null entity and for one not yet inserted.
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True; every column has a setter that the overwriting readEntity and updateKeyAfterInsert
        // use.
        return true;
    }

}
