/*
 * Maps Message objects to the MESSAGE SQLite table for the greenDAO AbstractDao, which calls these
 * hooks to insert, load and update rows. Column position n in createTable, Property ordinal n,
 * bind index n+1 in bindValues and cursor position offset+n in both readEntity methods must all
 * match. For example, isRead is ordinal 9, bind index 10 and offset+9. Java types are converted on
 * the way in and out: Boolean becomes an integer 0 or 1, and Integer is widened to long for
 * binding. Null fields stay SQL NULL and come back as null. After an insert, the SQLite row id
 * becomes the entity's _id.
 */
package de.garbenor.farmpilot.app.greendao.generatedDeviceMemory;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "MESSAGE".
*/
public class MessageDao extends AbstractDao<Message, Long> {

    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals must equal the column positions in createTable; only _id has the true
         * primary-key flag.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property Sender = new Property(1, String.class, "sender", false, "SENDER");
        public final static Property Receiver = new Property(2, String.class, "receiver", false, "RECEIVER");
        public final static Property Message = new Property(3, String.class, "message", false, "MESSAGE");
        public final static Property Latitude = new Property(4, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(5, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Direction = new Property(6, Integer.class, "direction", false, "DIRECTION");
        public final static Property CreationDate = new Property(7, Long.class, "creationDate", false, "CREATION_DATE");
        public final static Property ReceivedDate = new Property(8, Long.class, "receivedDate", false, "RECEIVED_DATE");
        public final static Property IsRead = new Property(9, Boolean.class, "isRead", false, "IS_READ");
        public final static Property ReceiverId = new Property(10, String.class, "receiverId", false, "RECEIVER_ID");
    };

    public MessageDao(DaoConfig config) {
        super(config);
    }
    
    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column types follow the Java fields: Double maps to REAL, Integer and Long to INTEGER,
        // Boolean to INTEGER holding 1 or 0, and String to TEXT.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: _id
                "\"SENDER\" TEXT," + // 1: sender
                "\"RECEIVER\" TEXT," + // 2: receiver
                "\"MESSAGE\" TEXT," + // 3: message
                "\"LATITUDE\" REAL," + // 4: latitude
                "\"LONGITUDE\" REAL," + // 5: longitude
                "\"DIRECTION\" INTEGER," + // 6: direction
                "\"CREATION_DATE\" INTEGER," + // 7: creationDate
                "\"RECEIVED_DATE\" INTEGER," + // 8: receivedDate
                "\"IS_READ\" INTEGER," + // 9: isRead
                "\"RECEIVER_ID\" TEXT);"); // 10: receiverId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // Clearing first means any field skipped below for being null is written as SQL NULL, not
        // as a value bound for an earlier entity on the same statement.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        // Leaving a null id unbound lets SQLite assign the next AUTOINCREMENT value on insert.
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        String sender = entity.getSender();
        if (sender != null) {
            stmt.bindString(2, sender);
        }
 
        String receiver = entity.getReceiver();
        if (receiver != null) {
            stmt.bindString(3, receiver);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(4, message);
        }
 
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(5, latitude);
        }
 
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(6, longitude);
        }
 
        Integer direction = entity.getDirection();
        if (direction != null) {
            // The Integer is widened to long, because the statement only binds integral values as
            // long.
            stmt.bindLong(7, direction);
        }
 
        Long creationDate = entity.getCreationDate();
        if (creationDate != null) {
            stmt.bindLong(8, creationDate);
        }
 
        Long receivedDate = entity.getReceivedDate();
        if (receivedDate != null) {
            stmt.bindLong(9, receivedDate);
        }
 
        Boolean isRead = entity.getIsRead();
        if (isRead != null) {
            // SQLite has no boolean type, so true is stored as 1 and false as 0; a null flag is
            // not bound and stays NULL.
            stmt.bindLong(10, isRead ? 1l : 0l);
        }
 
        String receiverId = entity.getReceiverId();
        if (receiverId != null) {
            stmt.bindString(11, receiverId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor; with offset 0 the key is
        // column 0, with offset 11 it is column 11.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull before reading, so a message saved without a position
        // comes back with null latitude and longitude rather than 0.0.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // sender
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // receiver
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // message
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // latitude
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // longitude
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // direction
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // creationDate
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // receivedDate
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // isRead
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // receiverId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Overwrites every field of an existing object with the cursor row, using the same offsets
        // and null handling as the constructor path above.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSender(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setReceiver(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMessage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLatitude(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setLongitude(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setDirection(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setCreationDate(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setReceivedDate(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        // Any non-zero stored value reads as true: 1 or 2 give true, and 0 gives false.
        entity.setIsRead(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setReceiverId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Message entity, long rowId) {
        // rowId is the value SQLite returned for the insert; since _ID is an INTEGER PRIMARY KEY,
        // it equals the new row's _ID.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Message entity) {
        // Returns null both for a null entity and for an entity not yet inserted, whose _id is
        // still null.
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class these objects may be changed in place, which
        // updateKeyAfterInsert and the three-argument readEntity both do.
        return true;
    }

}
