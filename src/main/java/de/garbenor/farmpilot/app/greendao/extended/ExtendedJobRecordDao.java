/*
 * Queries job records through the wrapped generated DAO. The listing methods sort newest first by
 * StartTime, and the rest pass inserts, updates, deletes and counts straight through.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.greendao.generatedJob.JobRecord;
import de.garbenor.farmpilot.app.greendao.generatedJob.JobRecordDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class ExtendedJobRecordDao
{
    JobRecordDao mJobRecordDao;

    public ExtendedJobRecordDao(JobRecordDao jobRecordDao)
    {
        this.mJobRecordDao = jobRecordDao;
    }

    /**
     * Descending StartTime puts the most recently started job first.
     */
    public List<JobRecord> getAllJobRecords()
    {
        QueryBuilder<JobRecord> qb = mJobRecordDao.queryBuilder().orderDesc(
                JobRecordDao.Properties.StartTime);

        return qb.list();
    }

    /**
     * Filters on the row key _id, so unique() returns that single record or null when it is
     * absent.
     */
    public JobRecord getJobRecordById(long id)
    {
        QueryBuilder<JobRecord> qb = mJobRecordDao.queryBuilder().orderDesc(
                JobRecordDao.Properties.StartTime);

        qb.where(JobRecordDao.Properties._id.eq(id));
        return qb.unique();
    }

    /**
     * Compares State as an exact string and keeps the newest-first order.
     */
    public List<JobRecord> getJobRecordByState(String state)
    {
        QueryBuilder<JobRecord> qb = mJobRecordDao.queryBuilder().orderDesc(
                JobRecordDao.Properties.StartTime);

        qb.where(JobRecordDao.Properties.State.eq(state));
        return qb.list();
    }

    /**
     * Counts all rows without any filter.
     */
    public long getCount()
    {
        QueryBuilder<JobRecord> qb = mJobRecordDao.queryBuilder();
        return qb.count();
    }

    public void deleteAll()
    {
        mJobRecordDao.deleteAll();
    }

    /**
     * Returns the row id of the written record.
     */
    public long insertOrReplace(JobRecord jobRecord)
    {
        return mJobRecordDao.insertOrReplace(jobRecord);
    }

    public void update(JobRecord jobRecord)
    {
        mJobRecordDao.update(jobRecord);
    }

    public void delete(JobRecord jobRecord)
    {
        mJobRecordDao.delete(jobRecord);
    }

}
