/*
 * Builds one session's set of DAOs from the master's shared configurations and keeps them for
 * reuse. For each of the thirteen tables the constructor copies the master's DaoConfig, gives the
 * copy its own identity scope of the requested type, creates the DAO over that copy and registers
 * it under its entity class, so entity-level calls on the session reach the right DAO. Because
 * only copies are changed, sessions from one DaoMaster keep separate entity caches over the same
 * database. clear empties those caches, and the getters hand out the DAOs created at construction.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configs; each holds this session's identity scope, which
     * clear empties.
     */
    private final DaoConfig taskDaoConfig;
    private final DaoConfig partfieldDaoConfig;
    private final DaoConfig partfieldPointDaoConfig;
    private final DaoConfig partfieldWayDaoConfig;
    private final DaoConfig pileDaoConfig;
    private final DaoConfig customerDaoConfig;
    private final DaoConfig farmDaoConfig;
    private final DaoConfig generalInformationDaoConfig;
    private final DaoConfig taskSequenceDaoConfig;
    private final DaoConfig positionHistoryPointDaoConfig;
    private final DaoConfig vehiclePositionHistoryDaoConfig;
    private final DaoConfig spcMeasureDaoConfig;
    private final DaoConfig szVariableDaoConfig;

    /**
     * Created once in the constructor and returned by the getters, so every caller in a session
     * shares one DAO instance per table.
     */
    private final TaskDao taskDao;
    private final PartfieldDao partfieldDao;
    private final PartfieldPointDao partfieldPointDao;
    private final PartfieldWayDao partfieldWayDao;
    private final PileDao pileDao;
    private final CustomerDao customerDao;
    private final FarmDao farmDao;
    private final GeneralInformationDao generalInformationDao;
    private final TaskSequenceDao taskSequenceDao;
    private final PositionHistoryPointDao positionHistoryPointDao;
    private final VehiclePositionHistoryDao vehiclePositionHistoryDao;
    private final SpcMeasureDao spcMeasureDao;
    private final SzVariableDao szVariableDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // AbstractDaoSession keeps db and the entity-class to DAO mapping that registerDao fills
        // below.
        super(db);

        // clone leaves the master's entry untouched, so initIdentityScope changes this session
        // only; a DAO class not registered in DaoMaster makes get return null and the clone call
        // throw a NullPointerException.
        taskDaoConfig = daoConfigMap.get(TaskDao.class).clone();
        // The type comes from newSession: Session gives a cache keyed by entity key, while None
        // turns caching off.
        taskDaoConfig.initIdentityScope(type);

        partfieldDaoConfig = daoConfigMap.get(PartfieldDao.class).clone();
        partfieldDaoConfig.initIdentityScope(type);

        partfieldPointDaoConfig = daoConfigMap.get(PartfieldPointDao.class).clone();
        partfieldPointDaoConfig.initIdentityScope(type);

        partfieldWayDaoConfig = daoConfigMap.get(PartfieldWayDao.class).clone();
        partfieldWayDaoConfig.initIdentityScope(type);

        pileDaoConfig = daoConfigMap.get(PileDao.class).clone();
        pileDaoConfig.initIdentityScope(type);

        customerDaoConfig = daoConfigMap.get(CustomerDao.class).clone();
        customerDaoConfig.initIdentityScope(type);

        farmDaoConfig = daoConfigMap.get(FarmDao.class).clone();
        farmDaoConfig.initIdentityScope(type);

        generalInformationDaoConfig = daoConfigMap.get(GeneralInformationDao.class).clone();
        generalInformationDaoConfig.initIdentityScope(type);

        taskSequenceDaoConfig = daoConfigMap.get(TaskSequenceDao.class).clone();
        taskSequenceDaoConfig.initIdentityScope(type);

        positionHistoryPointDaoConfig = daoConfigMap.get(PositionHistoryPointDao.class).clone();
        positionHistoryPointDaoConfig.initIdentityScope(type);

        vehiclePositionHistoryDaoConfig = daoConfigMap.get(VehiclePositionHistoryDao.class).clone();
        vehiclePositionHistoryDaoConfig.initIdentityScope(type);

        spcMeasureDaoConfig = daoConfigMap.get(SpcMeasureDao.class).clone();
        spcMeasureDaoConfig.initIdentityScope(type);

        szVariableDaoConfig = daoConfigMap.get(SzVariableDao.class).clone();
        szVariableDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config exists, and each receives this session so the
        // entities it attaches can resolve relations through it, as Farm.getPartfields does.
        taskDao = new TaskDao(taskDaoConfig, this);
        partfieldDao = new PartfieldDao(partfieldDaoConfig, this);
        partfieldPointDao = new PartfieldPointDao(partfieldPointDaoConfig, this);
        partfieldWayDao = new PartfieldWayDao(partfieldWayDaoConfig, this);
        pileDao = new PileDao(pileDaoConfig, this);
        customerDao = new CustomerDao(customerDaoConfig, this);
        farmDao = new FarmDao(farmDaoConfig, this);
        generalInformationDao = new GeneralInformationDao(generalInformationDaoConfig, this);
        taskSequenceDao = new TaskSequenceDao(taskSequenceDaoConfig, this);
        positionHistoryPointDao = new PositionHistoryPointDao(positionHistoryPointDaoConfig, this);
        vehiclePositionHistoryDao = new VehiclePositionHistoryDao(vehiclePositionHistoryDaoConfig, this);
        spcMeasureDao = new SpcMeasureDao(spcMeasureDaoConfig, this);
        szVariableDao = new SzVariableDao(szVariableDaoConfig, this);

        // Keys the session's generic entity operations by entity class; an entity type with no
        // entry here has no DAO the session can route to.
        registerDao(Task.class, taskDao);
        registerDao(Partfield.class, partfieldDao);
        registerDao(PartfieldPoint.class, partfieldPointDao);
        registerDao(PartfieldWay.class, partfieldWayDao);
        registerDao(Pile.class, pileDao);
        registerDao(Customer.class, customerDao);
        registerDao(Farm.class, farmDao);
        registerDao(GeneralInformation.class, generalInformationDao);
        registerDao(TaskSequence.class, taskSequenceDao);
        registerDao(PositionHistoryPoint.class, positionHistoryPointDao);
        registerDao(VehiclePositionHistory.class, vehiclePositionHistoryDao);
        registerDao(SpcMeasure.class, spcMeasureDao);
        registerDao(SzVariable.class, szVariableDao);
    }
    
    /**
     * Only the in-memory caches are emptied; database rows stay, and the next load of a row builds
     * a new object instead of returning the cached one. Objects already held by callers keep their
     * loaded state.
     */
    public void clear() {
        taskDaoConfig.getIdentityScope().clear();
        partfieldDaoConfig.getIdentityScope().clear();
        partfieldPointDaoConfig.getIdentityScope().clear();
        partfieldWayDaoConfig.getIdentityScope().clear();
        pileDaoConfig.getIdentityScope().clear();
        customerDaoConfig.getIdentityScope().clear();
        farmDaoConfig.getIdentityScope().clear();
        generalInformationDaoConfig.getIdentityScope().clear();
        taskSequenceDaoConfig.getIdentityScope().clear();
        positionHistoryPointDaoConfig.getIdentityScope().clear();
        vehiclePositionHistoryDaoConfig.getIdentityScope().clear();
        spcMeasureDaoConfig.getIdentityScope().clear();
        szVariableDaoConfig.getIdentityScope().clear();
    }

    /**
     * Returns the same instance on each call; its identity scope is this session's copy.
     */
    public TaskDao getTaskDao() {
        return taskDao;
    }

    public PartfieldDao getPartfieldDao() {
        return partfieldDao;
    }

    public PartfieldPointDao getPartfieldPointDao() {
        return partfieldPointDao;
    }

    public PartfieldWayDao getPartfieldWayDao() {
        return partfieldWayDao;
    }

    public PileDao getPileDao() {
        return pileDao;
    }

    public CustomerDao getCustomerDao() {
        return customerDao;
    }

    public FarmDao getFarmDao() {
        return farmDao;
    }

    public GeneralInformationDao getGeneralInformationDao() {
        return generalInformationDao;
    }

    public TaskSequenceDao getTaskSequenceDao() {
        return taskSequenceDao;
    }

    public PositionHistoryPointDao getPositionHistoryPointDao() {
        return positionHistoryPointDao;
    }

    public VehiclePositionHistoryDao getVehiclePositionHistoryDao() {
        return vehiclePositionHistoryDao;
    }

    public SpcMeasureDao getSpcMeasureDao() {
        return spcMeasureDao;
    }

    public SzVariableDao getSzVariableDao() {
        return szVariableDao;
    }

}
