/*
 * Wraps the generated delivery note address DAO so callers can list, insert, replace or clear
 * stored addresses; each method forwards to the one wrapped DAO with no filtering or ordering.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNoteAddress;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNoteAddressDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class ExtendedDeliveryNoteAddressDao {

    public DeliveryNoteAddressDao dao;

    public ExtendedDeliveryNoteAddressDao(DeliveryNoteAddressDao dao) {
        this.dao = dao;
    }

    public List<DeliveryNoteAddress> getAll()
    {
        QueryBuilder<DeliveryNoteAddress> qb = dao.queryBuilder();

        return qb.list();
    }

    public void deleteAll()
    {
        dao.deleteAll();
    }

    /**
     * Unlike insert below, an existing row with the same key is overwritten rather than rejected.
     */
    public void insertOrReplace(DeliveryNoteAddress address)
    {
        dao.insertOrReplace(address);
    }

    public void insert(DeliveryNoteAddress address)
    {
        dao.insert(address);
    }
}
