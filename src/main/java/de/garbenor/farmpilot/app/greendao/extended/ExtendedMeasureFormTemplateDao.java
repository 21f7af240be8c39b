package de.garbenor.farmpilot.app.greendao.extended;

import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplateDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

public class ExtendedMeasureFormTemplateDao {

    private static final String LOGTAG = ExtendedMeasureFormTemplateDao.class.getName();
    public MeasureFormTemplateDao dao;

    public ExtendedMeasureFormTemplateDao(MeasureFormTemplateDao measureFormTemplateDao) {
        dao = measureFormTemplateDao;
    }

    public List<MeasureFormTemplate> getAll() {
        return dao.queryBuilder().list();
    }

    public List<MeasureFormTemplate> getAllSelectableGenericMeasureFormTemplates() {
        QueryBuilder<MeasureFormTemplate> queryBuilder = dao.queryBuilder();
        Property templateRefId = MeasureFormTemplateDao.Properties.TaskRefId;
        WhereCondition condition1 = templateRefId.isNull();
        Property isSelectable = MeasureFormTemplateDao.Properties.IsSelectable;
        WhereCondition condition2 = isSelectable.eq(true);
        queryBuilder.where(queryBuilder.and(condition1, condition2));
        return queryBuilder.list();
    }

    /**
     * <p>Create a template set with specified {@code taskId} if necessary</p>
     * <p>This is only done when {@code task != null} and a selectable template containing a groundsamplecode entry exists</p>
     *
     * @param task the task to create the template for
     */
    public void createTemplateForTaskIfRequired(Task task) {
        if (task == null) {
            return;
        }
        QueryBuilder<MeasureFormTemplate> queryBuilder = dao.queryBuilder();
        Property measureXML = MeasureFormTemplateDao.Properties.MeasureXML;
        WhereCondition condition1 = measureXML.like("%G=\"groundsamplecode\"%");//search for groundsamplecode task controller
        WhereCondition condition2 = MeasureFormTemplateDao.Properties.IsSelectable.eq(true);
        queryBuilder.where(queryBuilder.and(condition1, condition2));
        List<MeasureFormTemplate> list = queryBuilder.list();
        if (list.size() > 0) {
            MeasureFormTemplate measureFormTemplate = list.get(0);
            MeasureFormTemplate ret = new MeasureFormTemplate();
            ret.setDescription(measureFormTemplate.getDescription());
            ret.setIsSelectable(measureFormTemplate.getIsSelectable());
            ret.setGuid(measureFormTemplate.getGuid());
            ret.setMeasureXML(measureFormTemplate.getMeasureXML());
            ret.setName(measureFormTemplate.getName());
            ret.setTaskRefId(task.getIdRef());
            insertOrReplace(ret);
        }
    }

    /**
     * <p>Gather the {@link MeasureFormTemplate} entity specified by both parameters</p>
     * <p>If {@code task == null} typically a selectable MeasureFormTemplate will be returned</p>
     *
     * @param templateGuid the template id
     * @param task         the task to search the template for
     * @return the {@link MeasureFormTemplate} entity specified by both parameters (typically a template for the {@code task}) or a selectable MeasureFormTemplate (typically the task is {@code null})
     */
    public MeasureFormTemplate getTemplate(String templateGuid, Task task) {
        if (task != null) {
            return getTemplate(templateGuid, task.getIdRef());
        }
        return getTemplate(templateGuid, "noTask_");
    }

    /**
     * <p>Gather the {@link MeasureFormTemplate} entity specified by both parameters</p>
     * <p>If {@code taskRefId == null} typically a selectable MeasureFormTemplate will be returned</p>
     *
     * @param templateGuid the template id
     * @param taskRefId    the task to search the template for
     * @return the {@link MeasureFormTemplate} entity specified by both parameters (typically a template for the {@code task}) or a selectable MeasureFormTemplate (typically the task is {@code null})
     */
    public MeasureFormTemplate getTemplate(String templateGuid, String taskRefId) {
        QueryBuilder<MeasureFormTemplate> queryBuilder = dao.queryBuilder();
        if (templateGuid == null) {
            Log.e(LOGTAG, "getTemplate() was called with a null template guId. This is supposed to never happen.");
            //at least fetch a replacement here
            if (taskRefId == null) {
                queryBuilder.where(queryBuilder.and(MeasureFormTemplateDao.Properties.TaskRefId.isNull(), MeasureFormTemplateDao.Properties.IsSelectable.eq(true)));
            } else {
                // the templateGuid formdoc requested is null. hopefully there is a template with a null guid for this task.
                queryBuilder.where(MeasureFormTemplateDao.Properties.Guid.isNull());
            }
        } else {
            queryBuilder.where(MeasureFormTemplateDao.Properties.Guid.eq(templateGuid));
        }
        //search for templates either selectable and generic or that matches the taskId of the task
        //search for generic templates if taskId is null
        if (taskRefId != null) {
            queryBuilder.where(queryBuilder.and(queryBuilder.or(MeasureFormTemplateDao.Properties.TaskRefId.isNull(), MeasureFormTemplateDao.Properties.TaskRefId.eq(taskRefId)), MeasureFormTemplateDao.Properties.IsSelectable.eq(true)));
        } else {
            queryBuilder.where(queryBuilder.and(MeasureFormTemplateDao.Properties.TaskRefId.isNull(), MeasureFormTemplateDao.Properties.IsSelectable.eq(true)));
        }
        List<MeasureFormTemplate> list = queryBuilder.list();
        if (list != null && !list.isEmpty()) {
            if (list.size() > 1) {
                Log.e(LOGTAG, "getTemplate found more than one requirerd tamplate. Fallback to first template found.");
            }
            return list.get(0);
        }
        return null;	//the searched template could not be found
    }

