/*
 * Stores manually created tasks in the productive ISO-XML database and copies master data into a
 * separate archive database. Both paths share one rule: an entity is added only if its idRef is
 * not yet stored, and it then gets the next local _id after the DAO's last id.
 * createTaskInProduction stores the customer, farm and partfield before the task that refers to
 * them. It then creates a measure form template and broadcasts the change. copyAllDataToArchive
 * runs the customer, farm and partfield copies inside one archive transaction.
 */
package de.garbenor.farmpilot.app.utils;

import android.util.Log;

import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedCustomerDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedFarmDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedPartfieldDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedPartfieldPointDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedTaskDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Customer;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Farm;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;

import java.util.Date;
import java.util.List;

public final class TaskUtil {
    private static final String LOGTAG = TaskUtil.class.getName();

    /**
     * Prefix of the idRef given to tasks created in the app, followed by a running number.
     */
    public static final String TASK_REF_ID_MANUALLY_CREATE_PREFIX = "TSK-";

    private TaskUtil() {
    }

    public static void clearArchive() {
        DaoFactoryIsoXml.getInstanceArchive().clearDb();
    }

    /**
     * The three addToDb calls come first, so the idRefs set on the task below point to rows that
     * exist.
     */
    public static void createTaskInProduction(Customer customer, Farm farm, Partfield partfield, String taskDesc) {
        addToDb(customer, DaoFactoryIsoXml.getInstanceProductive());
        addToDb(farm, DaoFactoryIsoXml.getInstanceProductive());
        addToDb(partfield, DaoFactoryIsoXml.getInstanceProductive());
        ExtendedTaskDao extendedTaskDao = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao();

        Task newTask = new Task();
        // With 3 manually created tasks already stored, the new idRef is "TSK-4".
        newTask.setIdRef(TASK_REF_ID_MANUALLY_CREATE_PREFIX + ((int) extendedTaskDao.getCountManuallyCreated() + 1));
        newTask.setStatusEnum(TaskStatus.INITIAL);
        newTask.setDescription(taskDesc);
        newTask.setCustomerIdRef(customer.getIdRef());
        newTask.setFarmIdRef(farm.getIdRef());
        newTask.setPartfieldIdRef(partfield.getIdRef());
        // The count is read again; with 3 existing tasks the sequence number is -4. It matches the
        // idRef number only while no task is added between the two reads.
        newTask.setSequenceNumber(((int) extendedTaskDao.getCountManuallyCreated() + 1) * -1);
        newTask.setStartdate(new Date().getTime());
        newTask.setNzIsLoadingFinished(false);
        // Each filter label and value is set to an empty string rather than left null.
        newTask.setSzFilterLabel0("");
        newTask.setSzFilterLabel1("");
        newTask.setSzFilterLabel2("");
        newTask.setSzFilterLabel3("");
        newTask.setSzFilterLabel4("");
        newTask.setSzFilterLabel5("");
        newTask.setSzFilterLabel6("");
        newTask.setSzFilterLabel7("");
        newTask.setSzFilterValue0("");
        newTask.setSzFilterValue1("");
        newTask.setSzFilterValue2("");
        newTask.setSzFilterValue3("");
        newTask.setSzFilterValue4("");
        newTask.setSzFilterValue5("");
        newTask.setSzFilterValue6("");
        newTask.setSzFilterValue7("");

        extendedTaskDao.insertOrReplace(newTask);

        // Runs after the insert, so the template is built for a task that is already stored.
        DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormTemplateDao().createTemplateForTaskIfRequired(newTask);

        // Listeners are told which task and which field changed through a local broadcast.
        UpdateInformation updateInformation = new UpdateInformation();
        updateInformation.addChangedTask(newTask.getIdRef());
        updateInformation.addChangedField(partfield.getIdRef());
        AppLocalBroadcaster.broadcastTasksChanged(updateInformation);
    }

    /**
     * A field already stored under its idRef is skipped entirely, points included. Otherwise its
     * points are inserted first and the field gets the next _id.
     */
    public static void addToDb(Partfield field, DaoFactoryIsoXml daoFactoryIsoXml) {
        ExtendedPartfieldDao extendedPartfieldDao = daoFactoryIsoXml.getExtendedPartfieldDao();
        if (!extendedPartfieldDao.isInDb(field.getIdRef())) {
            addPointsToDb(field, daoFactoryIsoXml);
            field.set_id(extendedPartfieldDao.getLastId() + 1);
            extendedPartfieldDao.insertOrReplace(field);
        }
    }

    /**
     * Points get consecutive ids after the point DAO's last id: with last id 10 and three points,
     * they become 11, 12 and 13. This method does not check whether a point is already stored.
     */
    public static void addPointsToDb(Partfield field, DaoFactoryIsoXml daoFactoryIsoXml) {
        ExtendedPartfieldPointDao extendedPartfieldPointDao = daoFactoryIsoXml.getExtendedPartfieldPointDao();

        long lastId = extendedPartfieldPointDao.getLastId();
        for (PartfieldPoint point : field.getPoints()) {
            point.set_id(++lastId);
            extendedPartfieldPointDao.insertOrReplace(point);
        }
    }

