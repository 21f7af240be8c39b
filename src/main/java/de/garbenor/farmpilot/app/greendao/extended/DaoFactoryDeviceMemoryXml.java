/*
 * Provides two lazily created factories, productive and update, that each open the device-memory
 * SQLite file and hand out cached DAO wrappers built on a DaoMaster session. The static getters
 * set type and context, then call reinitialiseDb, which closes any open handle and reopens it
 * through makeSureDbIsInitialised. An existing file is first opened through the open helper so its
 * schema gets upgraded, while a new file gets all tables created. The wrapper getters cache their
 * result until closeDb nulls the handle, the master and every wrapper, so a database must be open
 * before any getter is called.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DaoMaster;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNoteAddressDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNoteDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.FavoriteDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlFileDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlPlacemarkDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.LoginEntryDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.MessageDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.SearchHistoryEntryDao;
import de.garbenor.farmpilot.app.greendao.migration.devicememory.DeviceMemoryOpenHelper;
import de.garbenor.farmpilot.app.parser.FileHandler;

import java.io.File;

/**
 * factory for retrieving the right greendao DAO implementation.
 * WARNING: the factory handles the database setup.
 */
public class DaoFactoryDeviceMemoryXml {

    private Context context;
    private DaoFactoryType type;
    /**
     * Each is created on first request and then kept; both resolve the same file path, since
     * getDbFilePath reads only the context.
     */
    private static DaoFactoryDeviceMemoryXml instanceProductive;
    private static DaoFactoryDeviceMemoryXml instanceUpdate;
    /**
     * Null means closed; makeSureDbIsInitialised, reinitialiseDb and closeDb all branch on this.
     */
    protected SQLiteDatabase db;

    protected DaoMaster daoMaster;
    private ExtendedDeliveryNoteAddressDao extendedDeliveryNoteAddressDao;
    private ExtendedDeliveryNoteDao extendedDeliveryNoteDao;
    private ExtendedFavoriteDao extendedFavoriteDao;
    private ExtendedKmlFileDao extendedKmlFileDao;
    private ExtendedKmlPlacemarkDao extendedKmlPlacemarkDao;
    private ExtendedLoginEntryDao extendedLoginEntryDao;
    private ExtendedMessageDao extendedMessageDao;
    private ExtendedSearchHistoryEntryDao extendedSearchHistoryEntryDao;

    // region static access
    public static DaoFactoryDeviceMemoryXml getInstanceProductive() {
        // type and context must be set before reinitialiseDb, because getDbFilePath needs the
        // context to find the file.
        if (instanceProductive == null) {
            instanceProductive = new DaoFactoryDeviceMemoryXml();
            instanceProductive.type = DaoFactoryType.PRODUCTIVE;
            instanceProductive.context = MyApplicationContext.getInstance();

            instanceProductive.reinitialiseDb();
        }
        return instanceProductive;
    }

    public static DaoFactoryDeviceMemoryXml getInstanceUpdate() {
        if (instanceUpdate == null) {
            instanceUpdate = new DaoFactoryDeviceMemoryXml();
            instanceUpdate.type = DaoFactoryType.UPDATE;
            instanceUpdate.context = MyApplicationContext.getInstance();

            instanceUpdate.reinitialiseDb();
        }
        return instanceUpdate;
    }

    // endregion

    // region database initialization
    public void reinitialiseDb() {
        // Both branches end in makeSureDbIsInitialised; the else branch closes first so that
        // method's null check passes and the file is opened again.
        if (db == null) {
            makeSureDbIsInitialised();
        } else {
            closeDb();
            makeSureDbIsInitialised();
        }
    }

    public void makeSureDbIsInitialised() {
        if (db == null) {
            // Existence is checked before opening, since openOrCreateDatabase with
            // CREATE_IF_NECESSARY would create the file and hide that it was new.
            String dbFilePath = getDbFilePath();
            File dbFile = new File(dbFilePath);
            boolean doesDbExist = dbFile.exists();
            // Only an existing file is migrated; the helper opens and closes its own connection
            // before the raw open below.
            if (doesDbExist) {
                migrateIfNecessary();
            }
            db = this.context.openOrCreateDatabase(dbFilePath, SQLiteDatabase.CREATE_IF_NECESSARY, null);
            daoMaster = new DaoMaster(db);
            // A freshly created file has no tables yet, so recreateDb builds the schema and stamps
            // the version.
            if (!doesDbExist)
                recreateDb();
        }
    }

    /**
     * Opens the existing database once through the open helper so that it
     * gets upgraded to the current schema if necessary.
     */
    private void migrateIfNecessary() {
        DeviceMemoryOpenHelper helper = new DeviceMemoryOpenHelper(context, getDbFilePath(), null);
        // This local handle shadows the field, so closing it leaves the factory's own connection
        // untouched.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.close();
    }

    private String getDbFilePath() {
        File dbFile = FileHandler.getDeviceMemoryDBFile(context);
        String dbFilePath = dbFile.getAbsolutePath();
        return dbFilePath;
    }

