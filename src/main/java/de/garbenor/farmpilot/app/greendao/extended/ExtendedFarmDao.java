package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Farm;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.FarmDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * Wraps the generated FarmDao with lookups by the IdRef column, which is separate from the numeric
 * _id key.
 */
public class ExtendedFarmDao
{
    /**
     * Returned by getFarm_ID when no row has the given IdRef.
     */
    public static final long NOT_FOUND = -1;

    public FarmDao dao;

    public ExtendedFarmDao(FarmDao dao) {
        this.dao = dao;
    }

    /**
     * Get all farm entries
     *
     * @return a list of Farm objects
     */

    public List<Farm> getAllFarms() {
        QueryBuilder<Farm> query = dao.queryBuilder();

        return query.list();
    }

    /**
     * get a farm by its id_ref
     */

    public Farm getFarmByIdRef(String id_ref) {
        QueryBuilder<Farm> query = dao.queryBuilder();

        query.where(FarmDao.Properties.IdRef.eq(id_ref));

        Farm farm = query.unique();
        return farm;
    }

    /**
     * Get the id of the database entry that matches the id_ref @param id_ref
     *
     * @param id_ref The id_ref to get the database id for
     * @return The database id or @NOT_FOUND if no entry was found
     */

    public long getFarm_ID(String id_ref) {
        QueryBuilder<Farm> query = dao.queryBuilder();

        query.where(FarmDao.Properties.IdRef.eq(id_ref));

        Farm farm = query.unique();

        // A missing row maps to NOT_FOUND (-1) so callers get a primitive long.
        if (farm == null) {
            return NOT_FOUND;
        } else {
            return farm.get_id();
        }
    }

    /**
     * Check if the database contains the id_ref @param id_ref
     *
     * @param id_ref The id_ref to check for
     * @return true if an entry with the given id_ref exists, false otherwise
     */

    public boolean isInDb(String id_ref) {
        QueryBuilder<Farm> query = dao.queryBuilder();

        query.where(FarmDao.Properties.IdRef.eq(id_ref));
        // Counting does not throw when the IdRef is duplicated, unlike the unique() lookups.
        long result = query.count();

        return result > 0;
    }

    public long getCount() {
        QueryBuilder<Farm> qb = dao.queryBuilder();

        return qb.count();
    }

    /**
     * Largest _id in the table, or 0 when the table is empty.
     */
    public long getLastId() {
        QueryBuilder<Farm> qb = dao.queryBuilder();

        qb.orderDesc(FarmDao.Properties._id);
        qb.limit(1);

        List<Farm> lastEntry = qb.list();

        if (lastEntry == null || lastEntry.isEmpty()) {
            return 0;
        } else {
            return lastEntry.get(0).get_id();
        }
    }

    /**
     * Insert a farm to the database, or replace the entry if it already exists
     *
     * @param farm The farm to insert/replace
     */

    public void insertOrReplace(Farm farm) {
        dao.insertOrReplace(farm);
    }


    /**
     * Delete all farms from the database
     */

    public void deleteAll() {
        dao.deleteAll();
    }


}
