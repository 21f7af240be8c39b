/*
 * Adds to the generated SzVariableDao a bulk delete that removes every row whose TaskIdRef equals
 * the given task id.
 */
package de.garbenor.farmpilot.app.greendao.extended

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.SzVariableDao

class ExtendedSzVariableDao(val dao: SzVariableDao) {
    fun deleteForTask(taskId: String) {
        val deleteQueryTemplate = dao.queryBuilder()
        deleteQueryTemplate.where(SzVariableDao.Properties.TaskIdRef.eq(taskId))
        // The delete runs directly in the database without detaching entities from the session, so
        // cached SzVariable objects for the task may stay in memory.
        deleteQueryTemplate.buildDelete().executeDeleteWithoutDetachingEntities()
    }
}
