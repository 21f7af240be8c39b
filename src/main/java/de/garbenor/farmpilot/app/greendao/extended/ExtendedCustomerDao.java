package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Customer;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.CustomerDao;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.HashMap;
import java.util.List;

/**
 * Wraps the generated CustomerDao with lookups by the IdRef column, which is separate from the
 * numeric _id key.
 */
public class ExtendedCustomerDao
{
    /**
     * Returned by getCustomer_ID when no row has the given IdRef.
     */
    public static final long NOT_FOUND = -1;

    public CustomerDao dao;

    public ExtendedCustomerDao(CustomerDao dao) {
        this.dao = dao;
    }

    /**
     * search for a Customer by id_ref
     */

    public Customer getCustomerByIdRef(String id_ref) {
        QueryBuilder<Customer> query = dao.queryBuilder();

        query.where(CustomerDao.Properties.IdRef.eq(id_ref));

        Customer customer = query.unique();
        return customer;
    }

    /**
     * Get the id of the database entry that matches the id_ref @param id_ref
     *
     * @param id_ref The id_ref to get the database id for
     * @return The database id or @NOT_FOUND if no entry was found
     */

    public long getCustomer_ID(String id_ref) {
        QueryBuilder<Customer> query = dao.queryBuilder();

        query.where(CustomerDao.Properties.IdRef.eq(id_ref));

        Customer customer = query.unique();

        // A missing row maps to NOT_FOUND (-1) instead of null, so the result fits in a primitive
        // long.
        if (customer == null) {
            return NOT_FOUND;
        } else {
            return customer.get_id();
        }
    }

    /**
     * Check if the database contains the id_ref @param id_ref
     *
     * @param id_ref The id_ref to check for
     * @return true if an entry with the given id_ref exists, false otherwise
     */

    public boolean isInDb(String id_ref) {
        QueryBuilder<Customer> query = dao.queryBuilder();

        query.where(CustomerDao.Properties.IdRef.eq(id_ref));
        // Counting does not throw when the IdRef is duplicated, unlike the unique() lookups above.
        long result = query.count();

        return result > 0;
    }

    public List<Customer> getAllCustomers() {
        QueryBuilder<Customer> qb = dao.queryBuilder();

        return qb.list();
    }

    public List<Customer> getCustomersLike(String searchTerm) {
        QueryBuilder<Customer> qb = dao.queryBuilder();

        String nameColumn = CustomerDao.Properties.Description.columnName;
        // Both the column and the term are lowercased, so the match ignores case; e.g. "mei"
        // matches "Hof Meier".
        String condition = "LOWER(" + nameColumn + ") LIKE ?";

        qb.where(new WhereCondition.StringCondition(condition, "%" + searchTerm.toLowerCase() + "%"));
        qb.orderAsc(CustomerDao.Properties.Description);

        return qb.list();
    }

    public HashMap<String, Customer> getCustomerIdRefMap() {
        List<Customer> customers = getAllCustomers();

        HashMap<String, Customer> map = new HashMap<String, Customer>();

        for (Customer customer: customers) {
            map.put(customer.getIdRef(), customer);
        }

        return map;
    }

    public long getCount() {
        QueryBuilder<Customer> qb = dao.queryBuilder();

        return qb.count();
    }

    public long getLastId() {
        QueryBuilder<Customer> qb = dao.queryBuilder();

        qb.orderDesc(CustomerDao.Properties._id);
        qb.limit(1);

        List<Customer> lastEntry = qb.list();

        // An empty table yields 0, not NOT_FOUND.
        if (lastEntry == null || lastEntry.isEmpty()) {
            return 0;
        } else {
            return lastEntry.get(0).get_id();
        }
    }

    /**
     * Insert a customer to the database, or replace the entry if it already exists
     *
     * @param customer The customer to insert/replace
     */

    public void insertOrReplace(Customer customer) {
        dao.insertOrReplace(customer);
    }


    /**
     * Delete all customers from the database
     */

    public void deleteAll() {
        dao.deleteAll();
    }
}