    /**
     * <p>Get the number of selectable generic {@link MeasureFormTemplate}s, i.e. those that are not related to a task and those that FarmPilot allowes the user to select manually</p>
     *
     * @return the number of selectable generic {@link MeasureFormTemplate}s
     */
    public long getSelectableGenericTemplatesCount() {
        QueryBuilder<MeasureFormTemplate> queryBuilder = dao.queryBuilder();
        queryBuilder.where(queryBuilder.and(MeasureFormTemplateDao.Properties.TaskRefId.isNull(), MeasureFormTemplateDao.Properties.IsSelectable.eq(true)));
        return queryBuilder.count();
    }

    /**
     * <p>Get the {@link MeasureFormTemplate} identified by a own constraint that was written for the {@link Task} specified by {@code taskRefId}</p>
     *
     * @param taskRefId the {@link Task}s ID to search for the template
     * @return the template for the {@link Task} identified by {@code taskRefId}
     */
    public MeasureFormTemplate getRequiredTemplateForTask(String taskRefId) {
        if (taskRefId == null) {
            return null;
        }
        QueryBuilder<MeasureFormTemplate> queryBuilder = dao.queryBuilder();
        WhereCondition condition1 = MeasureFormTemplateDao.Properties.TaskRefId.eq(taskRefId);
        WhereCondition condition2 = MeasureFormTemplateDao.Properties.IsSelectable.eq(true);
        queryBuilder.where(queryBuilder.and(condition1, condition2));
        List<MeasureFormTemplate> list = queryBuilder.list();

        if (list != null && !list.isEmpty()) {
            if (list.size() > 1) {
                Log.e(LOGTAG, "getRequiredTemplateForTask found more than one requirerd tamplate. Fallback to first template found.");
            }
            return list.get(0);
        }
        return null;
    }

    public void deleteAll() {
        dao.deleteAll();
    }

    /**
     * <p>Deletes all MeasureFormTemplates with TaskRefId set to something other than null.</p>
     */
    public void deleteTemplatesWithTaskRefrence() {
        QueryBuilder<MeasureFormTemplate> queryBuilder = dao.queryBuilder();
        queryBuilder.where(MeasureFormTemplateDao.Properties.TaskRefId.isNotNull());
        queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * <p>This will set every MeasureFormTempalte with TaskRefId = null as not selectable</p>
     */
    public void makeAllGenericTemplatesUnselectable() {
        String sql = "update MEASURE_FORM_TEMPLATE set " + MeasureFormTemplateDao.Properties.IsSelectable.columnName + " = ? where " + MeasureFormTemplateDao.Properties.TaskRefId.columnName + " is null";
        Object[] bindArgs = new Object[] { false };
        dao.getDatabase().execSQL(sql, bindArgs);
    }

    public void insertOrReplace(MeasureFormTemplate measureFormTemplate) {
        //before we actually insert a new MeasureformTemplate we check if it already exists
        MeasureFormTemplate template;
        //if the template is task related then  check if a template exists for that taskid
        //if it is not task related then check if there is a template with the same Guid
        if (measureFormTemplate.getTaskRefId() == null) {
            template = getTemplate(measureFormTemplate.getGuid(), measureFormTemplate.getTaskRefId());
            if (template == null && measureFormTemplate.getGuid() != null) {
                List<MeasureFormTemplate> existing = dao.queryBuilder().where(MeasureFormTemplateDao.Properties.Guid.eq(measureFormTemplate.getGuid()), MeasureFormTemplateDao.Properties.TaskRefId.isNull()).limit(1).list();
                if (!existing.isEmpty()) {
                    template = existing.get(0);
                }
            }
        } else {
            template = getRequiredTemplateForTask(measureFormTemplate.getTaskRefId());
        }

        if (template == null) {
            dao.insertOrReplace(measureFormTemplate);
        } else {
            template.setIsSelectable(true);
            template.setMeasureXML(measureFormTemplate.getMeasureXML());
            template.setDescription(measureFormTemplate.getDescription());
            template.setName(measureFormTemplate.getName());
            dao.update(template);
        }
    }

    public long getLastId() {
        QueryBuilder<MeasureFormTemplate> queryBuilder = dao.queryBuilder();
        queryBuilder.orderDesc(MeasureFormTemplateDao.Properties._id);
        queryBuilder.limit(1);
        List<MeasureFormTemplate> list = queryBuilder.list();
        if (list != null && !list.isEmpty()) {
            return list.get(0).get_id();
        }
        return 0;
    }

    public void delete(MeasureFormTemplate measureFormTemplate) {
        dao.delete(measureFormTemplate);
    }
}
