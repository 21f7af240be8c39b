/*
 * Opens and hands out one SQLite database per DaoFactoryType for the IsoXml greenDAO schema,
 * keeping one lazily created factory in a static field for each of the five types. Each factory
 * resolves its file path from its type. If the file already exists, the migration helper runs over
 * it first. The factory then opens the file itself and builds a DaoMaster on it, and a file that
 * did not exist gets a fresh schema. A single cached DaoSession backs all extended DAO wrappers;
 * they are created on first request and dropped together by closeDb, so the next getter rebuilds
 * them on the reopened database.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.CustomerDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.DaoMaster;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.DaoSession;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.FarmDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.GeneralInformationDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPointDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldWayDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PileDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PositionHistoryPointDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.SpcMeasureDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.SzVariableDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskSequenceDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.VehiclePositionHistoryDao;
import de.garbenor.farmpilot.app.greendao.migration.isoxml.IsoXmlOpenHelper;
import de.garbenor.farmpilot.app.parser.FileHandler;

import java.io.File;

/**
 * Extended DaoFactory for the IsoXml GreenDAO DB -> Supports Transactions
 */
public class DaoFactoryIsoXml {

    /**
     * One factory per type, each filled in on the first call to its matching getInstance method
     * and then returned unchanged on every later call.
     */
    private static DaoFactoryIsoXml instanceArchive;
    private static DaoFactoryIsoXml instanceUpdate;
    private static DaoFactoryIsoXml instanceProductive;
    private static DaoFactoryIsoXml instanceTracking;
    private static DaoFactoryIsoXml instanceUpdateTracking;

    /**
     * Rebuilt on each open from the current db handle; null while the database is closed.
     */
    protected DaoMaster daoMaster;
    protected SQLiteDatabase db;
    /**
     * Shared by every extended DAO of this factory so they use one identity cache; created lazily
     * by getDaoSession and nulled by closeDb.
     */
    private DaoSession daoSession;
    private Context context;
    /**
     * Chooses the database file in getDbFilePath, so it must be set before the first open.
     */
    private DaoFactoryType type;
    // extended daos
    private ExtendedTaskDao extendedTaskDao;
    private ExtendedPartfieldDao extendedPartfieldDao;
    private ExtendedPartfieldWayDao extendedPartfieldWayDao;
    private ExtendedPileDao extendedPileDao;
    private ExtendedSzVariableDao extendedSzVariableDao;
    private ExtendedCustomerDao extendedCustomerDao;
    private ExtendedFarmDao extendedFarmDao;
    private ExtendedGeneralInformationDao extendedGeneralInformationDao;
    private ExtendedTaskSequenceDao extendedTaskSequenceDao;
    private ExtendedPartfieldPointDao extendedPartfieldPointDao;
    private ExtendedPositionHistoryPointDao extendedPositionHistoryPointDao;
    private ExtendedVehiclePositionHistoryDao extendedVehiclePositionHistoryDao;
    private ExtendedSpcMeasureDao extendedSpcMeasureDao;

    /**
     * Get an instance of me.
     *
     * @return the static instance
     */
    public static DaoFactoryIsoXml getInstanceProductive() {
        // Type and context are assigned before reinitialiseDb because getDbFilePath reads the type
        // and the open needs the context; the other getInstance methods keep the same order.
        if (instanceProductive == null) {
            instanceProductive = new DaoFactoryIsoXml();
            instanceProductive.type = DaoFactoryType.PRODUCTIVE;
            instanceProductive.context = MyApplicationContext.getInstance();
            instanceProductive.reinitialiseDb();
        }
        return instanceProductive;
    }

    public static DaoFactoryIsoXml getInstanceArchive() {
        if (instanceArchive == null) {
            instanceArchive = new DaoFactoryIsoXml();
            instanceArchive.type = DaoFactoryType.ARCHIVE;
            instanceArchive.context = MyApplicationContext.getInstance();
            instanceArchive.reinitialiseDb();
        }
        return instanceArchive;
    }

