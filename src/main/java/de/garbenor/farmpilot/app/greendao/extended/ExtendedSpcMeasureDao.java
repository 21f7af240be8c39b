/*
 * Wraps the generated SPC measure DAO with lookups by ID and lists ordered by OrderNr. Lookups
 * treat a null or empty ID as absent and return null or -1 without querying. getTasksetMeasure
 * reads the taskset measure ID from the general information DAO of the productive DaoFactoryIsoXml
 * instance and resolves it through getMeasure.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.SpcMeasure;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.SpcMeasureDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class ExtendedSpcMeasureDao {
    public SpcMeasureDao dao;

    public ExtendedSpcMeasureDao(SpcMeasureDao dao) {
        this.dao = dao;
    }

    public SpcMeasure getMeasure(String sId) {

        if (sId == null || sId.isEmpty()) {
            return null;
        }

        QueryBuilder<SpcMeasure> qb = dao.queryBuilder();
        qb.where(SpcMeasureDao.Properties.Id.eq(sId));
        // unique returns null when no row matches and expects at most one row with this ID.
        return qb.unique();
    }

    public List<SpcMeasure> getAllMeasures() {
        QueryBuilder<SpcMeasure> qb = dao.queryBuilder();
        qb.orderAsc(SpcMeasureDao.Properties.OrderNr);
        return qb.list();
    }

    /**
     * Returns -1 for a null or empty ID and for an ID with no stored measure. Otherwise it returns
     * that measure's OrderNr.
     */
    public int getOrderNumber(String sSpcMeasureId) {
        if (sSpcMeasureId == null || sSpcMeasureId.isEmpty()) {
            return -1;
        }

        QueryBuilder<SpcMeasure> qb = dao.queryBuilder();
        qb.where(SpcMeasureDao.Properties.Id.eq(sSpcMeasureId));

        SpcMeasure spcMeasure = qb.unique();

        if (spcMeasure == null) {
            return -1;
        }

        return spcMeasure.getOrderNr();
    }

    public SpcMeasure getTasksetMeasure() {

        String sTasksetSpcMeasureId = DaoFactoryIsoXml.getInstanceProductive().getExtendedGeneralInformationDao()
                .getTasksetSpcMeasureId();
        if (sTasksetSpcMeasureId == null) {
            // no taskset measure id available
            return null;
        }
        // An empty ID passes the null check above but still yields null from getMeasure.
        return getMeasure(sTasksetSpcMeasureId);
    }

    public void insert(SpcMeasure measure) {
        dao.insert(measure);
    }

    public void insertOrReplace(SpcMeasure measure) {
        dao.insertOrReplace(measure);
    }

    public void delete(SpcMeasure measure) {
        dao.delete(measure);
    }

    public void deleteAll() {
        dao.deleteAll();
    }

    public void update(SpcMeasure measure) {
        dao.update(measure);
    }

    /**
     * Runs the same query as getAllMeasures.
     */
    public List<SpcMeasure> getAllMeasuresOrderedByOrderNrAsc() {
        QueryBuilder<SpcMeasure> qb = dao.queryBuilder();
        qb.orderAsc(SpcMeasureDao.Properties.OrderNr);
        return qb.list();
    }

}
