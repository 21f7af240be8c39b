/*
 * Holds one DAO per measure-form table for the lifetime of a session. The constructor clones each
 * registered DaoConfig, gives the clone its own identity scope of the requested type, builds the
 * DAO on it and registers it under its entity class. clear empties both scopes, so later loads
 * build new objects from the database instead of returning cached ones.
 */
package de.garbenor.farmpilot.app.greendao.generatedMeasure;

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

    private final DaoConfig measureFormDaoConfig;
    private final DaoConfig measureFormTemplateDaoConfig;

    private final MeasureFormDao measureFormDao;
    private final MeasureFormTemplateDao measureFormTemplateDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so this session's identity scope is not shared with other sessions built from the
        // same map.
        measureFormDaoConfig = daoConfigMap.get(MeasureFormDao.class).clone();
        measureFormDaoConfig.initIdentityScope(type);

        measureFormTemplateDaoConfig = daoConfigMap.get(MeasureFormTemplateDao.class).clone();
        measureFormTemplateDaoConfig.initIdentityScope(type);

        measureFormDao = new MeasureFormDao(measureFormDaoConfig, this);
        measureFormTemplateDao = new MeasureFormTemplateDao(measureFormTemplateDaoConfig, this);

        // Lets the generic session methods, such as insert or load, find the DAO by entity class.
        registerDao(MeasureForm.class, measureFormDao);
        registerDao(MeasureFormTemplate.class, measureFormTemplateDao);
    }
    
    public void clear() {
        measureFormDaoConfig.getIdentityScope().clear();
        measureFormTemplateDaoConfig.getIdentityScope().clear();
    }

    public MeasureFormDao getMeasureFormDao() {
        return measureFormDao;
    }

    public MeasureFormTemplateDao getMeasureFormTemplateDao() {
        return measureFormTemplateDao;
    }

}
