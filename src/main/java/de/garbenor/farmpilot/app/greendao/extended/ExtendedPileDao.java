/*
 * Wraps the generated Pile DAO with field-scoped reads and deletes on the pile table. Reads filter
 * by the part field reference and the stored value of a PointType. Deletes for one field go
 * through the query builder, and deletes for a list of fields go through a parameterized SQL
 * delete on the DAO's database. getLastId and getCount look at the whole table.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Pile;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PileDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class ExtendedPileDao {
    public PileDao dao;

    public ExtendedPileDao(PileDao dao) {
        this.dao = dao;
    }

    /**
     * Both where calls are combined with AND, so the result holds only piles of this part field
     * with exactly this type. type must not be null, since its value is read.
     */
    public List<Pile> getPilesForField(String partFieldIdRef, PointType type) {
        QueryBuilder<Pile> qb = this.dao.queryBuilder();
        qb.where(PileDao.Properties.PartFieldIdRef.eq(partFieldIdRef));
        qb.where(PileDao.Properties.Type.eq(type.getValue()));

        return qb.list();
    }

    public List<Pile> getAll(){
        QueryBuilder<Pile> qb = this.dao.queryBuilder();
        return qb.list();
    }

    public void deleteAllPilesOfField(String partFieldIdRef) {
        QueryBuilder<Pile> qb = dao.queryBuilder();

        // Removes the field's rows whose type is 0, planned or real, and keeps piles of any other
        // type on the field. Because entities are not detached, Pile objects already cached by the
        // DAO stay in its identity scope.
        qb.where(PileDao.Properties.PartFieldIdRef.eq(partFieldIdRef), qb.or(PileDao.Properties.Type.eq(0), PileDao.Properties.Type.eq(PointType.PILE_POSITION_PLANNED.getValue()),
                PileDao.Properties.Type.eq(PointType.PILE_POSITION_REAL.getValue())));
        qb.buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public void deleteAll() {
        dao.deleteAll();
    }

    public void insertOrReplace(Pile pile) {
        dao.insertOrReplace(pile);
    }

    public void insert(Pile pile) {
        dao.insert(pile);
    }

    public long getLastId() {
        // Sorts by _id descending and takes one row to get the largest _id, or returns 0 when the
        // table is empty.
        QueryBuilder<Pile> qb = dao.queryBuilder();
        qb.orderDesc(PileDao.Properties._id);
        qb.limit(1);

        List<Pile> listOfPiles = qb.list();

        if (listOfPiles != null && !listOfPiles.isEmpty()) {
            return listOfPiles.get(0).get_id();
        } else {
            return 0;
        }
    }

    public void deletePilesOfFields(String partFieldIds) {
        if (partFieldIds == null || partFieldIds.trim().isEmpty()) {
            return;
        }
        List<String> ids = parseIdList(partFieldIds);
        StringBuilder placeholders = new StringBuilder();
        // Builds one ? per parsed ID, so three IDs give "?,?,?". Each ID is then bound as an
        // argument instead of being written into the SQL text.
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                placeholders.append(',');
            }
            placeholders.append('?');
        }
        dao.getDatabase().delete("PILE", PileDao.Properties.PartFieldIdRef.columnName + " IN (" + placeholders + ")",
                ids.toArray(new String[ids.size()]));
    }

    /**
     * Splits a comma-separated list. Single quotes group text that may contain commas, a doubled
     * quote inside quotes yields one quote, and whitespace outside quotes is dropped. Example: a,
     * 'b,c', 'd''e' gives a, b,c and d'e.
     */
    private static List<String> parseIdList(String ids) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < ids.length(); i++) {
            char c = ids.charAt(i);
            if (c == '\'') {
                if (quoted && i + 1 < ids.length() && ids.charAt(i + 1) == '\'') {
                    current.append(c);
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (!quoted && c == ',') {
                result.add(current.toString());
                current.setLength(0);
            } else if (quoted || !Character.isWhitespace(c)) {
                current.append(c);
            }
        }
        // Adds the last segment, so the result always has at least one entry. "a,,b" keeps an
        // empty middle entry, and a trailing comma adds an empty last one.
        result.add(current.toString());
        return result;
    }

    public long getCount(){
        return dao.queryBuilder().count();
    }
}