    /**
     * Opens the database first if needed, so a session is never built on a null DaoMaster; the
     * same session is returned until closeDb resets it.
     */
    private DaoSession getDaoSession() {
        if (daoSession == null) {
            makeSureDbIsInitialised();
            daoSession = daoMaster.newSession();
        }
        return daoSession;
    }

    public static DaoFactoryIsoXml getInstanceUpdate() {

        if (instanceUpdate == null) {
            instanceUpdate = new DaoFactoryIsoXml();
            instanceUpdate.type = DaoFactoryType.UPDATE;
            instanceUpdate.context = MyApplicationContext.getInstance();
            instanceUpdate.reinitialiseDb();
        }
        return instanceUpdate;
    }

    public static DaoFactoryIsoXml getInstanceTracking() {
        if (instanceTracking == null) {
            instanceTracking = new DaoFactoryIsoXml();
            instanceTracking.type = DaoFactoryType.TRACKING;
            instanceTracking.context = MyApplicationContext.getInstance();
            instanceTracking.reinitialiseDb();
        }
        return instanceTracking;
    }

    public static DaoFactoryIsoXml getInstanceUpdateTracking() {
        if (instanceUpdateTracking == null) {
            instanceUpdateTracking = new DaoFactoryIsoXml();
            instanceUpdateTracking.type = DaoFactoryType.UPDATE_TRACKING;
            instanceUpdateTracking.context = MyApplicationContext.getInstance();
            instanceUpdateTracking.reinitialiseDb();
        }
        return instanceUpdateTracking;
    }

    /**
     * Clears the session's cached entities so later queries reload rows from the database; if the
     * database is closed, getDaoSession reopens it and creates a new session first.
     */
    public void clearCache() {
        getDaoSession().clear();
    }

    /**
     * Either branch ends with an open database; when one is already open it is closed first, so
     * the handle, DaoMaster, session and every extended DAO are rebuilt.
     */
    public void reinitialiseDb() {
        if (db == null) {
            makeSureDbIsInitialised();
        } else {
            closeDb();
            makeSureDbIsInitialised();
        }
    }


    /**
     * Does nothing while a handle is open, so repeated calls only cost a null check.
     */
    public void makeSureDbIsInitialised() {
        if (db == null) {
            String dbFilePath = getDbFilePath();
            // Existence is tested before opening because openOrCreateDatabase creates a missing
            // file, after which a new and an old database could no longer be told apart.
            boolean alreadyExists = new File(dbFilePath).exists();

            if (alreadyExists) {
                // Only files that already exist go through the helper, and its handle is closed
                // before the factory opens its own.
                migrateIfNecessary();
            }

            //create the database
            db = context.openOrCreateDatabase(dbFilePath, 268435456, null);
            daoMaster = new DaoMaster(db);

            //recreate the database if there was none before, so the latest version is used
            if (!alreadyExists) {
                // A new file gets every table created and the version written by recreateDb; an
                // existing file keeps its rows and the schema the helper left.
                recreateDb();
            }
        }
    }

    /**
     * The helper's writable handle is not kept; it is closed right away, so only the factory's own
     * handle stays open afterwards.
     */
    private void migrateIfNecessary() {
        IsoXmlOpenHelper oldHelper = new IsoXmlOpenHelper(context, getDbFilePath(), null);
        oldHelper.getWritableDatabase().close();
    }

    private String getDbFilePath() {
        // All five enum values have a case here, so the default branch is reached only by a value
        // added to the enum later; a null type fails on the switch itself with a
        // NullPointerException.
        switch (type) {
            case ARCHIVE:
                return FileHandler.getIsoXmlDBFileArchive(context).getAbsolutePath();
            case PRODUCTIVE:
                return FileHandler.getIsoXmlDBFileProductive(context).getAbsolutePath();
            case UPDATE:
                return FileHandler.getIsoXmlTaskDbFileUpdate(context).getAbsolutePath();
            case TRACKING:
                return FileHandler.getIsoXmlTaskDbFileTracking(context).getAbsolutePath();
            case UPDATE_TRACKING:
                return FileHandler.getIsoXmlTaskDbFileUpdateTracking(context).getAbsolutePath();

            default:
                throw new IllegalStateException("Dao Factory Type not supported");
        }
    }

