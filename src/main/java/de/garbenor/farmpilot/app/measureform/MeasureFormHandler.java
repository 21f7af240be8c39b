package de.garbenor.farmpilot.app.measureform;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedMeasureFormTemplateDao;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate;
import de.garbenor.farmpilot.app.tasks.TaskHandler;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Entry point for measure forms outside the editor: choosing a template (and remembering one as
 * the quick-create template of the task details), checking and submitting forms (normal and
 * geofence-requested ones), and deleting them.
 */
public class MeasureFormHandler {

    private static final String LOGTAG = MeasureFormHandler.class.getName();

    private static MeasureFormHandler instance;

    /**
     * The quick-create template (always a generic one, usable for every task) is kept by guid, so
     * it is looked up fresh each time and disappears when the template is removed from the
     * database. It lasts until the app ends.
     */
    private String quickCreateTemplateGuid;

    private BroadcastReceiver measureFormSentReceiver;

    public interface OnTemplateSelectedListener {
        void onMeasureFormTemplateSelected(MeasureFormTemplate template);

        /**
         * The task the form will belong to, or null for a form without a task. Its required
         * template is offered besides the generic ones.
         */
        String getTaskRefId();
    }

    public interface OnMeasureFormSubmittedListener {
        /**
         * formWasSubmitted is true once the form was handed to the service for sending, false
         * when it was refused (e.g. required fields are empty).
         */
        void onSubmit(MeasureForm measureForm, boolean formWasSubmitted);
    }

    private MeasureFormHandler() {
    }

    public static synchronized MeasureFormHandler getInstance() {
        if (instance == null) {
            instance = new MeasureFormHandler();
        }
        return instance;
    }

    //<editor-fold desc="broadcast receiver">

