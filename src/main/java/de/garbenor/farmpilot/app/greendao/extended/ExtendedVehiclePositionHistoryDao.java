/*
 * Manages vehicle position histories and treats the first row of an unordered query as the current
 * history. Reads return that history or a copy of its points. Deleting one history first removes
 * its points through the productive factory's ExtendedPositionHistoryPointDao, then the history
 * row. The list and table-wide deletes remove only history rows.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PositionHistoryPoint;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.VehiclePositionHistory;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.VehiclePositionHistoryDao;

import java.util.ArrayList;
import java.util.List;

public class ExtendedVehiclePositionHistoryDao {
    private VehiclePositionHistoryDao vehiclePositionHistoryDao;

    public ExtendedVehiclePositionHistoryDao(VehiclePositionHistoryDao vehiclePositionHistoryDao) {
        this.vehiclePositionHistoryDao = vehiclePositionHistoryDao;
    }


    public VehiclePositionHistory getPositionHistory() {
        // The query has no ordering, so with several rows the result is whichever row the database
        // lists first. It is null when the table is empty.
        List<VehiclePositionHistory> list = vehiclePositionHistoryDao.queryBuilder().list();
        if (list.size() == 0) {
            //there is none
            return null;
        } else {
            return list.get(0);
        }
    }

    public boolean hasPositionHistory() {
        return getPositionHistory() != null;
    }


    public List<PositionHistoryPoint> getAllPositionHistoryPoints() {
        List<VehiclePositionHistory> positionHistoryList = vehiclePositionHistoryDao.queryBuilder().list();

        List<PositionHistoryPoint> historyPoints = new ArrayList<>();
        // Copies the points into a new list. The result is therefore empty, not null, when no
        // history exists, and changing it does not touch the history's own list.
        if (positionHistoryList.size() > 0) {
            //only the first history is used
            VehiclePositionHistory history = positionHistoryList.get(0);
            historyPoints.addAll(history.getPoints());
        }

        return historyPoints;
    }

    public void update(VehiclePositionHistory vehiclePositionHistory) {
        vehiclePositionHistoryDao.update(vehiclePositionHistory);
    }

    public void insertOrReplace(VehiclePositionHistory vehiclePositionHistory) {
        vehiclePositionHistoryDao.insertOrReplace(vehiclePositionHistory);
    }


    /**
     * The points removed are the points of the given history.
     */
    public void delete(VehiclePositionHistory vehiclePositionHistory) {

        //First Delete all PointHistoryPoints
        ExtendedPositionHistoryPointDao daoExt = DaoFactoryIsoXml.getInstanceProductive().getExtendedPositionHistoryPointDao();
        // The points are copied into a new list and passed to deleteInTx. They are removed before
        // the history row, so the history's point rows are gone first.
        daoExt.delete(new ArrayList<>(vehiclePositionHistory.getPoints()));
        //only then we delete the real position history
        vehiclePositionHistoryDao.delete(vehiclePositionHistory);


    }

    /**
     * Deletes all given histories in one transaction. Unlike the single-history delete, it leaves
     * their points in place.
     */
    public void delete(List<VehiclePositionHistory> vehiclePositionHistories) {
        vehiclePositionHistoryDao.deleteInTx(vehiclePositionHistories);
    }

    public void deleteAll() {
        vehiclePositionHistoryDao.deleteAll();
    }
}
