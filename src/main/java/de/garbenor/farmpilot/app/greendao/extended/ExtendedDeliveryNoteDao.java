/*
 * Reads and writes delivery notes through one wrapped generated DAO: full listing, lookup by
 * id_ref, insert returning the new row id, update of an existing entity and clearing of the table.
 * No method caches results, so each call goes to the database.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNote;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNoteDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class ExtendedDeliveryNoteDao {
    public DeliveryNoteDao dao;
    public static final long NOT_FOUND = -1L;

    public ExtendedDeliveryNoteDao(DeliveryNoteDao dao) {
        this.dao = dao;
    }

    public List<DeliveryNote> getAllDeliveryNotes() {
        QueryBuilder<DeliveryNote> qb = dao.queryBuilder();

        return qb.list();
    }

    /**
     * Matches on the IdRef column; unique() yields null when no note has that id_ref.
     */
    public DeliveryNote getDeliveryNoteById(String id_ref) {
        QueryBuilder<DeliveryNote> qb = dao.queryBuilder();

        qb.where(DeliveryNoteDao.Properties.IdRef.eq(id_ref));

        return qb.unique();
    }

    public long addDeliveryNote(DeliveryNote dn){
        long returnId = dao.insert(dn);

        return  returnId;
    }

    public void updateDeliveryNote(DeliveryNote dn) {
        dao.update(dn);
    }

    public void deleteAllDeliveryNotes()
    {
        dao.deleteAll();
    }

}