    /**
     * Same rule as for fields: skip if the idRef is stored, otherwise use last id + 1 as _id.
     */
    public static void addToDb(Farm farm, DaoFactoryIsoXml daoFactoryIsoXml) {

        ExtendedFarmDao extendedeFarmDao = daoFactoryIsoXml.getExtendedFarmDao();
        if (!extendedeFarmDao.isInDb(farm.getIdRef())) {
            farm.set_id(extendedeFarmDao.getLastId() + 1);
            extendedeFarmDao.insertOrReplace(farm);
        }
    }

    public static void addToDb(Customer customer, DaoFactoryIsoXml daoFactoryIsoXml) {
        ExtendedCustomerDao extendedCustomerDao = daoFactoryIsoXml.getExtendedCustomerDao();
        if (!extendedCustomerDao.isInDb(customer.getIdRef())) {
            customer.set_id(extendedCustomerDao.getLastId() + 1);
            extendedCustomerDao.insertOrReplace(customer);
        }
    }


    /**
     * All three copies run in one archive transaction. On any exception it ends without being
     * marked successful, so it rolls back, and the error is logged.
     */
    public static void copyAllDataToArchive() {
        try {
            // A failure in any of the three copies leaves the transaction unmarked, so
            // endTransaction in the catch block rolls back what was copied so far.
            DaoFactoryIsoXml.getInstanceArchive().getDb().beginTransaction();
            copyAllCustomerToArchive();
            copyAllFarmsToArchive();
            copyAllPartFieldsToArchive();
            DaoFactoryIsoXml.getInstanceArchive().getDb().setTransactionSuccessful();
            DaoFactoryIsoXml.getInstanceArchive().getDb().endTransaction();
        } catch (Exception e) {
            Log.e(LOGTAG, "Copying data to archive failed, transaction rolled back", e);
            // The check covers a failure in beginTransaction itself, where there is no transaction
            // to end.
            if (DaoFactoryIsoXml.getInstanceArchive().getDb().inTransaction()) {
                DaoFactoryIsoXml.getInstanceArchive().getDb().endTransaction();
            }
        }
    }


    /**
     * Works like the farm and customer copies, but each new field also brings its points into the
     * archive.
     */
    public static void copyAllPartFieldsToArchive() {
        ExtendedPartfieldDao archivePartfieldDao = DaoFactoryIsoXml.getInstanceArchive().getExtendedPartfieldDao();

        List<Partfield> prodPartFields = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao().getAllPartfields();
        // Ids are counted up locally from the archive's last id, so each copied field gets the
        // next free _id without a query per row.
        long id = archivePartfieldDao.getLastId();
        for (Partfield prodPartfield : prodPartFields) {
            // A lookup result of -1 means the idRef is not yet in the archive; fields that already
            // exist are neither copied nor counted.
            boolean exists = archivePartfieldDao.getPartField_ID(prodPartfield.getIdRef()) != -1;
            if (!exists) {
                addPointsToDb(prodPartfield, DaoFactoryIsoXml.getInstanceArchive());
                id += 1;
                // The new archive id is set on the object returned by the productive DAO, and that
                // same object is then inserted into the archive.
                prodPartfield.set_id(id);
                archivePartfieldDao.insertOrReplace(prodPartfield);
            }
        }
    }

    /**
     * Copies only farms whose idRef is not yet in the archive, numbering them on from the
     * archive's last id.
     */
    public static void copyAllFarmsToArchive() {
        ExtendedFarmDao archiveFarmDao = DaoFactoryIsoXml.getInstanceArchive().getExtendedFarmDao();

        List<Farm> prodFarms = DaoFactoryIsoXml.getInstanceProductive().getExtendedFarmDao().getAllFarms();
        long id = archiveFarmDao.getLastId();
        for (Farm prodFarm : prodFarms) {
            boolean exists = archiveFarmDao.getFarm_ID(prodFarm.getIdRef()) != -1;
            if (!exists) {
                id += 1;
                prodFarm.set_id(id);
                archiveFarmDao.insertOrReplace(prodFarm);
            }
        }
    }

    /**
     * Copies only customers whose idRef is not yet in the archive, numbering them on from the
     * archive's last id.
     */
    public static void copyAllCustomerToArchive() {
        ExtendedCustomerDao archiveCustomerDao = DaoFactoryIsoXml.getInstanceArchive().getExtendedCustomerDao();

        List<Customer> prodCustomers = DaoFactoryIsoXml.getInstanceProductive().getExtendedCustomerDao().getAllCustomers();
        long id = archiveCustomerDao.getLastId();
        for (Customer prodCustomer : prodCustomers) {
            boolean exists = archiveCustomerDao.getCustomer_ID(prodCustomer.getIdRef()) != -1;
            if (!exists) {
                id += 1;
                prodCustomer.set_id(id);
                archiveCustomerDao.insertOrReplace(prodCustomer);
            }
        }
    }
}
