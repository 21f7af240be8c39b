/*
 * Runs a time-accounting dialog where a user enters an employee ID, picks one of that employee's
 * job templates in a spinner, and starts or stops job records that are stored through greenDAO
 * with state "RUNNING" or "FINISHED" and reported to a background service. jobRecordList holds the
 * running records and feeds the record list adapter, while jobListForSpinner backs the template
 * spinner, and mSelectedEmployee decides which running record the buttons and input fields refer
 * to. Job data is refreshed by broadcasting a request to the service and waiting for a
 * "job.xml.parsing.finished.intent" broadcast, which an inner receiver registered on MainActivity
 * handles. onCreateView must finish its init calls before any button, spinner or receiver callback
 * can run, because they all use the views it looks up.
 */
package de.garbenor.farmpilot.app.timeaccounting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryJobXml;
import de.garbenor.farmpilot.app.greendao.generatedJob.Employee;
import de.garbenor.farmpilot.app.greendao.generatedJob.JobRecord;
import de.garbenor.farmpilot.app.greendao.generatedJob.JobTemplate;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.utils.FarmpilotFileLogger;
import de.garbenor.farmpilot.app.utils.ViewUtil;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.fieldmap.SizeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeAccountingFragment extends DialogFragment {
    public static final String TAG = "TimeAccountingFragment";
    public static final String STATUS_OK = "0";
    /**
     * Sentinel that getPositionInSpinner returns when no template name matches;
     * updateSpinnerPosition then falls back to the last used job.
     */
    public static final int NOT_SET = -1;

    @BindView(R.id.timeaccounting_header_text)
    TextView headerText;
    @BindView(R.id.timeaccounting_header_buttons)
    LinearLayout headerButtons;

    private JobTemplateSpinner jobsSpinner;
    private JobTemplateAdapter jobTemplateSpinnerAdapter;
    private JobRecordAdapter jobRecordAdapter;
    /**
     * Running records only, with the newest at index 0 because addJobRecord inserts at the front;
     * stopJobRecord removes entries, and fillUiWithDataFromDb replaces the whole list.
     */
    private List<JobRecord> jobRecordList = new ArrayList<>();
    /**
     * Backing list handed to jobTemplateSpinnerAdapter; it is changed in place with clear/addAll
     * and followed by notifyDataSetChanged so that the spinner sees the change.
     */
    private List<JobTemplate> jobListForSpinner = new ArrayList<>();
    private Button newButton;
    private ImageButton startButton;
    private ImageButton stopButton;
    private Button clearButton;
    private TextView employeeNameTextfield;
    private Employee mSelectedEmployee;
    private EditText commentInput;
    private View commentLayout;
    private View distanceLayout;
    /**
     * Name of the job to preselect when the chosen employee has no running record; set on start,
     * on stop and when a record is picked, and compared case-insensitively.
     */
    private String lastUsedJobName = "";
    private ScrollView mainScrollView;
    /**
     * Non-null only while a refresh request is outstanding, so null means that no receiver is
     * registered with MainActivity.
     */
    private JobXmlParsingFinishedReciver jobXmlParsingFinishedReciver;
    private EditText distanceInput;
    private String employeeIdWithPendingServiceRequest;

    @Override
    public void onStart() {
        super.onStart();
        Date lastUpdateTime = AppStatus.getInstance().getTimeAccountingLastUpdateTime();
        // refresh job data if it was never loaded or is older than one day
        if(lastUpdateTime == null || lastUpdateTime.getTime() + 86400000L <System.currentTimeMillis()) {
            // The refresh registers a receiver that onPause unregisters, so a pause before the
            // service answers drops the result toast; the new timestamp then only shows through
            // refreshUpdateButton in onResume.
            startDbUpdate();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog returns null when the fragment is embedded in a layout instead of shown as a
        // dialog, and the title bar only exists in the dialog case.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        View root = inflater.inflate(R.layout.time_accounting_fragment, container, false);
        // Fills every @BindView field, including the update button views declared further down,
        // which initUpdateButton and changeToPhoneLayout use right after.
        ButterKnife.bind(this, root);

        // The order matters: the job selection UI creates the spinner adapter and input fields,
        // and initJobRecordList creates jobRecordAdapter, before fillUiWithDataFromDb may select a
        // record and load its employee into them.
        initUpdateButton();
        initJobSelectionUi(root);
        initJobRecordList(root);
        fillUiWithDataFromDb();

        // Applied last, after all views that it repositions have been found and initialised.
        if (AppStatus.getInstance().isPhone()) {
            changeToPhoneLayout(root);
        }

        return root;
    }

    /**
     * Casts to RelativeLayout.LayoutParams, so the view's parent must be a RelativeLayout or this
     * throws ClassCastException.
     */
    private void removeCenterVerticle(View view) {
        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
        relativeParams.removeRule(RelativeLayout.CENTER_VERTICAL);
        view.setLayoutParams(relativeParams);
    }

    /**
     * Turns the side-by-side tablet layout into a stacked one: the header text and buttons get
     * their own rows, the update button's title is hidden, and the employee name, spinner, comment
     * and distance inputs move below their header views.
     */
    private void changeToPhoneLayout(View root) {


        changeHeaderTextToPhoneLayout();
        changeHeaderButtonsToPhoneLayout();
        updateButtonTitle.setVisibility(View.GONE);
        removeCenterVerticle(root.findViewById(R.id.activity_type_header));
        ViewUtil.Companion.moveViewBelowView(employeeNameTextfield, R.id.emp_header);
        ViewUtil.Companion.moveViewBelowView(jobsSpinner, R.id.activity_type_header);
        ViewUtil.Companion.moveViewBelowView(commentInput, R.id.activity_comments_header);
        ViewUtil.Companion.moveViewBelowView(distanceInput, R.id.activity_distance_header);
    }

    /**
     * Puts the button row below the header text at full width; giving both buttons weight 1
     * against a weightSum of 2 splits the row into two equal halves.
     */
    private void changeHeaderButtonsToPhoneLayout() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)headerButtons.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW, R.id.timeaccounting_header_text);
        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        headerButtons.setLayoutParams(layoutParams);
        headerButtons.setWeightSum(2);

        ViewGroup.LayoutParams viewGroupParams = newButton.getLayoutParams();
        LinearLayout.LayoutParams linearLayoutParams=(LinearLayout.LayoutParams)viewGroupParams;
        linearLayoutParams.weight = 1;
        linearLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        newButton.setLayoutParams(linearLayoutParams);

        viewGroupParams = updateButton.getLayoutParams();
        linearLayoutParams=(LinearLayout.LayoutParams)viewGroupParams;
        linearLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        linearLayoutParams.weight = 1;
        updateButton.setLayoutParams(linearLayoutParams);
    }

    private void changeHeaderTextToPhoneLayout() {
        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) headerText.getLayoutParams();
        relativeParams.removeRule(RelativeLayout.CENTER_VERTICAL);
        relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        headerText.setLayoutParams(relativeParams);
        headerText.setGravity(Gravity.CENTER_HORIZONTAL);
        headerText.setPadding(headerText.getPaddingLeft(), SizeUtil.dpToPx(10), headerText.getPaddingRight(), 0);
        headerText.setTypeface(headerText.getTypeface(), Typeface.BOLD);
        // COMPLEX_UNIT_PX is used because getDimension already returns pixels; the default scaled
        // unit would scale the value a second time.
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_large));
    }

    // ****************************
    //     XML parsing
    // ****************************
    @BindView(R.id.updateButton)
    View updateButton;
    @BindView(R.id.updateButtonTitle)
    TextView updateButtonTitle;
    @BindView(R.id.updateSpinner)
    ImageView updateSpinner;
    @BindView(R.id.updateDate)
    TextView updateDate;
    @BindView(R.id.updateTime)
    TextView updateTime;

    /**
     * A manual trigger for the same refresh that onStart runs when the stored data is more than a
     * day old.
     */
    private void initUpdateButton() {
        this.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDbUpdate();
            }
        });
    }

    /**
     * Repeated clicks send another request and restart the animation, but keep the one existing
     * receiver, because registration only happens while the field is null.
     */
    private void startDbUpdate() {
        AppToServiceBroadcaster.getActivityXmlForallUsers();
        startUpdateButtonSpinning();
        initJobParsingFinishedReciver();
    }

    private void initJobParsingFinishedReciver() {
        if (this.jobXmlParsingFinishedReciver == null) {
            this.jobXmlParsingFinishedReciver = new JobXmlParsingFinishedReciver();
            IntentFilter filter = new IntentFilter("job.xml.parsing.finished.intent");
            // Registered on MainActivity rather than the fragment's context, so unregistering must
            // use the same MainActivity instance; the action string must match the one the service
            // sends.
            MainActivity.getInstance().registerReceiver(jobXmlParsingFinishedReciver, filter);
        }
    }

    /**
     * Safe to call repeatedly: the null check avoids the IllegalArgumentException that Android
     * throws when a receiver that is not registered is unregistered. Called from onReceive and
     * onPause.
     */
    private void unregisterJobParsingFinishedReciver() {
		if (this.jobXmlParsingFinishedReciver != null) {
			MainActivity.getInstance().unregisterReceiver(jobXmlParsingFinishedReciver);
			this.jobXmlParsingFinishedReciver = null;
		}
    }

    private void startUpdateButtonSpinning() {
        Animation rotate = AnimationUtils.loadAnimation(MainActivity.getInstance(), R.anim.rotate_refresh);
        // With INFINITE repeats the icon keeps rotating until stopUpdateButtonSpinning clears it
        // in onReceive or onPause.
        rotate.setRepeatCount(Animation.INFINITE);
        this.updateSpinner.startAnimation(rotate);
    }

    private void stopUpdateButtonSpinning() {
        this.updateSpinner.clearAnimation();
    }

    /**
     * Shows the last refresh time on two lines, date as dd.MM.yyyy and time as 24-hour HH:mm:ss;
     * with no stored time both lines show the placeholder strings instead.
     */
    private void refreshUpdateButton() {
        AppStatus appStatus = AppStatus.getInstance();
        Date lastUpdateTime = appStatus.getTimeAccountingLastUpdateTime();
        if (lastUpdateTime == null) {
            updateDate.setText(R.string.no_data_line_1);
            updateTime.setText(R.string.no_data_line_2);
        } else {
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.GERMAN);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
            updateTime.setText(timeFormat.format(lastUpdateTime));
            updateDate.setText(dateFormat.format(lastUpdateTime));
        }
    }

    /**
     * Handles the one answer to a refresh request: it stops the spinner, redraws the timestamp,
     * shows a long toast on failure or a short one on success, then unregisters itself. A missing
     * "booleanPayload" extra counts as failure because the default is false.
     */
    private class JobXmlParsingFinishedReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            stopUpdateButtonSpinning();
            refreshUpdateButton();
            boolean isSuccess = intent.getBooleanExtra("booleanPayload", false);
            if(!isSuccess) {
				Toast.makeText(MainActivity.getInstance(), R.string.failed_to_update_job_data, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(MainActivity.getInstance(), R.string.job_data_update_success, Toast.LENGTH_SHORT).show();
			}
			unregisterJobParsingFinishedReciver();
        }
    }

    // ********************
    // JOB Selection UI
    // ********************

    private void initJobSelectionUi(View root) {
        initNewButton(root);
        initStartButton(root);
        initStopButton(root);
        initClearButton(root);
        initDistanceInput(root);
        initCommentInput(root);
        employeeNameTextfield = (TextView) root.findViewById(R.id.emp_name);
        mainScrollView = root.findViewById(R.id.ta_scrollview);

        initJobTemplateSpinner(root);
        clearJobSelectionUi();
    }

    /**
     * Returns "" when no employee is chosen; getRecord("") then only matches records stored with
     * an empty employee ID.
     */
    private String getCurrentEmployeeId() {
        if (mSelectedEmployee == null) {
            return "";
        }
        return mSelectedEmployee.getEmployeeId();
    }

    /**
     * A null or blank ID clears the selection and the UI; any other ID goes to
     * loadEmployeeDataFromDb, which calls back here with "" first, so the recursion goes only one
     * level deep.
     */
    private void setNewEmployeeId(String newId) {
        if (newId == null || newId.equalsIgnoreCase("")) {
            mSelectedEmployee = null;
            updateJobSelectionUi();
        } else {
            loadEmployeeDataFromDb(newId);
        }
    }

    private void updateJobSelectionUi() {
        if (mSelectedEmployee == null) {
            clearJobSelectionUi();
            return;
        }

        // greenDAO caches to-many relations on the entity, and the reset forces getJobTemplates to
        // reload them from the database, so templates from a recent refresh appear.
        mSelectedEmployee.resetJobTemplates();
        List<JobTemplate> mCaccheTemplates = mSelectedEmployee.getJobTemplates();

        String employee = mSelectedEmployee.getEmployeeId() + " - " + mSelectedEmployee.getName();
        employeeNameTextfield.setText(employee);

        jobListForSpinner.clear();
        jobListForSpinner.addAll(mCaccheTemplates);
        jobTemplateSpinnerAdapter.notifyDataSetChanged();
        // The selection is chosen in this order: the job of the employee's running record, then
        // lastUsedJobName, then index 0.
        updateSpinnerPosition();
        jobsSpinner.setEnabled(true);
        mainScrollView.smoothScrollTo(0, 0);
    }

    /**
     * Matches lastUsedJobName case-insensitively, so "harvest" selects a template named "Harvest"
     * at index 2. With no match it selects index 0 when the adapter has items; with an empty
     * lastUsedJobName it returns early and leaves the spinner as it is.
     */
    private void selectLastStartedJobTemplate() {
        if (jobListForSpinner == null) {
            return;
        }

        if ((lastUsedJobName == null) || (lastUsedJobName.equalsIgnoreCase(""))) {
            return;
        }

        for (int i = 0; i < jobListForSpinner.size(); i++) {
            String jobName = jobListForSpinner.get(i).getName();
            if (jobName.equalsIgnoreCase(lastUsedJobName)) {
                jobsSpinner.setSelection(i, true);
                jobsSpinner.setEnabled(true);
                return;
            }
        }

        if (jobsSpinner.getAdapter().getCount() > 0) {
            jobsSpinner.setSelection(0, true);
            jobsSpinner.setEnabled(true);
        }
    }

    private void updateSpinnerPosition() {
        JobRecord record = getRecord(getCurrentEmployeeId());
        if (record != null) {
            int position = getPositionInSpinner(record.getJobTypeName());
            if (position != NOT_SET) {
                jobsSpinner.setSelection(position, true);
                return;
            }
        }

        selectLastStartedJobTemplate();
    }

    /**
     * Linear scan that returns the first case-insensitive name match, or NOT_SET.
     */
    private int getPositionInSpinner(String jobName) {
        for (int i = 0; i < jobListForSpinner.size(); i++) {
            if (jobListForSpinner.get(i).getName().equalsIgnoreCase(jobName)) {
                return i;
            }
        }

        return NOT_SET;
    }

    /**
     * Because jobRecordList only holds running records, this gives the employee's running record;
     * it returns the first case-insensitive ID match, or null.
     */
    private JobRecord getRecord(String forId) {
        for (JobRecord record : jobRecordList) {
            if (record.getEmployeeID().equalsIgnoreCase(forId)) {
                return record;
            }
        }

        return null;
    }

    /**
     * Resets the job controls to their idle state: both timer buttons and the spinner are
     * disabled, the template list is emptied, the name is blanked and the comment and distance
     * sections are hidden.
     */
    private void clearJobSelectionUi() {
        startButton.setEnabled(false);
        stopButton.setEnabled(false);
        jobsSpinner.setEnabled(false);
        jobListForSpinner.clear();
        jobTemplateSpinnerAdapter.notifyDataSetChanged();
        employeeNameTextfield.setText("");
        setCommentLayoutVisible(false);
        setDistanceLayoutVisible(false);
    }

    private void fillUiWithDataFromDb() {
        // The in-memory list is replaced by every record still in state "RUNNING". That string
        // must match the one generateJobRecord sets. Copied, because greenDAO answers an empty
        // result with an unmodifiable list and addJobRecord inserts into this one.
        jobRecordList = new ArrayList<>(DaoFactoryJobXml.getInstance().getExtendedJobRecordDao().getJobRecordByState("RUNNING"));
        jobRecordAdapter.setData(jobRecordList);
        // When records are running, the first one in database order is selected, which loads its
        // employee and fills the inputs from it.
        if (jobRecordList.size() != 0) {
            selectJobRecord(0);
        } else if (jobListForSpinner.size() > 0) {
            jobsSpinner.setSelection(0);
        }
    }

    private void initJobTemplateSpinner(View view) {
        jobsSpinner = (JobTemplateSpinner) view.findViewById(R.id.timeaccounting_job_type_spinner);
        jobTemplateSpinnerAdapter = new JobTemplateAdapter(getActivity(), jobListForSpinner);
        jobTemplateSpinnerAdapter.setDropDownViewResource(R.layout.timeaccounting_spinner_dropdown_item);

        jobsSpinner.setAdapter(jobTemplateSpinnerAdapter);
        jobTemplateSpinnerAdapter.notifyDataSetChanged();
        jobsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves the comment and distance of the record that is shown before
                // switchToJobTemplate overwrites the input fields for the new template.
                JobTemplate jobTemplate = (JobTemplate) jobTemplateSpinnerAdapter.getItem(position);

                if (commentLayout.getVisibility() == View.VISIBLE) {
                    saveComments();
                }
                switchToJobTemplate(jobTemplate);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.w("", "!!!");
            }
        });

        // The standard Spinner does not report picking the already selected item again; this
        // listener handles that case so the buttons and fields are refreshed anyway, without
        // saving first.
        jobsSpinner.setOnReselectionListener(new JobTemplateSpinner.OnReselectionListener() {
            @Override
            public void onItemReSelected(AdapterView<?> parent, View view, int position, long id) {
                JobTemplate jobTemplate = (JobTemplate) jobTemplateSpinnerAdapter.getItem(position);
                switchToJobTemplate(jobTemplate);
            }
        });

        if (jobListForSpinner.size() > 0) {
            jobsSpinner.setSelection(0, false);
        }
    }

    /**
     * The template counts as active only when the current employee's running record has the same
     * name, ignoring case. Start is enabled exactly when it is inactive. An inactive template
     * resets the inputs to "" and "0"; an active one loads the record's comment and distance,
     * showing "0" when the distance is null.
     */
    public void switchToJobTemplate(JobTemplate jobTemplate) {
        boolean isActive = false;
        JobRecord record = getRecord(getCurrentEmployeeId());

        if ((record != null) && (record.getJobTypeName().equalsIgnoreCase(jobTemplate.getName()))) {
            isActive = true;
        }

        startButton.setEnabled(!isActive);
        stopButton.setEnabled(isActive);
        setCommentLayoutVisible(isActive);
        setDistanceLayoutVisible(isActive);

        if (!isActive) {
            commentInput.setText("");
            distanceInput.setText("0");
        } else {
            commentInput.setText(record.getComment());
            Integer distanceInMeters = record.getDistanceInMeters();
            if (distanceInMeters != null) {
                distanceInput.setText(distanceInMeters.toString());
            } else {
                distanceInput.setText("0");
            }
        }
    }

    private void initCommentInput(View root) {
        commentInput = (EditText) root.findViewById(R.id.timeaccounting_comment);
        commentInput.setText("");
        // Losing focus writes the text into the current employee's running record, if there is
        // one.
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    saveComments();
                }
            }
        });
        commentLayout = root.findViewById(R.id.activity_comments_layout);
        setCommentLayoutVisible(false);
    }

    private void initDistanceInput(View root) {
        distanceInput = (EditText) root.findViewById(R.id.timeaccounting_distance);
        distanceInput.setText("");
        // Entering the field blanks a lone "0" so the user can type without deleting it; leaving
        // an empty field restores "0". Example: focus on "0" gives "", leaving without typing
        // gives "0" again and saves distance 0.
        distanceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if ("".equals(distanceInput.getText().toString())) {
                        distanceInput.setText("0");
                    }
                    saveComments();
                } else {
                    if ("0".equals(distanceInput.getText().toString())) {
                        distanceInput.setText("");
                    }
                }
            }
        });
        distanceLayout = root.findViewById(R.id.activity_distance_layout);
    }

    private void setCommentLayoutVisible(boolean isActive) {
        if (isActive) {
            commentLayout.setVisibility(View.VISIBLE);
        } else {
            commentLayout.setVisibility(View.GONE);
        }
    }

    private void setDistanceLayoutVisible(boolean isActive) {
        if (isActive) {
            distanceLayout.setVisibility(View.VISIBLE);
        } else {
            distanceLayout.setVisibility(View.GONE);
        }
    }

    private void initNewButton(View root) {
        newButton = (Button) root.findViewById(R.id.btn_ta_new);
        // Saves the inputs into the current employee's record before the employee changes, because
        // afterwards getRecord would look up the new employee.
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveComments();
                showEmployeeIDDialog();
            }
        });
    }

    private void showEmployeeIDDialog() {
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(getActivity());
        builder.setTitle(getString(R.string.ta_new_title));
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input_field, null, false);
        final EditText input = (EditText) dialogView.findViewById(R.id.editTextView);

        builder.setView(dialogView);
        builder.setDismissButtonDisplayed(true);
        // The text is passed on unchanged; an empty entry clears the selection, and an unknown ID
        // leads to an error alert.
        builder.addButton(R.string.alertOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newId = input.getText().toString();
                setNewEmployeeId(newId);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void initStopButton(View root) {
        stopButton = (ImageButton) root.findViewById(R.id.btn_timer_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving first puts the latest comment and distance into the record before
                // stopJobRecord stores it as FINISHED.
                saveComments();
                stopRunningJobRecordOfSelectedEmployee();
            }
        });
        stopButton.setEnabled(false);
    }

    private void initClearButton(View root) {
        clearButton = (Button) root.findViewById(R.id.btn_remove_user);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearJobSelectionUi();
            }
        });
    }

    private void initStartButton(View root) {
        startButton = (ImageButton) root.findViewById(R.id.btn_timer_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartClicked();
            }
        });
        startButton.setEnabled(false);
    }

    /**
     * getAnyRunningJobRecord finds a running record of this job for any employee. A single-mode
     * template that is already running asks whether that run should be stopped; otherwise the job
     * starts only if this employee is not already running it. saveComments after the start writes
     * the current inputs into the new record.
     */
    private void onStartClicked() {
        JobTemplate selectedJob = getSelectedJobTemplate();
        JobRecord autoStopRecord = getAnyRunningJobRecord(selectedJob);

        if (autoStopRecord != null && selectedJob.getIsSingleMode()) {
            showAutoStopJobDialog(selectedJob,autoStopRecord);
        } else {
            boolean isRunning = isJobRecordRunningForEmployee(selectedJob, getCurrentEmployeeId());
            if (!isRunning) {
                startJobRecordOfSelectedEmployee();
                saveComments();
            }
        }
    }

    /**
     * The title is formatted with the other employee's name; the message gets the job name, the
     * selected employee's name and the other employee's name, in that order. Confirming stops the
     * other record and then starts the selected employee's job.
     */
    private void showAutoStopJobDialog(JobTemplate jobTemplate,final JobRecord autoStopRecord) {

        Resources r = getResources();
        String title = String.format(r.getString(R.string.ta_alert_autostop_title), autoStopRecord.getEmployeeName());
        String message = String.format(r.getString(R.string.ta_alert_autostop_message),
                                        jobTemplate.getName(), mSelectedEmployee.getName(), autoStopRecord.getEmployeeName());

        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.addButton(R.string.fp_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.addButton(R.string.ta_alert_autostop_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopJobRecord(autoStopRecord);
                startJobRecordOfSelectedEmployee();
                saveComments();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    /**
     * Compares names case-sensitively, unlike getRecord and getPositionInSpinner, and returns the
     * first running record with this job name regardless of employee.
     */
    private JobRecord getAnyRunningJobRecord(JobTemplate jobTemplate) {
        for(JobRecord jobRecord : jobRecordList) {
            if (jobRecord.getJobTypeName().equals(jobTemplate.getName())) {
                return jobRecord;
            }
        }
        return null;
    }


    /**
     * True only when a running record matches both the job name and the employee ID exactly, with
     * case.
     */
    private boolean isJobRecordRunningForEmployee(JobTemplate jobTemplate, String employeeId) {
        for(JobRecord jobRecord : jobRecordList) {
            if (jobRecord.getJobTypeName().equals(jobTemplate.getName())) {
                if (jobRecord.getEmployeeID().equals(employeeId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getCurrentEmployeeName() {
        if (mSelectedEmployee == null) {
            return "";
        }
        return mSelectedEmployee.getName();
    }

    /**
     * First stops the employee's own running record, which also resets the comment to "" and the
     * distance to "0", so generateJobRecord reads those reset values. The new record is then
     * stored, put at the front of the list, sent to the service, and the list of working names is
     * broadcast.
     */
    public void startJobRecordOfSelectedEmployee() {
        FarmpilotFileLogger.logTimeAccountingApp("start triggered ");
        stopRunningJobRecordOfSelectedEmployee();
        startButton.setEnabled(false);
        stopButton.setEnabled(true);

        setCommentLayoutVisible(true);
        setDistanceLayoutVisible(true);

        JobTemplate jobTemplate = getSelectedJobTemplate();
        lastUsedJobName = jobTemplate.getName();

        JobRecord jobRecord = generateJobRecord(jobTemplate);
        addJobRecord(jobRecord);
        AppToServiceBroadcaster.timeStart(jobRecord);
        updateWorkingEmployees();
    }

    /**
     * Broadcasts the employee names of all running records in list order, newest first; with no
     * running records the array is empty.
     */
    private void updateWorkingEmployees() {
        String[] workingEmployeesNames = new String[jobRecordList.size()];

        int i = 0;
        for (JobRecord jobRecord : jobRecordList) {
            workingEmployeesNames[i] = jobRecord.getEmployeeName();
            i++;
        }
        AppLocalBroadcaster.broadcastNewJobRecordStarted(workingEmployeesNames);
    }

    /**
     * Needs a selected item: with no selection getSelectedItemPosition returns -1 and get throws
     * IndexOutOfBoundsException.
     */
    private JobTemplate getSelectedJobTemplate() {
        int selPos = jobsSpinner.getSelectedItemPosition();
        JobTemplate jobTemplate = jobListForSpinner.get(selPos);
        return jobTemplate;
    }

    /**
     * Stamps the start time with the current time and sets state "RUNNING", which must match the
     * state fillUiWithDataFromDb queries; the end time stays unset until stopJobRecord.
     */
    public JobRecord generateJobRecord(JobTemplate jobTemplate) {
        JobRecord newRecord = new JobRecord();
        newRecord.setJobTypeName(jobTemplate.getName());
        newRecord.setJobTypeColor(jobTemplate.getColor());
        newRecord.setEmployeeName(getCurrentEmployeeName());
        newRecord.setEmployeeID(getCurrentEmployeeId());
        newRecord.setStartTime(new Date());
        newRecord.setState("RUNNING");
        newRecord.setComment(commentInput.getText().toString());
        newRecord.setDistanceInMeters(getDistanceFromInputField());

        return newRecord;
    }

    public void addJobRecord(JobRecord jobRecord) {

        // Persisted before it is added to the list, so the running record also survives a restart
        // of the fragment.
        DaoFactoryJobXml.getInstance().getExtendedJobRecordDao().insertOrReplace(jobRecord);
        jobRecordList.add(0, jobRecord);
        jobRecordAdapter.update();
    }

    /**
     * A click saves the shown inputs to the current employee's record and clears them before
     * selectJobRecord switches to the clicked record's employee and loads its values.
     */
    private void initJobRecordList(View root) {
        LinearLayout jobRecordLayout = (LinearLayout) root.findViewById(R.id.timeaccounting_list_layout);
        jobRecordAdapter = new JobRecordAdapter(MainActivity.getInstance(), jobRecordLayout, R.layout.timeaccounting_list_item, R.layout.timeaccounting_list_separator);
        jobRecordAdapter.setOnItemClickedListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                saveAndClearComment();
                selectJobRecord(position);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.getInstance().updateWorkStatusDisplay();
        // Unregistering here stops a late refresh result from reaching a fragment that is no
        // longer in the foreground.
        unregisterJobParsingFinishedReciver();
        stopUpdateButtonSpinning();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUpdateButton();
        MainActivity.getInstance().hideWokingTimeNotStartetScreen();
        // Must run before the flag below is set to true, so the drawer is locked only on a resume
        // when no working time had been started yet.
        disableSideMenuIfNoWorkingTimeWasStarted();
        MyApplicationContext.getSharedPreferencesHandler().setIsWorkingTimeStarted(true);
    }

    private void disableSideMenuIfNoWorkingTimeWasStarted() {
        if (!MyApplicationContext.getInstance().getSharedPreferencesHandler().isWorkingTimeStarted()) {
            MainActivity.getInstance().lockDrawer(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stores any unsaved comment or distance of the current employee's running record when the
        // fragment leaves its activity.
        saveComments();
    }

    private String getStringForRessourceId(int resourceId) {
        return MainActivity.getInstance().getResources().getString(resourceId);
    }

    /**
     * Does nothing, apart from logging, when the employee has no running record; otherwise it
     * stops it and returns the controls to the not-running state.
     */
    private void stopRunningJobRecordOfSelectedEmployee() {
        FarmpilotFileLogger.logTimeAccountingApp("stopRunningJobRecordOfSelectedEmployee ");

        JobRecord record = getRecord(getCurrentEmployeeId());
        if (record == null) {
            FarmpilotFileLogger.logTimeAccountingApp("nothing to stop ");
            return;
        }
        stopJobRecord(record);
        commentInput.setText("");
        distanceInput.setText("0");
        startButton.setEnabled(true);
        stopButton.setEnabled(false);
        setCommentLayoutVisible(false);
        setDistanceLayoutVisible(false);
        updateWorkingEmployees();
    }

    /**
     * Ignores null. The service is sent the record while it is still RUNNING with no end time;
     * afterwards it leaves the running list, gets state FINISHED and the current end time, and is
     * written back. lastUsedJobName is set so that the next preselection picks this job. The
     * adapter check covers calls made before onCreateView has created it.
     */
    public void stopJobRecord(JobRecord record) {
        if (record == null) {
            return;
        }
        FarmpilotFileLogger.logTimeAccountingApp("stop triggered ");
        lastUsedJobName = record.getJobTypeName();

        AppToServiceBroadcaster.timeStop(record);

        jobRecordList.remove(record);
        if (jobRecordAdapter != null) {
            jobRecordAdapter.update();
        }

        record.setState("FINISHED");
        record.setEndTime(Calendar.getInstance().getTime());
        DaoFactoryJobXml.getInstance().getExtendedJobRecordDao().insertOrReplace(record);
    }

    private void loadEmployeeDataFromDb(String newId) {
        // Clears the current selection first, so any earlier employee's templates are gone even if
        // the lookup fails.
        employeeIdWithPendingServiceRequest = newId;
        String errorMessage = "";

        setNewEmployeeId("");

        // This loop only logs each employee's template count; nothing it reads is kept.
        for (Employee employee : DaoFactoryJobXml.getInstance().getExtendedEmployeeDao().getAll()) {
            List<JobTemplate> templates = employee.getJobTemplates();
            Log.d(TAG, "templates:" +templates.size());
        }


        Employee employee = DaoFactoryJobXml.getInstance().getExtendedEmployeeDao().getEmployeeById(newId);
        // Assigned even when invalid; the error path calls setNewEmployeeId(""), which sets it
        // back to null.
        mSelectedEmployee = employee;

        boolean isValid = true;
        if (employee == null) {
            errorMessage = getStringForRessourceId(R.string.unknown_employee_id);
            isValid = false;
        } else if (employee.getJobTemplates().isEmpty()) {
            errorMessage = getStringForRessourceId(R.string.no_job_templates_found);
            isValid = false;
        }

        // An employee is accepted only when it exists and has at least one job template; otherwise
        // an error alert explains which check failed.
        if (isValid) {
            updateJobSelectionUi();
        } else {
            displayErrorMessage(errorMessage);
        }
    }

    private void displayErrorMessage(String errorMessage) {

        // Show an AlertDialog
        AppLocalBroadcaster.broadcastShowAlertIntent("",
                getStringForRessourceId(R.string.alertError), errorMessage,
                false, getStringForRessourceId(R.string.alertOk), "");
        // Clears the rejected employee, so after an error no employee stays selected.
        setNewEmployeeId("");
    }

    /**
     * Writes the comment and the parsed distance only into the current employee's running record;
     * when there is none the inputs are not stored.
     */
    private void saveComments() {
        String text = commentInput.getText().toString();
        JobRecord record = getRecord(getCurrentEmployeeId());
        if (record != null) {
            record.setComment(text);
            record.setDistanceInMeters(getDistanceFromInputField());
            DaoFactoryJobXml.getInstance().getExtendedJobRecordDao().insertOrReplace(record);
        }
    }

    /**
     * Parses the field as a whole number and returns 0 on any failure, logging it. Example: "250"
     * gives 250, while "", "12.5" or "99999999999", which overflows int, give 0.
     */
    private int getDistanceFromInputField() {
        int distance = 0;
        try {
            distance = Integer.parseInt(distanceInput.getText().toString());
        } catch(Exception ex) {
            Log.e(TAG, "failed to parse distance ", ex);
        }
        return distance;
    }

    private void saveCommentIfJobTemplateIsMatching(JobTemplate jobTemplate) {
        boolean isActive = false;
        JobRecord record = getRecord(getCurrentEmployeeId());

        if ((record != null) && (record.getJobTypeName().equalsIgnoreCase(jobTemplate.getName()))) {
            isActive = true;
        }

        if (isActive) {
            saveComments();
        }
    }

    private void clearComments() {
        commentInput.setText("");
        distanceInput.setText("0");
    }

    /**
     * Saves before clearing so that the old record keeps its values before the fields are blanked
     * for the next selection.
     */
    private void saveAndClearComment() {
        saveComments();
        clearComments();
    }

    /**
     * lastUsedJobName is set before loading the employee so the spinner falls back to this
     * record's job; setNewEmployeeId resets the inputs through the selection UI, so the record's
     * comment and distance are written into the fields afterwards.
     */
    private void selectJobRecord(int position) {
        JobRecord record = jobRecordList.get(position);
        lastUsedJobName = record.getJobTypeName();
        setNewEmployeeId(record.getEmployeeID());
        commentInput.setText(record.getComment());
        if (record.getDistanceInMeters() != null) {
            distanceInput.setText(record.getDistanceInMeters().toString());
        } else {
            distanceInput.setText("0");
        }
    }

}
