/*
 * Gives one unit of work its own DAO instances. The constructor clones each config from the
 * master's map, gives the clone an identity scope of the requested type, builds the DAO on it and
 * registers that DAO under its entity class. Because the configs are cloned, entity caches are not
 * shared between sessions.
 */
package de.garbenor.farmpilot.app.greendao.generatedJob;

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

    private final DaoConfig jobRecordDaoConfig;
    private final DaoConfig jobTemplateDaoConfig;
    private final DaoConfig employeeDaoConfig;

    private final JobRecordDao jobRecordDao;
    private final JobTemplateDao jobTemplateDao;
    private final EmployeeDao employeeDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope puts the scope on this session's copy rather than on
        // the master's shared config.
        jobRecordDaoConfig = daoConfigMap.get(JobRecordDao.class).clone();
        jobRecordDaoConfig.initIdentityScope(type);

        jobTemplateDaoConfig = daoConfigMap.get(JobTemplateDao.class).clone();
        jobTemplateDaoConfig.initIdentityScope(type);

        employeeDaoConfig = daoConfigMap.get(EmployeeDao.class).clone();
        employeeDaoConfig.initIdentityScope(type);

        jobRecordDao = new JobRecordDao(jobRecordDaoConfig, this);
        jobTemplateDao = new JobTemplateDao(jobTemplateDaoConfig, this);
        employeeDao = new EmployeeDao(employeeDaoConfig, this);

        // Registering by entity class lets the base session route insert, load and delete calls
        // for an entity to the matching DAO.
        registerDao(JobRecord.class, jobRecordDao);
        registerDao(JobTemplate.class, jobTemplateDao);
        registerDao(Employee.class, employeeDao);
    }
    
    /**
     * Empties only this session's cached instances; database rows are untouched, so later loads
     * build new objects.
     */
    public void clear() {
        jobRecordDaoConfig.getIdentityScope().clear();
        jobTemplateDaoConfig.getIdentityScope().clear();
        employeeDaoConfig.getIdentityScope().clear();
    }

    public JobRecordDao getJobRecordDao() {
        return jobRecordDao;
    }

    public JobTemplateDao getJobTemplateDao() {
        return jobTemplateDao;
    }

    public EmployeeDao getEmployeeDao() {
        return employeeDao;
    }

}
