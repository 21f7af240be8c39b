/*
 * Supplies the rows of a list of measure forms and keeps track of which forms the user has ticked.
 * The form list and a separate selection list are shared state: getView reads the selection to set
 * each checkbox, the checkbox listener writes it back through setSelected, and updateForms,
 * selectAll and unselectAll rewrite it. A selection matches a form by object identity or by
 * database id, so it outlasts a re-query that hands in new objects. Row views are built once, kept
 * in a tag holder and reused when the list recycles a row.
 */
package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate;
import de.garbenor.farmpilot.app.utils.AndroidUtils;
import de.garbenor.farmpilot.app.utils.DateTimeFormatUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the measure form overview: a checkbox for selecting the form, the template name, and
 * the creation date and time. The status shows as the colour of the bar at the start of the row:
 * grey for not submitted, orange for pending and green for submitted. Without a task for the whole
 * list, each form also shows the id of its own task, if it has one. The rows are built in code.
 */
public class MeasureFormOverviewAdapter extends BaseAdapter {

    private static final int COLOR_NOT_SUBMITTED = Color.rgb(0x9E, 0x9E, 0x9E);
    private static final int COLOR_PENDING = Color.rgb(0xFF, 0x98, 0x00);
    private static final int COLOR_SUBMITTED = Color.rgb(0x4C, 0xAF, 0x50);

    private final Context context;
    /**
     * When set, the details line leaves out each form's task id.
     */
    private final Task task;
    private List<MeasureForm> forms;
    /**
     * May hold objects from an earlier list; getSelectedForms filters it against the current list.
     */
    private final ArrayList<MeasureForm> selectedForms = new ArrayList<>();

    public MeasureFormOverviewAdapter(Context context, List<MeasureForm> forms, Task task) {
        this.context = context;
        this.task = task;
        // A null list becomes empty, so getCount returns 0.
        this.forms = forms != null ? forms : new ArrayList<MeasureForm>();
    }

    /**
     * Replaces the list; selected forms that are no longer in it are unselected. The caller
     * calls notifyDataSetChanged.
     */
    public void updateForms(List<MeasureForm> forms) {
        this.forms = forms != null ? forms : new ArrayList<MeasureForm>();
        // The survivors are gathered before the clear, because isSelected reads selectedForms;
        // clearing first would drop every selection. E.g. selected ids 3 and 7 with new ids 7 and
        // 9 keep only the new object with id 7.
        ArrayList<MeasureForm> stillSelected = new ArrayList<>();
        for (MeasureForm form : this.forms) {
            if (isSelected(form)) {
                stillSelected.add(form);
            }
        }
        selectedForms.clear();
        selectedForms.addAll(stillSelected);
    }

    public void selectAll() {
        selectedForms.clear();
        selectedForms.addAll(forms);
        notifyDataSetChanged();
    }

    public void unselectAll() {
        selectedForms.clear();
        notifyDataSetChanged();
    }

    /**
     * The selected forms in list order.
     */
    public ArrayList<MeasureForm> getSelectedForms() {
        // Walking forms rather than selectedForms gives list order and skips selected objects that
        // are no longer listed.
        ArrayList<MeasureForm> result = new ArrayList<>();
        for (MeasureForm form : forms) {
            if (isSelected(form)) {
                result.add(form);
            }
        }
        return result;
    }

    /**
     * Forms are matched by database id, because a re-queried list holds new objects.
     */
    private boolean isSelected(MeasureForm form) {
        for (MeasureForm selected : selectedForms) {
            // A form whose id is null matches only the very same object.
            if (selected == form || (selected.get_id() != null && selected.get_id().equals(form.get_id()))) {
                return true;
            }
        }
        return false;
    }