    /**
     * Listens for the server's confirmation of a sent form (the service has then set it to
     * SUBMITTED) and lets the task details refresh. Calling it twice registers once.
     */
    public void registerBroadcastReceiver() {
        if (measureFormSentReceiver != null) {
            return;
        }
        measureFormSentReceiver = new MeasureFormSentReceiver();
        ContextCompat.registerReceiver(MyApplicationContext.getInstance(), measureFormSentReceiver,
                new IntentFilter("farmpilot.measureform.sent."), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void unRegisterBroadcastReceiver() {
        if (measureFormSentReceiver == null) {
            return;
        }
        try {
            MyApplicationContext.getInstance().unregisterReceiver(measureFormSentReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(LOGTAG, "receiver was not registered", e);
        }
        measureFormSentReceiver = null;
    }

    class MeasureFormSentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            TaskHandler.getInstance().broadcastTaskDetailsUpdate();
        }
    }
    //</editor-fold>

    //<editor-fold desc="template choice">

    /**
     * The remembered quick-create template, or null when none was chosen or it no longer exists.
     */
    public MeasureFormTemplate getQuickCreateTemplate() {
        if (quickCreateTemplateGuid == null) {
            return null;
        }
        MeasureFormTemplate template = getTemplateDao().getTemplate(quickCreateTemplateGuid, (String) null);
        if (template == null) {
            quickCreateTemplateGuid = null;
        }
        return template;
    }

    /**
     * Hands the quick-create template to the listener, or lets the user choose one first (which
     * is then remembered).
     */
    public void getOrAskForQuickCreateTemplate(Activity activity, OnTemplateSelectedListener listener) {
        MeasureFormTemplate template = getQuickCreateTemplate();
        if (template != null) {
            listener.onMeasureFormTemplateSelected(template);
        } else {
            selectMeasureFormTemplate(activity, listener, true);
        }
    }

    /**
     * Lets the user choose a new quick-create template.
     */
    public void chooseQuickSelectTemplate(Activity activity, OnTemplateSelectedListener listener) {
        selectMeasureFormTemplate(activity, listener, true);
    }

    /**
     * Offers the task's required template (if the listener names a task) followed by the generic
     * selectable templates. A single template is taken without asking; with none, a notice is
     * shown and the listener is not called. With rememberAsQuickCreateTemplate a chosen generic
     * template becomes the quick-create template; a task's own template is only handed over.
     */
    public void selectMeasureFormTemplate(Activity activity, final OnTemplateSelectedListener listener, final boolean rememberAsQuickCreateTemplate) {
        final List<MeasureFormTemplate> templates = new ArrayList<>();
        String taskRefId = listener.getTaskRefId();
        MeasureFormTemplate requiredTemplate = getTemplateDao().getRequiredTemplateForTask(taskRefId);
        if (requiredTemplate != null) {
            templates.add(requiredTemplate);
        }
        templates.addAll(getTemplateDao().getAllSelectableGenericMeasureFormTemplates());

        if (templates.isEmpty()) {
            DialogUtil.showOkDialog(activity, R.string.measure_form_missing_template_title,
                    R.string.measure_form_missing_template_message, R.string.alertOk, null);
            return;
        }
        if (templates.size() == 1) {
            onTemplateChosen(templates.get(0), listener, rememberAsQuickCreateTemplate);
            return;
        }

        String[] names = new String[templates.size()];
        for (int i = 0; i < templates.size(); i++) {
            String name = templates.get(i).getName();
            names[i] = name != null ? name : activity.getString(R.string.measure_form_missing_template_name_replacement);
        }
        DialogUtil.showListDialog(activity, R.string.measure_form_title, names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onTemplateChosen(templates.get(which), listener, rememberAsQuickCreateTemplate);
            }
        });
    }

    private void onTemplateChosen(MeasureFormTemplate template, OnTemplateSelectedListener listener, boolean rememberAsQuickCreateTemplate) {
        if (rememberAsQuickCreateTemplate && template.getTaskRefId() == null) {
            quickCreateTemplateGuid = template.getGuid();
        }
        listener.onMeasureFormTemplateSelected(template);
    }
    //</editor-fold>

    //<editor-fold desc="submit, delete, check">

    /**
     * Shown when a task is paused or finished while the settings require a submitted measure form
     * and the task has none.
     */
    public void showErrorMessageMeasureFormRequired() {
        Activity activity = MainActivity.getInstance();
        if (activity == null) {
            return;
        }
        DialogUtil.showOkDialog(activity, R.string.alertNotice, R.string.measure_form_required_message, R.string.alertOk, null);
    }

    /**
     * A form whose required fields are all filled. Required (attribute F "1" or "true") means: a
     * checkbox is checked, every other field has a non-empty value; headers are never checked.
     * A null form or unreadable XML is not valid.
     */
    public boolean isMeasureFormValid(MeasureForm measureForm) {
        if (measureForm == null || measureForm.getMeasureXML() == null) {
            return false;
        }
        try {
            SAXBuilder builder = new SAXBuilder();
            // never load external entities or DTDs referenced by the form XML
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document document = builder.build(new StringReader(measureForm.getMeasureXML()));
            for (Element mdt : document.getRootElement().getChildren(MeasureFormBuilder.TAG_MDT)) {
                String type = mdt.getAttributeValue(AMeasureFormEntry.ATTRIBUTE_FORM_TYPE);
                String required = mdt.getAttributeValue("F");
                if (MeasureFormBuilder.FORM_TYPE_HEADER.equals(type) || !("1".equals(required) || "true".equals(required))) {
                    continue;
                }
                String value = mdt.getAttributeValue(AMeasureFormEntry.ATTRIBUTE_VALUE);
                if (MeasureFormBuilder.FORM_TYPE_CHECKBOX.equals(type)) {
                    if (!("1".equals(value) || "true".equals(value))) {
                        return false;
                    }
                } else if (value == null || value.isEmpty()) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(LOGTAG, "measure form XML could not be read", e);
            return false;
        }
    }

    /**
     * Checks the required fields, marks the form PENDING, stores it and hands it to the service,
     * which sends it (now or, when offline, later) and marks it SUBMITTED on the server's answer.
     * The template gives the form its template guid if it has none. An invalid form is refused
     * with a notice.
     */
    public void submitMeasureForm(MeasureForm measureForm, MeasureFormTemplate template, OnMeasureFormSubmittedListener listener) {
        if (!isMeasureFormValid(measureForm)) {
            showRequiredFieldsMissing();
            listener.onSubmit(measureForm, false);
            return;
        }
        if (measureForm.getTemplateGuid() == null && template != null) {
            measureForm.setTemplateGuid(template.getGuid());
        }
        measureForm.setSubmittedStatus(MeasureForm.SubmittedStatusEnum.PENDING.value);
        // insertOrReplace gives a new form its id, which names the result intent of the request.
        DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().insertOrReplace(measureForm);
        AppToServiceBroadcaster.sendMeasureForm(measureForm);
        listener.onSubmit(measureForm, true);
    }

    /**
     * For the form the server asked for after a geofence violation: logID and measureFormType
     * (the activity id) are the log id and activity id the server sent with it. The server gives
     * no confirmation the app evaluates, so the form counts as SUBMITTED once handed to the
     * service.
     */
    public void submitMeasureFormGeoFence(MeasureForm measureForm, OnMeasureFormSubmittedListener listener, String logID, String measureFormType) {
        if (!isMeasureFormValid(measureForm)) {
            showRequiredFieldsMissing();
            listener.onSubmit(measureForm, false);
            return;
        }
        AppToServiceBroadcaster.sendMeasureForm(measureForm, logID, measureFormType);
        measureForm.setSubmittedStatus(MeasureForm.SubmittedStatusEnum.SUBMITTED.value);
        if (measureForm.get_id() != null) {
            DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().update(measureForm);
        }
        listener.onSubmit(measureForm, true);
    }

    /**
     * Removes the form from the database; a form that was never stored is ignored.
     */
    public void deleteMeasureForm(MeasureForm measureForm) {
        if (measureForm == null || measureForm.get_id() == null) {
            return;
        }
        DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().delete(measureForm);
    }

    private void showRequiredFieldsMissing() {
        Activity activity = MainActivity.getInstance();
        if (activity == null) {
            return;
        }
        DialogUtil.showOkDialog(activity, R.string.alertNotice, R.string.measure_form_editor_error_required_field, R.string.alertOk, null);
    }
    //</editor-fold>

    private ExtendedMeasureFormTemplateDao getTemplateDao() {
        return DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormTemplateDao();
    }
}