    public void closeDb() {
        // Every cached wrapper is dropped so that, after a reopen, the getters build new ones from
        // the new daoMaster instead of reusing sessions on the closed connection.
        if (db != null) {
            db.close();
            db = null;
            daoMaster = null;
            extendedFavoriteDao = null;
            extendedDeliveryNoteAddressDao = null;
            extendedMessageDao = null;
            extendedDeliveryNoteDao = null;
            extendedSearchHistoryEntryDao = null;
            extendedKmlPlacemarkDao = null;
            extendedKmlFileDao = null;
            extendedLoginEntryDao = null;
        }
    }

    /**
     * Clears the favorite and message entries but keeps the database existing in file system.
     */
    public void clearDb() {
        makeSureDbIsInitialised();
        // Both deletes share one transaction: if either throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back, so neither table is left half cleared. The
        // exception is only printed, and the log line below runs either way.
        db.beginTransaction();
        try {
            getExtendedFavoriteDao().deleteAll();
            getExtendedMessageDao().deleteAll();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        Log.d(DaoFactoryDeviceMemoryXml.class.getName(),
                "Cleared all Tables of DeviceMemory Form Database");
    }

    /**
     * Drops and creates all tables to get a fresh database.
     */
    public void recreateDb() {
        // The true flags make the drop tolerate missing tables and the create tolerate existing
        // ones.
        DaoMaster.dropAllTables(db, true);
        DaoMaster.createAllTables(db, true);
        // The raw open does not set a schema version, so it is written here explicitly.
        db.setVersion(53);
    }
    // endregion

    // region DAOs

    public ExtendedFavoriteDao getExtendedFavoriteDao() {
        // Each getter opens a new session from daoMaster only on its first call and reuses the
        // wrapper afterwards; daoMaster is set only by makeSureDbIsInitialised and cleared by
        // closeDb.
        if (extendedFavoriteDao == null) {
            FavoriteDao favDao = daoMaster.newSession().getFavoriteDao();
            extendedFavoriteDao = new ExtendedFavoriteDao(favDao);
        }
        return extendedFavoriteDao;
    }

    /**
     * Same caching pattern as the favorite getter; the wrapper lives until closeDb.
     */
    public ExtendedDeliveryNoteAddressDao getExtendedDeliveryNoteAddressDao() {
        if (extendedDeliveryNoteAddressDao == null) {
            DeliveryNoteAddressDao deliveryNoteDao = daoMaster.newSession().getDeliveryNoteAddressDao();
            extendedDeliveryNoteAddressDao = new ExtendedDeliveryNoteAddressDao(deliveryNoteDao);
        }
        return extendedDeliveryNoteAddressDao;
    }

    /**
     * clearDb relies on this getter and the favorite getter to reach the two tables it empties.
     */
    public ExtendedMessageDao getExtendedMessageDao() {
        if (extendedMessageDao == null) {
            MessageDao msgDao = daoMaster.newSession().getMessageDao();
            extendedMessageDao = new ExtendedMessageDao(msgDao);
        }
        return extendedMessageDao;
    }

    public ExtendedDeliveryNoteDao getExtendedDeliveryNoteDao() {
        if (extendedDeliveryNoteDao == null) {
            DeliveryNoteDao deliveryNoteDao = daoMaster.newSession().getDeliveryNoteDao();
            extendedDeliveryNoteDao = new ExtendedDeliveryNoteDao(deliveryNoteDao);
        }
        return extendedDeliveryNoteDao;
    }

    public ExtendedSearchHistoryEntryDao getExtendedSearchHistoryEntryDao() {
        if (extendedSearchHistoryEntryDao == null) {
            SearchHistoryEntryDao searchHistoryEntryDao = daoMaster.newSession().getSearchHistoryEntryDao();
            extendedSearchHistoryEntryDao = new ExtendedSearchHistoryEntryDao(searchHistoryEntryDao);
        }
        return extendedSearchHistoryEntryDao;
    }

    public ExtendedKmlPlacemarkDao getExtendedKmlPlacemarkDao() {
        if (extendedKmlPlacemarkDao == null) {
            KmlPlacemarkDao kmlPlacemarkDao = daoMaster.newSession().getKmlPlacemarkDao();
            extendedKmlPlacemarkDao = new ExtendedKmlPlacemarkDao(kmlPlacemarkDao);
        }
        return extendedKmlPlacemarkDao;
    }

    public ExtendedKmlFileDao getExtendedKmlFileDao() {
        if (extendedKmlFileDao == null) {
            KmlFileDao kmlFileDao = daoMaster.newSession().getKmlFileDao();
            extendedKmlFileDao = new ExtendedKmlFileDao(kmlFileDao);
        }
        return extendedKmlFileDao;
    }

    /**
     * Like the other getters, this one dereferences daoMaster, so it fails if called after closeDb
     * without a reopen.
     */
    public ExtendedLoginEntryDao getExtendedLoginEntryDao() {
        if (extendedLoginEntryDao == null) {
            LoginEntryDao loginEntryDao = daoMaster.newSession().getLoginEntryDao();
            extendedLoginEntryDao = new ExtendedLoginEntryDao(loginEntryDao);
        }
        return extendedLoginEntryDao;
    }
    // endregion
}
