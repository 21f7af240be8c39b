/*
 * Thin wrapper over the generated task sequence DAO. It lists all rows unfiltered, counts them,
 * deletes them all, and inserts or replaces single sequences.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskSequence;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskSequenceDao;

import java.util.List;

public class ExtendedTaskSequenceDao {
    public TaskSequenceDao dao;

    public ExtendedTaskSequenceDao(TaskSequenceDao dao) {
        this.dao = dao;
    }

    public List<TaskSequence> getAllTaskSequences() {
        // The list is unordered and is empty for an empty table.
        return dao.queryBuilder().list();
    }

    public long getCount() {
        return dao.queryBuilder().count();
    }

    public void deleteAll() {
        dao.deleteAll();
    }

    public void insertOrReplace(TaskSequence oTaskSequence) {
        dao.insertOrReplace(oTaskSequence);
    }

}