    private void setSelected(MeasureForm form, boolean selected) {
        if (selected) {
            // The check keeps the same form from being added twice.
            if (!isSelected(form)) {
                selectedForms.add(form);
            }
        } else {
            // Runs backwards so that removing an entry does not skip the next one; every entry
            // matching by identity or id is removed.
            for (int i = selectedForms.size() - 1; i >= 0; i--) {
                MeasureForm candidate = selectedForms.get(i);
                if (candidate == form || (candidate.get_id() != null && candidate.get_id().equals(form.get_id()))) {
                    selectedForms.remove(i);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return forms.size();
    }

    @Override
    public MeasureForm getItem(int position) {
        return forms.get(position);
    }

    @Override
    public long getItemId(int position) {
        Long id = forms.get(position).get_id();
        // A form without a database id falls back to its position.
        return id != null ? id : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViews row;
        if (convertView == null) {
            row = createRow();
            convertView = row.root;
            // The holder saves the child lookups when the row is reused.
            convertView.setTag(row);
        } else {
            row = (RowViews) convertView.getTag();
        }

        final MeasureForm form = getItem(position);

        // The recycled row still carries the listener of the form it showed before; without
        // clearing it, setChecked would change that older form's selection.
        row.checkBox.setOnCheckedChangeListener(null);
        row.checkBox.setChecked(isSelected(form));
        // The new listener captures this row's form, so a tick always goes to the form on display.
        row.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSelected(form, isChecked);
            }
        });

        row.title.setText(getTemplateName(form));

        String details = form.getCreationDate() != null ? DateTimeFormatUtil.convertDateTypeToDateAndTimeString(form.getCreationDate()) : "";
        // E.g. a date text and task id "T1" give "date - T1"; without a creation date only "T1" is
        // shown.
        if (task == null && form.getTaskIdRef() != null) {
            details = details.isEmpty() ? form.getTaskIdRef() : details + " - " + form.getTaskIdRef();
        }
        row.details.setText(details);

        row.statusBar.setBackgroundColor(getStatusColor(form));
        return convertView;
    }

    private String getTemplateName(MeasureForm form) {
        // Queries the productive database on every bind, by template guid and task id.
        MeasureFormTemplate template = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormTemplateDao()
                .getTemplate(form.getTemplateGuid(), form.getTaskIdRef());
        if (template != null && template.getName() != null) {
            return template.getName();
        }
        // Used when no template is found or it has no name.
        return context.getString(R.string.measure_form_missing_template_name_replacement);
    }

    private int getStatusColor(MeasureForm form) {
        MeasureForm.SubmittedStatusEnum status = form.getSubmittedStatusEnum();
        if (status == MeasureForm.SubmittedStatusEnum.SUBMITTED) {
            return COLOR_SUBMITTED;
        } else if (status == MeasureForm.SubmittedStatusEnum.PENDING) {
            return COLOR_PENDING;
        }
        // Any other status, including null, shows as not submitted.
        return COLOR_NOT_SUBMITTED;
    }

    private RowViews createRow() {
        int padding = (int) AndroidUtils.convertDpToPixel(8, context);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        // No start padding, so the status bar sits at the row's edge.
        root.setPadding(0, padding, padding, padding);
        // The rows stay clickable for the list's item click, so the checkbox must not take focus.
        root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        RowViews row = new RowViews();
        row.root = root;

        row.statusBar = new View(context);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams((int) AndroidUtils.convertDpToPixel(6, context),
                (int) AndroidUtils.convertDpToPixel(40, context));
        barParams.setMarginEnd(padding);
        root.addView(row.statusBar, barParams);

        row.checkBox = new CheckBox(context);
        // Together with the blocked descendant focus, this leaves item clicks to the list.
        row.checkBox.setFocusable(false);
        root.addView(row.checkBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, 0, 0, 0);
        row.title = new TextView(context);
        row.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.details = new TextView(context);
        row.details.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        texts.addView(row.title);
        texts.addView(row.details);
        // Zero width with weight 1 lets the texts take all width left after the bar and checkbox.
        root.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return row;
    }

    private static class RowViews {
        View root;
        View statusBar;
        CheckBox checkBox;
        TextView title;
        TextView details;
    }
}
