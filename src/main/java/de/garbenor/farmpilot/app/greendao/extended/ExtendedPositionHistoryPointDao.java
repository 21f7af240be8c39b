/*
 * Wraps the generated position history point DAO. Both queries keep only points whose
 * VehicleLocationHistoryId is null, that is, points not linked to a vehicle history. The other
 * methods pass single points or batches straight to the DAO, and each batch insert or delete runs
 * in one transaction.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PositionHistoryPoint;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PositionHistoryPointDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class ExtendedPositionHistoryPointDao {
    PositionHistoryPointDao positionHistoryPointDao;

    public ExtendedPositionHistoryPointDao(PositionHistoryPointDao positionHistoryPointDao) {
        this.positionHistoryPointDao = positionHistoryPointDao;
    }

    /**
     * Applies both conditions together and orders by sequence number ascending. The result is an
     * empty list when nothing matches.
     */
    public List<PositionHistoryPoint> getPositionHistoryPointsForTaskIdRef(String taskIdRef) {
        QueryBuilder<PositionHistoryPoint> qb = positionHistoryPointDao.queryBuilder();
        qb.where(PositionHistoryPointDao.Properties.TaskIdRef.eq(taskIdRef));
        qb.where(PositionHistoryPointDao.Properties.VehicleLocationHistoryId.isNull());

        qb.orderAsc(PositionHistoryPointDao.Properties.SequenceNumber);

        return qb.list();
    }

    public List<PositionHistoryPoint> getAllPositionHistoryPoints()
    {
        QueryBuilder<PositionHistoryPoint> qb = positionHistoryPointDao.queryBuilder();
        qb.where(PositionHistoryPointDao.Properties.VehicleLocationHistoryId.isNull());

        return qb.list();
    }

    public void update(PositionHistoryPoint point) {
        positionHistoryPointDao.update(point);
    }

    public void insertOrReplace(PositionHistoryPoint point) {
        positionHistoryPointDao.insertOrReplace(point);
    }

    /**
     * Inserts the whole array through insertInTx in one transaction, and the list overload below
     * does the same.
     */
    public void insertOrReplace(PositionHistoryPoint[] point) {
        positionHistoryPointDao.insertInTx(point);
    }

    public void insertOrReplace(List<PositionHistoryPoint> points) {
        positionHistoryPointDao.insertInTx(points);
    }

    public void delete(PositionHistoryPoint point) {
        positionHistoryPointDao.delete(point);
    }

    /**
     * Deletes all given points in one transaction.
     */
    public void delete(List<PositionHistoryPoint> points) {
        positionHistoryPointDao.deleteInTx(points);
    }

    public void deleteAll() {
        positionHistoryPointDao.deleteAll();
    }

}
