/*
 * Manages job templates through the wrapped generated DAO: lookups by row key or by employee, bulk
 * deletion of one employee's templates through a delete query, and pass-throughs for insert,
 * update and delete.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.greendao.generatedJob.JobTemplate;
import de.garbenor.farmpilot.app.greendao.generatedJob.JobTemplateDao;
import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class ExtendedJobTemplateDao {

    JobTemplateDao dao;

    public ExtendedJobTemplateDao(JobTemplateDao dao)
    {
        this.dao = dao;
    }

    public List<JobTemplate> getAll() {
        QueryBuilder<JobTemplate> qb = dao.queryBuilder();

        return qb.list();
    }

    public JobTemplate getById(long id)
    {
        QueryBuilder<JobTemplate> qb = dao.queryBuilder();
        qb.where(JobTemplateDao.Properties._id.eq(id));

        return qb.unique();
    }

    /**
     * Filters on the EmployeeId column by numeric id; the list is empty when the employee has no
     * templates.
     */
    public List<JobTemplate> getAllJobTemplatesForEmployee(long employeeId)
    {
        QueryBuilder<JobTemplate> qb = dao.queryBuilder();

        qb.where(JobTemplateDao.Properties.EmployeeId.eq(employeeId));

        return qb.list();
    }

    public void deleteAll()
    {
        dao.deleteAll();
    }

    /**
     * Builds a delete query so matching rows are removed in SQL without loading them first.
     */
    public void deleteTemplatesOfEmployee(String employeeId)
    {
        QueryBuilder<JobTemplate> qb = dao.queryBuilder();
        qb.where(JobTemplateDao.Properties.EmployeeId.eq(employeeId));

        DeleteQuery<JobTemplate> deleteQuery = qb.buildDelete();
        // Runs without detaching entities, so template objects loaded earlier stay in the DAO's
        // cache.
        deleteQuery.executeDeleteWithoutDetachingEntities();
    }

    public long insertOrReplace(JobTemplate jobTemplate)
    {
        return dao.insertOrReplace(jobTemplate);
    }

    public void update(JobTemplate jobTemplate)
    {
        dao.update(jobTemplate);
    }

    public void delete(JobTemplate jobTemplate)
    {
        dao.delete(jobTemplate);
    }

}
