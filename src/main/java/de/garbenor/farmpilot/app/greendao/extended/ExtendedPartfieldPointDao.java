/*
 * Wraps a greenDAO PartfieldPointDao for the PARTFIELD_POINT table. getSmallPoints reads selected
 * columns in bulk and groups them into a map from field idRef to a SparseArray keyed by point
 * type, with each list in way, pile and sequence order. The other methods query, insert, update or
 * delete rows, either for one field and point type or for a quoted list of field idRefs. insertRaw
 * writes a row through plain SQL instead of the entity DAO.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.SparseArray;

import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPointDao;
import de.garbenor.farmpilot.app.tasks.SmallPartFieldPoint;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ExtendedPartfieldPointDao {

	public PartfieldPointDao dao;

	public ExtendedPartfieldPointDao(final PartfieldPointDao dao) {
		this.dao = dao;
	}

	/**
	 * @param partfieldIds
	 *            idRefs of the partfields to which the points belong,
	 *            limits the query size for large point sets. If this is null
	 *            all points are fetched.
	 * @return HashMap<PartRefIdString, SparseArray<List<SmallPartFieldPoint>>> For
	 *         each partfield this hash maps a {@link SparseArray} of
	 *         {@link SmallPartFieldPoint}s. In this {@link SparseArray} all points
	 *         of a field are grouped for different {@link PointType}s. For each
	 *         {@link PointType} all {@link SmallPartFieldPoint}s are listed in this
	 *         {@link SparseArray}.
	 */
	public HashMap<String, SparseArray<List<SmallPartFieldPoint>>> getSmallPoints(Set<String> partfieldIds) {

		// Create the where statement.
		StringBuilder sb = new StringBuilder();
		// For {"F1","F2"} the clause becomes " WHERE PARTFIELD_POINT.<idRef column> IN
		// ('F1','F2')"; a null or empty set adds no WHERE, so every point is read.
		if (partfieldIds != null) {
			if (partfieldIds.size() > 0) {
				sb.append(" WHERE ").append("PARTFIELD_POINT").append(".")
						.append(PartfieldPointDao.Properties.PartfieldIdRef.columnName).append(" IN (");
			}
			int i = 0;
			for (String id : partfieldIds) {
				// i counts the appended ids so that a comma goes between them but not after the
				// last.
				++i;
				sb.append(DatabaseUtils.sqlEscapeString(id));
				if (i < partfieldIds.size()) {
					sb.append(",");
				}
			}
			if (partfieldIds.size() > 0) {
				sb.append(")");
			}
		}

		// Every field in the result has at least one point, so the total point count is an upper
		// bound on the number of map entries.
		int numberOfAllPoints = (int) getCount();
		final HashMap<String, SparseArray<List<SmallPartFieldPoint>>> fields = new HashMap<String, SparseArray<List<SmallPartFieldPoint>>>(
				numberOfAllPoints);
		// Don't change the sequence of the query otherwise you have to change
		// the sequence of the columns read in the loop.
		final Cursor cursor = dao.getDatabase().rawQuery(
				"SELECT PARTFIELD_POINT." + PartfieldPointDao.Properties.PartfieldIdRef.columnName
						+ ", PARTFIELD_POINT." + PartfieldPointDao.Properties.Latitude.columnName
						+ ", PARTFIELD_POINT." + PartfieldPointDao.Properties.Longitude.columnName
						+ ", PARTFIELD_POINT." + PartfieldPointDao.Properties.Code.columnName
						+ ", PARTFIELD_POINT." + PartfieldPointDao.Properties.PartfieldWayId.columnName
						+ ", PARTFIELD_POINT." + PartfieldPointDao.Properties.Tag.columnName
						+ ", PARTFIELD_POINT." + PartfieldPointDao.Properties.PileId.columnName
						+ " FROM PARTFIELD_POINT"
						+ sb.toString()
						+ " ORDER BY PARTFIELD_POINT."
						+ PartfieldPointDao.Properties.PartfieldWayId.columnName
						+ " ASC  ,PARTFIELD_POINT."
						+ PartfieldPointDao.Properties.PileId.columnName
						+ " ASC  ,PARTFIELD_POINT."
						+ PartfieldPointDao.Properties.SequenceNumber.columnName
						+ " ASC ", null);

		while (cursor.moveToNext()) {
			// Column indices 0 to 6 follow the order of the SELECT list below.
			final SmallPartFieldPoint ptt = new SmallPartFieldPoint(cursor.getString(0), cursor.getDouble(1),
					cursor.getDouble(2), cursor.getInt(3), cursor.getLong(4), cursor.getInt(5), cursor.getInt(6));
			// The per-field SparseArray and per-type list are created on first use; because rows
			// arrive sorted, each list keeps way, pile and sequence order.
			SparseArray<List<SmallPartFieldPoint>> typePoints = fields.get(ptt.fieldRefId);
			if (typePoints == null) {
				typePoints = new SparseArray<List<SmallPartFieldPoint>>();
				fields.put(ptt.fieldRefId, typePoints);
			}
			List<SmallPartFieldPoint> points = typePoints.get(ptt.pointType);
			if (points == null) {
				points = new ArrayList<SmallPartFieldPoint>();
				typePoints.put(ptt.pointType, points);
			}
			points.add(ptt);
		}
		cursor.close();
		return fields;
	}

	public List<PartfieldPoint> getAllPartfieldPoints() {
		return dao.queryBuilder().list();
	}

	public List<PartfieldPoint> getPartfieldPoints(String partfieldIdRef, PointType type) {
		final QueryBuilder<PartfieldPoint> queryBuilder = dao.queryBuilder();
		queryBuilder.where(PartfieldPointDao.Properties.PartfieldIdRef.eq(partfieldIdRef));
		queryBuilder.where(PartfieldPointDao.Properties.Code.eq(type.toInt()));
		// Points come back grouped by collection, then in sequence within each collection.
		queryBuilder.orderAsc(PartfieldPointDao.Properties.Collection);
		queryBuilder.orderAsc(PartfieldPointDao.Properties.SequenceNumber);
		return queryBuilder.list();
	}

	public List<PartfieldPoint> getPartfieldPoints(String partfieldIdRef) {
		final QueryBuilder<PartfieldPoint> queryBuilder = dao.queryBuilder();
		queryBuilder.where(PartfieldPointDao.Properties.PartfieldIdRef.eq(partfieldIdRef));
		return queryBuilder.list();
	}

	public long getCount() {
		return dao.queryBuilder().count();
	}

	public void insert(PartfieldPoint point) {
		dao.insert(point);
	}

	public void insertOrReplace(PartfieldPoint point) {
		dao.insertOrReplace(point);
	}

	public void delete(PartfieldPoint point) {
		dao.delete(point);
	}

	public long getLastId() {
		final QueryBuilder<PartfieldPoint> queryBuilder = dao.queryBuilder();
		queryBuilder.orderDesc(PartfieldPointDao.Properties._id);
		queryBuilder.limit(1);
		final List<PartfieldPoint> l = queryBuilder.list();
		return l == null || l.isEmpty() ? 0 : l.get(0).get_id();
	}

	public void deleteAll(String partfieldIdRef, PointType type) {
		final QueryBuilder<PartfieldPoint> queryBuilder = dao.queryBuilder();
		queryBuilder.where(PartfieldPointDao.Properties.PartfieldIdRef.eq(partfieldIdRef));
		queryBuilder.where(PartfieldPointDao.Properties.Code.eq(type.toInt()));
		// Deletes in the database without touching entities already cached in greenDAO's identity
		// scope, so objects loaded earlier stay in memory.
		queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
	}

	public void deletePointsOfFields(String ids) {
		// ids is pasted as-is into the IN clause and must already be quoted, as returned by
		// ExtendedPartfieldDao.getAllPartFieldIdsCommaSeperated.
		dao.getDatabase().delete(
				"PARTFIELD_POINT",
				PartfieldPointDao.Properties.PartfieldIdRef.columnName + " IN (" + ids + ")",
				null);
	}

	public void deleteAll() {
		dao.deleteAll();
	}

	public void update(PartfieldPoint point) {
		dao.update(point);
	}

	public void insertRaw(PartfieldPoint point) {
		// The columns are named, so SQLite assigns _id and the seven values follow the listed
		// column order.
		String insertStmt = "INSERT INTO " + dao.getTablename() + " ("
				+ PartfieldPointDao.Properties.PartfieldIdRef.columnName + ","
				+ PartfieldPointDao.Properties.Code.columnName + ","
				+ PartfieldPointDao.Properties.Latitude.columnName + ","
				+ PartfieldPointDao.Properties.Longitude.columnName + ","
				+ PartfieldPointDao.Properties.SequenceNumber.columnName + ","
				+ PartfieldPointDao.Properties.Tag.columnName + ","
				+ PartfieldPointDao.Properties.Collection.columnName
				+ ") VALUES(?,?,?,?,?,?,? ) ";
		// Values are bound in the same order as the column list. PartfieldWayId and PileId are not
		// written, and execSQL gives back no row id.
		dao.getDatabase().execSQL(insertStmt, new Object[] { point.getPartfieldIdRef(), point.getCode(),
				point.getLatitude(), point.getLongitude(), point.getSequenceNumber(), point.getTag(),
				point.getCollection() });
	}

	public List<PartfieldPoint> getRef2PointByPosition(double latitude, double longitude) {
		final QueryBuilder<PartfieldPoint> queryBuilder = dao.queryBuilder();
		// Uses exact equality on doubles, so only coordinates stored with identical values match;
		// there is no tolerance as in getPartfieldByCenter.
		queryBuilder.where(PartfieldPointDao.Properties.Latitude.eq(latitude));
		queryBuilder.where(PartfieldPointDao.Properties.Longitude.eq(longitude));
		queryBuilder.where(PartfieldPointDao.Properties.Code.eq(PointType.REF_POINT_2.getValue()));
		return queryBuilder.list();
	}

}
