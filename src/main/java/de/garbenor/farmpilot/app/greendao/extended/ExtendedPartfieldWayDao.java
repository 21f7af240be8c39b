/*
 * Wraps a greenDAO PartfieldWayDao for the PARTFIELD_WAY table. It inserts, updates and deletes
 * single ways, fetches or deletes the ways of one field and point type, and deletes all ways of a
 * quoted list of field idRefs. No state beyond the dao reference is kept.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldWay;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldWayDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class ExtendedPartfieldWayDao {

	public PartfieldWayDao dao;

	public ExtendedPartfieldWayDao(PartfieldWayDao dao) {
		this.dao = dao;
	}

	public long insert(PartfieldWay way) {
		// Returns the row id greenDAO assigns.
		return dao.insert(way);
	}

	public void insertOrReplace(PartfieldWay way) {
		dao.insertOrReplace(way);
	}

	public void delete(PartfieldWay way) {
		dao.delete(way);
	}

	public void deleteWaysOfFields(String ids) {
		// ids must be pre-quoted, as returned by
		// ExtendedPartfieldDao.getAllPartFieldIdsCommaSeperated.
		dao.getDatabase().delete("PARTFIELD_WAY", PartfieldWayDao.Properties.PartfieldIdRef.columnName + " IN (" + ids + ")",
				null);
	}

	/**
	 * Locks only this wrapper instance, and no other method here is synchronized. Deleted entities
	 * already cached in greenDAO's identity scope stay there.
	 */
	public synchronized void deleteAll(String partfieldIdRef, PointType type) {
		QueryBuilder<PartfieldWay> queryBuilder = dao.queryBuilder();
		queryBuilder.where(PartfieldWayDao.Properties.PartfieldIdRef.eq(partfieldIdRef));
		queryBuilder.where(PartfieldWayDao.Properties.Type.eq(type.toInt()));
		queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
	}

	public List<PartfieldWay> getWaysByType(String partfieldIdRef, PointType type) {
		final QueryBuilder<PartfieldWay> queryBuilder = dao.queryBuilder();
		queryBuilder.where(PartfieldWayDao.Properties.PartfieldIdRef.eq(partfieldIdRef));
		queryBuilder.where(PartfieldWayDao.Properties.Type.eq(type.toInt()));
		return queryBuilder.list();
	}

	public List<PartfieldWay> getAll() {
		return dao.queryBuilder().list();
	}

	public void deleteAll() {
		dao.deleteAll();
	}

	public void update(PartfieldWay way) {
		dao.update(way);
	}

	public long getLastId() {
		final QueryBuilder<PartfieldWay> queryBuilder = dao.queryBuilder();
		queryBuilder.orderDesc(PartfieldWayDao.Properties._id);
		queryBuilder.limit(1);
		final List<PartfieldWay> l = queryBuilder.list();
		// Returns the highest _id, or 0 when the table is empty.
		return l == null || l.isEmpty() ? 0 : l.get(0).get_id();
	}

	public long getCount() {
		return dao.queryBuilder().count();
	}
}
