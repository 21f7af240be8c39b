/*
 * Wraps a greenDAO PartfieldDao for the PARTFIELD table with several kinds of lookup: by idRef, by
 * external field number and customer, and by bounding box or center. Raw SQL reads idRef lists and
 * substring suggestions. getAllPartFieldIdsCommaSeperated produces quoted idRefs in the form that
 * deletePartFields, and the delete-by-fields methods of the point and way wrappers, paste into an
 * IN clause. No state is kept beyond the dao reference.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import de.garbenor.farmpilot.app.enums.SZFieldRank;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtendedPartfieldDao {

	/**
	 * unique id for invalid partfields
	 */
	public final static long NOT_FOUND = -1;// invalid id

	public PartfieldDao dao;

	public ExtendedPartfieldDao(PartfieldDao dao) {
		this.dao = dao;
	}

	public List<Partfield> getAllPartfields() {
		return dao.queryBuilder().list();
	}

	public Partfield getFirstPartfield() {
		// With no ORDER BY, SQLite decides the row order; the whole table is loaded to return one
		// row.
		final List<Partfield> all = dao.queryBuilder().list();
		return all.isEmpty() ? null : all.get(0);
	}

	public Partfield getPartfieldByIdRef(String idRef) {
		final QueryBuilder<Partfield> queryBuilder = dao.queryBuilder();
		queryBuilder.where(PartfieldDao.Properties.IdRef.eq(idRef));
		// Null when no row matches; greenDAO's unique() throws if several rows share the idRef.
		return queryBuilder.unique();
	}

	/**
	 * Return a list that contains the idRefs of all fields that are of type
	 * SZFieldRank.SLAVE.
	 */
	public List<String> getIdsOfAllCompoundFields() {
		String query = "SELECT " + PartfieldDao.Properties.IdRef.columnName + " FROM PARTFIELD"
				+ " WHERE " + PartfieldDao.Properties.SzRank.columnName + " = ?";

		// The rank value is bound as a string parameter rather than concatenated into the SQL.
		Cursor cursor = dao.getDatabase().rawQuery(query, new String[] { SZFieldRank.SLAVE.getValue() });

		// Sizing from the cursor count avoids list growth while reading.
		List<String> result = new ArrayList<String>(cursor.getCount());
		while (cursor.moveToNext()) {
			result.add(cursor.getString(0));
		}
		cursor.close();
		return result;
	}

	public ArrayList<String> getAllPartFieldIds() {
		String query = "SELECT " + PartfieldDao.Properties.IdRef.columnName + " FROM PARTFIELD";
		Cursor cursor = dao.getDatabase().rawQuery(query, null);
		ArrayList<String> result = new ArrayList<String>(cursor.getCount());
		while (cursor.moveToNext()) {
			result.add(cursor.getString(0));
		}
		cursor.close();
		return result;
	}

	public String getAllPartFieldIdsCommaSeperated() {
		String query = "SELECT " + PartfieldDao.Properties.IdRef.columnName + " FROM PARTFIELD";
		Cursor c = dao.getDatabase().rawQuery(query, null);
		StringBuilder sb = new StringBuilder();

		while (c.moveToNext()) {
			// sqlEscapeString wraps each value in single quotes and doubles embedded quotes, so
			// idRefs A and B'C become 'A','B''C'.
			sb.append(DatabaseUtils.sqlEscapeString(c.getString(0))).append(",");
		}
		// Drops the trailing comma; an empty table yields an empty string.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		c.close();
		return sb.toString();
	}

	/**
	 * ids goes into the SQL unchanged, so it must already be a quoted, comma-separated list like
	 * the one getAllPartFieldIdsCommaSeperated returns.
	 */
	public void deletePartFields(String ids) {
		dao.getDatabase().delete("PARTFIELD", PartfieldDao.Properties.IdRef.columnName + " IN (" + ids + ")",
				null);
	}

	public List<Partfield> getPartfieldHeadsBySzExternalFieldNo(String szExternalFieldNo, String szCustomerId) {
		// Null or empty keys return an immutable empty list without querying.
		if (szExternalFieldNo == null || "".equals(szExternalFieldNo)) {
			Log.i(getClass().getName(), "getPartfieldHeadsBySzExternalFieldNo: szExternalFieldNo was empty, returning empty list");
			return Collections.emptyList();
		}
		if (szCustomerId == null || "".equals(szCustomerId)) {
			Log.i(getClass().getName(), "getPartfieldHeadsBySzExternalFieldNo: szCustomerId was empty, returning empty list");
			return Collections.emptyList();
		}
		final QueryBuilder<Partfield> queryBuilder = dao.queryBuilder();
		queryBuilder.where(PartfieldDao.Properties.SzExternalFieldNo.eq(szExternalFieldNo));
		queryBuilder.where(PartfieldDao.Properties.SzCustomerId.eq(szCustomerId));
		// In SQL a NULL reference compared with <> '0' is not true, so rows with a NULL reference
		// are excluded as well as those with "0".
		queryBuilder.where(PartfieldDao.Properties.SzExternalFieldNoRef.notEq("0"));
		return queryBuilder.list();
	}

	/**
	 * Unlike the head lookup, null or empty arguments are queried as given.
	 */
	public List<Partfield> getPartfieldBodiesBySzExternalFieldNoRef(String szExternalFieldNoRef, String szCustomerId) {
		final QueryBuilder<Partfield> queryBuilder = dao.queryBuilder();
		queryBuilder.where(PartfieldDao.Properties.SzExternalFieldNoRef.eq(szExternalFieldNoRef));
		queryBuilder.where(PartfieldDao.Properties.SzCustomerId.eq(szCustomerId));
		return queryBuilder.list();
	}

	/**
	 * return the local id of the partField with the given idRef
	 * 
	 * @param idPartRef
	 *            id partfield (export id)
	 * @return NOT_FOUND, if no partField was found
	 */
	public long getPartField_ID(String idPartRef) {
		final QueryBuilder<Partfield> queryBuilder = dao.queryBuilder();
		queryBuilder.where(PartfieldDao.Properties.IdRef.eq(idPartRef));
		final Partfield field = queryBuilder.unique();
		// Falls back to NOT_FOUND (-1) when the idRef is unknown.
		return field == null ? NOT_FOUND : field.get_id();
	}

	public boolean isInDb(String idRef) {
		final QueryBuilder<Partfield> queryBuilder = dao.queryBuilder();
		queryBuilder.where(PartfieldDao.Properties.IdRef.eq(idRef));
		return queryBuilder.count() > 0;
	}

	public long getCount() {
		return dao.queryBuilder().count();
	}

	/**
	 * tries to insert, if a element with the same key exists, this methods
	 * updates it
	 * 
	 * @param field
	 *            partField
	 */
	public void insertOrReplace(Partfield field) {
		dao.insertOrReplace(field);
	}

	public List<Partfield> getAllPartfieldsPossiblyContaining(double latitude, double longitude) {
		final QueryBuilder<Partfield> queryBuilder = dao.queryBuilder();
		// The four bounds form an inclusive box test, so only candidates are returned. A field
		// spanning latitude 52.0 to 52.2 and longitude 8.0 to 8.5 matches (52.1, 8.3) even if its
		// outline does not contain that point. Rows with any NULL bound never match.
		queryBuilder.where(PartfieldDao.Properties.MinPointLatitude.le(latitude));
		queryBuilder.where(PartfieldDao.Properties.MaxPointLatitude.ge(latitude));
		queryBuilder.where(PartfieldDao.Properties.MinPointLongitude.le(longitude));
		queryBuilder.where(PartfieldDao.Properties.MaxPointLongitude.ge(longitude));
		return queryBuilder.list();
	}

	/**
	 * Near 52 degrees the spacing between doubles is roughly 7e-15, so the window of 1e-14 either
	 * side covers about one step and matches only centers stored with essentially the same value.
	 */
	public List<Partfield> getPartfieldByCenter(double latitude, double longitude) {
		final QueryBuilder<Partfield> queryBuilder = dao.queryBuilder();
		// small tolerance for comparing the stored center coordinates
		queryBuilder.where(PartfieldDao.Properties.CenterLatitude.le(latitude + 1e-14));
		queryBuilder.where(PartfieldDao.Properties.CenterLatitude.ge(latitude - 1e-14));
		queryBuilder.where(PartfieldDao.Properties.CenterLongitude.le(longitude + 1e-14));
		queryBuilder.where(PartfieldDao.Properties.CenterLongitude.ge(longitude - 1e-14));
		return queryBuilder.list();
	}

	public long getLastId() {
		final QueryBuilder<Partfield> queryBuilder = dao.queryBuilder();
		queryBuilder.orderDesc(PartfieldDao.Properties._id);
		queryBuilder.limit(1);
		final List<Partfield> l = queryBuilder.list();
		// Returns the highest _id, or 0 when the table is empty.
		return l == null || l.isEmpty() ? 0 : l.get(0).get_id();
	}

	public List<String> getCropTypeNamesLike(String query) {
		// Distinct, case-insensitive substring match, limited to 20 values in ascending order;
		// "Wei" becomes the pattern "%wei%". A % or _ in the query acts as a LIKE wildcard, and a
		// null query throws on toLowerCase.
		final Cursor cursor = dao.getDatabase().query(true, "PARTFIELD",
				new String[] { PartfieldDao.Properties.CropTypeName.columnName },
				"LOWER(" + PartfieldDao.Properties.CropTypeName.columnName + ") LIKE ?",
				new String[] { "%" + query.toLowerCase() + "%" }, null, null,
				PartfieldDao.Properties.CropTypeName.columnName + " ASC", "20");
		final List<String> result = new ArrayList<String>();
		while (cursor.moveToNext()) {
			result.add(cursor.getString(0));
		}
		cursor.close();
		return result;
	}

	public List<String> getKeyWordsNamesLike(String query) {
		// Same distinct, 20-value substring search as getCropTypeNamesLike, applied to the
		// keywords column.
		final Cursor cursor = dao.getDatabase().query(true, "PARTFIELD",
				new String[] { PartfieldDao.Properties.Keywords.columnName },
				"LOWER(" + PartfieldDao.Properties.Keywords.columnName + ") LIKE ?",
				new String[] { "%" + query.toLowerCase() + "%" }, null, null,
				PartfieldDao.Properties.Keywords.columnName + " ASC", "20");
		final List<String> result = new ArrayList<String>();
		while (cursor.moveToNext()) {
			result.add(cursor.getString(0));
		}
		cursor.close();
		return result;
	}
	
	public List<Partfield> getFieldWithLastSpcMeasureId() {
		final QueryBuilder<Partfield> queryBuilder = dao.queryBuilder();
		// Returns only fields whose LastSpcMeasureId is set.
		queryBuilder.where(PartfieldDao.Properties.LastSpcMeasureId.isNotNull());
		return queryBuilder.list();
	}

	public Map<String, String> getMeasuresForFieldIds() {
		// Maps every idRef to its LastSpcMeasureId, null included; if idRefs repeat, the row read
		// last wins.
		final Cursor cursor = dao.getDatabase().query("PARTFIELD",
				new String[] { PartfieldDao.Properties.IdRef.columnName, PartfieldDao.Properties.LastSpcMeasureId.columnName }, null,
				null, null, null, null);
		final Map<String, String> result = new HashMap<String, String>();
		while (cursor.moveToNext()) {
			result.put(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();
		return result;
	}

	public List<String> getFieldNamesLike(String query) {
		// Same distinct, 20-value substring search, applied to the description column.
		final Cursor cursor = dao.getDatabase().query(true, "PARTFIELD",
				new String[] { PartfieldDao.Properties.Description.columnName },
				"LOWER(" + PartfieldDao.Properties.Description.columnName + ") LIKE ?",
				new String[] { "%" + query.toLowerCase() + "%" }, null, null,
				PartfieldDao.Properties.Description.columnName + " ASC", "20");
		final List<String> result = new ArrayList<String>();
		while (cursor.moveToNext()) {
			result.add(cursor.getString(0));
		}
		cursor.close();
		return result;
	}

	public void deleteAll() {
		dao.deleteAll();
	}

	public void update(Partfield field) {
		// greenDAO's update writes by primary key, so the field must already carry its _id.
		dao.update(field);
	}

	public void detatch(Partfield field) {
		// Removes the entity from greenDAO's identity scope, so the next load builds a new object
		// from the database.
		dao.detach(field);
	}

}
