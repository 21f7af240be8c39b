/*
 * Offers employee queries over the wrapped generated DAO: listing, lookup by the EmployeeId
 * column, the largest stored _id, and pass-throughs for insert, update and delete.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.greendao.generatedJob.Employee;
import de.garbenor.farmpilot.app.greendao.generatedJob.EmployeeDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class ExtendedEmployeeDao {

    EmployeeDao dao;

    public ExtendedEmployeeDao(EmployeeDao dao) {
        this.dao = dao;
    }

    public List<Employee> getAll() {
        QueryBuilder<Employee> qb = dao.queryBuilder();

        return qb.list();
    }

    /**
     * Looks up by the EmployeeId column, not by the row key _id; returns null if none matches.
     */
    public Employee getEmployeeById(String employeeId)
    {
        QueryBuilder<Employee> qb = dao.queryBuilder();

        qb.where(EmployeeDao.Properties.EmployeeId.eq(employeeId));
        return qb.unique();
    }

    /**
     * Sorts by _id descending and keeps one row, so the result is the largest key, e.g. rows 3, 7
     * and 5 give 7; an empty table gives 0.
     */
    public long getHighest_Id() {
        QueryBuilder<Employee> qb = dao.queryBuilder();

        qb.orderDesc(EmployeeDao.Properties._id);
        qb.limit(1);

        List<Employee> lastEntry = qb.list();

        if (lastEntry == null || lastEntry.isEmpty())
            return 0;
        else
            return lastEntry.get(0).get_id();

    }

    public void deleteAll()
    {
        dao.deleteAll();
    }

    public long insertOrReplace(Employee employee)
    {
        return dao.insertOrReplace(employee);
    }

    public void update(Employee employee)
    {
        dao.update(employee);
    }

    public void delete(Employee employee)
    {
        dao.delete(employee);
    }
}
