/*
 * Queries and changes measure forms through a greenDAO MeasureFormDao passed in at construction. A
 * form counts as not submitted when its SubmittedStatus is NOT_SUBMITTED or null. The list queries
 * combine that OR group with task reference filters and return the newest forms first by
 * CreationDate. Other methods test whether a task's forms are submitted or pending, delete forms,
 * and build a new form from a template and an optional task. createMeasureForm does not save the
 * form; it is stored only once a caller passes it to insertOrReplace.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormDao;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

public class ExtendedMeasureFormDao {

    /**
     * Package-private and set only by the constructor.
     */
    MeasureFormDao measureFormDao;

    public ExtendedMeasureFormDao(MeasureFormDao measureDao) {
        measureFormDao = measureDao;
    }

    public List<MeasureForm> getAllMeasureFormsNotSubmitted() {
        QueryBuilder<MeasureForm> queryBuilder = measureFormDao.queryBuilder();
        // whereOr adds one OR group, so a form whose status was never set is treated like
        // NOT_SUBMITTED.
        queryBuilder.whereOr(MeasureFormDao.Properties.SubmittedStatus.eq(MeasureForm.SubmittedStatusEnum.NOT_SUBMITTED), MeasureFormDao.Properties.SubmittedStatus.isNull());
        queryBuilder.orderDesc(MeasureFormDao.Properties.CreationDate);
        return queryBuilder.list();
    }

    public List<MeasureForm> getAllMeasureFormsNotSubmittedWithTaskReference(Task taskReference) {
        QueryBuilder<MeasureForm> queryBuilder = measureFormDao.queryBuilder();
        queryBuilder.whereOr(MeasureFormDao.Properties.SubmittedStatus.eq(MeasureForm.SubmittedStatusEnum.NOT_SUBMITTED), MeasureFormDao.Properties.SubmittedStatus.isNull());
        // This condition is ANDed with the status group. taskReference must not be null, or
        // getIdRef throws a NullPointerException.
        queryBuilder.where(MeasureFormDao.Properties.TaskIdRef.eq(taskReference.getIdRef()));
        queryBuilder.orderDesc(MeasureFormDao.Properties.CreationDate);
        return queryBuilder.list();
    }

    public List<MeasureForm> getAllMeasureFormsNotSubmittedWithAnyTaskReference() {
        QueryBuilder<MeasureForm> queryBuilder = measureFormDao.queryBuilder();
        queryBuilder.whereOr(MeasureFormDao.Properties.SubmittedStatus.eq(MeasureForm.SubmittedStatusEnum.NOT_SUBMITTED), MeasureFormDao.Properties.SubmittedStatus.isNull());
        // Keeps forms linked to any task; the next method keeps only forms with no task link.
        queryBuilder.where(MeasureFormDao.Properties.TaskIdRef.isNotNull());
        queryBuilder.orderDesc(MeasureFormDao.Properties.CreationDate);
        return queryBuilder.list();
    }

    public List<MeasureForm> getAllMeasureFormsNotSubmittedWithoutTaskReference() {
        QueryBuilder<MeasureForm> queryBuilder = measureFormDao.queryBuilder();
        queryBuilder.whereOr(MeasureFormDao.Properties.SubmittedStatus.eq(MeasureForm.SubmittedStatusEnum.NOT_SUBMITTED), MeasureFormDao.Properties.SubmittedStatus.isNull());
        queryBuilder.where(MeasureFormDao.Properties.TaskIdRef.isNull());
        queryBuilder.orderDesc(MeasureFormDao.Properties.CreationDate);
        return queryBuilder.list();
    }

    public MeasureForm getRequiredMeasureForm(String taskIdRef, String templateId) {
        QueryBuilder<MeasureForm> queryBuilder = measureFormDao.queryBuilder();
        queryBuilder.where(MeasureFormDao.Properties.TemplateGuid.eq(templateId));
        queryBuilder.where(MeasureFormDao.Properties.TaskIdRef.eq(taskIdRef));
        // limit(1) gives unique() at most one row, so it returns null when no form matches the
        // template and task pair. With several matches, no ordering decides which one comes back.
        queryBuilder.limit(1);
        return queryBuilder.unique();
    }

    public boolean isRequiredFormSubmitted(String taskIdRef, String templateId) {
        QueryBuilder<MeasureForm> queryBuilder = measureFormDao.queryBuilder();
        queryBuilder.where(MeasureFormDao.Properties.TemplateGuid.eq(templateId));
        queryBuilder.where(MeasureFormDao.Properties.TaskIdRef.eq(taskIdRef));
        // All where calls are ANDed: same template and task, status SUBMITTED or PENDING, and a
        // send event value equal to STOP's value. A submitted form with any other send event value
        // does not count.
        queryBuilder.whereOr(MeasureFormDao.Properties.SubmittedStatus.eq(MeasureForm.SubmittedStatusEnum.SUBMITTED), MeasureFormDao.Properties.SubmittedStatus.eq(MeasureForm.SubmittedStatusEnum.PENDING));
        queryBuilder.where(MeasureFormDao.Properties.SendEventValue.eq(MeasureForm.SendEventEnum.STOP.getValue()));
        return queryBuilder.count() > 0;
    }

    public List<MeasureForm> getAllMeasureFormsWithTaskReference(Task taskReference) {
        QueryBuilder<MeasureForm> queryBuilder = measureFormDao.queryBuilder();
        queryBuilder.where(MeasureFormDao.Properties.TaskIdRef.eq(taskReference.getIdRef()));
        queryBuilder.orderDesc(MeasureFormDao.Properties.CreationDate);
        return queryBuilder.list();
    }

    public boolean hasSubmittedOrPendingMeasureForm(Task taskReference) {
        QueryBuilder<MeasureForm> queryBuilder = measureFormDao.queryBuilder();
        queryBuilder.where(MeasureFormDao.Properties.TaskIdRef.eq(taskReference.getIdRef()));
        // Loads every form of the task and checks statuses in memory. Unlike
        // isRequiredFormSubmitted, this ignores the template and the send event value, and it
        // returns false for a task with no forms.
        List<MeasureForm> measureForms = queryBuilder.list();
        boolean hasSubmittedOrPendingForm = false;
        for (MeasureForm measureForm : measureForms) {
            if (measureForm.getSubmittedStatusEnum() == MeasureForm.SubmittedStatusEnum.PENDING || measureForm.getSubmittedStatusEnum() == MeasureForm.SubmittedStatusEnum.SUBMITTED) {
                hasSubmittedOrPendingForm = true;
                // One matching form decides the result, so the loop stops at the first.
                break;
            }
        }
        return hasSubmittedOrPendingForm;
    }

    public List<MeasureForm> getAllMeasureFormsWithoutTaskReference() {
        QueryBuilder<MeasureForm> queryBuilder = measureFormDao.queryBuilder();
        queryBuilder.where(MeasureFormDao.Properties.TaskIdRef.isNull());
        queryBuilder.orderDesc(MeasureFormDao.Properties.CreationDate);
        return queryBuilder.list();
    }

    /**
     * No ordering is set, so forms come back in database order.
     */
    public List<MeasureForm> getMeasureFormByTaskId(String taskId) {
        QueryBuilder<MeasureForm> queryBuilder = measureFormDao.queryBuilder();
        queryBuilder.where(MeasureFormDao.Properties.TaskIdRef.eq(taskId));
        return queryBuilder.list();
    }

    /**
     * Looks up by primary key; returns null when no row has this id.
     */
    public MeasureForm getMeasureFormById(Long measureFormId) {
        QueryBuilder<MeasureForm> queryBuilder = measureFormDao.queryBuilder();
        queryBuilder.where(MeasureFormDao.Properties._id.eq(measureFormId));
        queryBuilder.limit(1);
        return queryBuilder.unique();
    }

    public long getCount() {
        return measureFormDao.queryBuilder().count();
    }

    //simply calls MeasureFormDao#insertOrReplace(MeasureForm)
    public void insertOrReplace(MeasureForm measureForm) {
        measureFormDao.insertOrReplace(measureForm);
    }

    //simply calls MeasureFormDao#update(MeasureForm)
    public void update(MeasureForm measureForm) {
        measureFormDao.update(measureForm);
    }

    public void delete(MeasureForm measureForm) {
        measureFormDao.delete(measureForm);
    }

    public void deleteAll() {
        measureFormDao.deleteAll();
    }

    public void deleteFormsWithTaskRefrence() {
        QueryBuilder<MeasureForm> queryBuilder = measureFormDao.queryBuilder();
        queryBuilder.where(MeasureFormDao.Properties.TaskIdRef.isNotNull());
        // Bulk delete of every task-linked form; forms without a task reference stay, and loaded
        // entities are not detached from the session.
        queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public MeasureForm createMeasureForm(Task taskReference, MeasureFormTemplate template) {
        MeasureForm measureForm = new MeasureForm();
        measureForm.setMeasureXML(template.getMeasureXML());
        measureForm.setTemplateGuid(template.getGuid());
        measureForm.setCreationDate(new Date());
        // Stores the enum's raw value, so the new form matches the not-submitted queries.
        measureForm.setSubmittedStatus(MeasureForm.SubmittedStatusEnum.NOT_SUBMITTED.value);
        // With a null task all four reference fields stay unset, so the form appears in the
        // WithoutTaskReference queries.
        if (taskReference != null) {
            measureForm.setTaskIdRef(taskReference.getIdRef());
            measureForm.setCustomerIdRef(taskReference.getCustomerIdRef());
            measureForm.setPartfieldIdRef(taskReference.getPartfieldIdRef());
            measureForm.setFarmIdRef(taskReference.getFarmIdRef());
        }
        return measureForm;
    }
}