    /**
     * Does nothing when already closed. Every extended DAO is nulled along with the session so the
     * getters build new wrappers on the next open instead of keeping ones tied to the closed
     * handle.
     */
    public void closeDb() {
        if (db != null) {
            db.close();
            db = null;
            daoMaster = null;
            daoSession = null;
            extendedTaskDao = null;
            extendedPartfieldDao = null;
            extendedPileDao = null;
            extendedCustomerDao = null;
            extendedFarmDao = null;
            extendedGeneralInformationDao = null;
            extendedPartfieldPointDao = null;
            extendedTaskSequenceDao = null;
            extendedPositionHistoryPointDao = null;
            extendedPartfieldWayDao = null;
            extendedSzVariableDao = null;
            extendedSpcMeasureDao = null;
            extendedVehiclePositionHistoryDao = null;
        }
    }

    /**
     * All deletes run in one transaction on the same handle the DAOs use, so either all eleven
     * tables are emptied or, if any delete throws, endTransaction rolls every delete back and the
     * exception is only printed. The SzVariable and SpcMeasure tables are not cleared here.
     */
    public void clearDb() {
        makeSureDbIsInitialised();
        db.beginTransaction();
        try {
            getExtendedTaskSequenceDao().deleteAll();
            getExtendedTaskDao().deleteAll();
            getExtendedPartfieldDao().deleteAll();
            getExtendedPartfieldPointDao().deleteAll();
            getExtendedCustomerDao().deleteAll();
            getExtendedPileDao().deleteAll();
            getExtendedFarmDao().deleteAll();

            getExtendedGeneralInformationDao().deleteAll();
            getExtendedPositionHistoryPointDao().deleteAll();
            getExtendedVehiclePositionHistoryPointDao().deleteAll();
            getExtendedPartfieldWayDao().deleteAll();
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        Log.d(DaoFactoryIsoXml.class.getName(), "Cleared all Tables of IsoXml Database of Type " + type.name());
    }

    /**
     * Drops each table if present and creates it again if absent, so all rows are lost, and writes
     * 53 as the SQLite user version; the database must be open.
     */
    public void recreateDb() {
        DaoMaster.dropAllTables(db, true);
        DaoMaster.createAllTables(db, true);

        db.setVersion(53);
    }

    /**
     * Each getter below follows one pattern: on first use it wraps the DAO taken from the shared
     * session, then returns that cached wrapper until closeDb clears it.
     */
    public ExtendedSzVariableDao getExtendedSzVariableDao() {
        if (extendedSzVariableDao == null) {
            SzVariableDao orginZVarDao = getDaoSession().getSzVariableDao();
            extendedSzVariableDao = new ExtendedSzVariableDao(orginZVarDao);
        }
        return extendedSzVariableDao;
    }

    public ExtendedTaskDao getExtendedTaskDao() {
        if (extendedTaskDao == null) {
            TaskDao orginTaskDao = getDaoSession().getTaskDao();
            extendedTaskDao = new ExtendedTaskDao(orginTaskDao);
        }
        return extendedTaskDao;
    }

    public ExtendedPartfieldDao getExtendedPartfieldDao() {
        if (extendedPartfieldDao == null) {
            PartfieldDao orginPartfieldDao = getDaoSession().getPartfieldDao();
            extendedPartfieldDao = new ExtendedPartfieldDao(orginPartfieldDao);
        }
        return extendedPartfieldDao;
    }

    public ExtendedPartfieldWayDao getExtendedPartfieldWayDao() {
        if (extendedPartfieldWayDao == null) {
            PartfieldWayDao orginWayDao = getDaoSession().getPartfieldWayDao();
            extendedPartfieldWayDao = new ExtendedPartfieldWayDao(orginWayDao);
        }
        return extendedPartfieldWayDao;
    }

    public ExtendedSpcMeasureDao getExtendedSpcMeasureDao() {
        if (extendedSpcMeasureDao == null) {
            SpcMeasureDao orginSpcMeasureDao = getDaoSession().getSpcMeasureDao();
            extendedSpcMeasureDao = new ExtendedSpcMeasureDao(orginSpcMeasureDao);
        }
        return extendedSpcMeasureDao;
    }

    public ExtendedPileDao getExtendedPileDao() {
        if (extendedPileDao == null) {
            PileDao orginPileDao = getDaoSession().getPileDao();
            extendedPileDao = new ExtendedPileDao(orginPileDao);
        }
        return extendedPileDao;
    }

    public ExtendedCustomerDao getExtendedCustomerDao() {
        if (extendedCustomerDao == null) {
            CustomerDao orginCustomerDao = getDaoSession().getCustomerDao();
            extendedCustomerDao = new ExtendedCustomerDao(orginCustomerDao);

        }
        return extendedCustomerDao;
    }

    public ExtendedFarmDao getExtendedFarmDao() {
        if (extendedFarmDao == null) {
            FarmDao orginFarmDao = getDaoSession().getFarmDao();
            extendedFarmDao = new ExtendedFarmDao(orginFarmDao);
        }
        return extendedFarmDao;
    }

    public ExtendedGeneralInformationDao getExtendedGeneralInformationDao() {
        if (extendedGeneralInformationDao == null) {
            GeneralInformationDao orginGeneralInformation = getDaoSession().getGeneralInformationDao();
            extendedGeneralInformationDao = new ExtendedGeneralInformationDao(orginGeneralInformation);
        }
        return extendedGeneralInformationDao;
    }

    public ExtendedTaskSequenceDao getExtendedTaskSequenceDao() {
        if (extendedTaskSequenceDao == null) {
            TaskSequenceDao orginTaskSequenceDao = getDaoSession().getTaskSequenceDao();
            extendedTaskSequenceDao = new ExtendedTaskSequenceDao(orginTaskSequenceDao);
        }
        return extendedTaskSequenceDao;
    }

    public ExtendedPartfieldPointDao getExtendedPartfieldPointDao() {
        if (extendedPartfieldPointDao == null) {
            PartfieldPointDao origin = getDaoSession().getPartfieldPointDao();
            extendedPartfieldPointDao = new ExtendedPartfieldPointDao(origin);
        }
        return extendedPartfieldPointDao;
    }

    public ExtendedPositionHistoryPointDao getExtendedPositionHistoryPointDao() {
        if (extendedPositionHistoryPointDao == null) {
            PositionHistoryPointDao orginPhPointDao = getDaoSession().getPositionHistoryPointDao();
            extendedPositionHistoryPointDao = new ExtendedPositionHistoryPointDao(orginPhPointDao);
        }
        return extendedPositionHistoryPointDao;
    }

    /**
     * Returns the wrapper held in extendedVehiclePositionHistoryDao; clearDb uses it to empty that
     * table.
     */
    public ExtendedVehiclePositionHistoryDao getExtendedVehiclePositionHistoryPointDao() {
        if (extendedVehiclePositionHistoryDao == null) {
            VehiclePositionHistoryDao orginDao = getDaoSession().getVehiclePositionHistoryDao();
            extendedVehiclePositionHistoryDao = new ExtendedVehiclePositionHistoryDao(orginDao);
        }
        return extendedVehiclePositionHistoryDao;
    }

    /**
     * Returns the live handle, or null after closeDb until the next open.
     */
    public SQLiteDatabase getDb() {
        return db;
    }

}
