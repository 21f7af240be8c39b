/*
 * Shows the task that TaskHandler marks as displayed and handles its start, pause, stop, claim,
 * navigation, calls, measure forms, attachments, delivery notes and vehicle location history.
 * onCreateView inflates the layout, caches the views, routes their clicks to onClick and registers
 * a receiver whose broadcasts call updateTaskDataUi. That refresh re-reads the displayed task and
 * updates colours, texts, buttons and visibility in a fixed order. Starting a task goes straight
 * to TaskHandler, or, with TMS mobile enabled, first through Bluetooth: an enable request answered
 * in onActivityResult, then a TmsMobileHelper send whose state listener starts the task. Shared
 * state lives in TaskHandler, AppStatus and the shared preferences.
 */
package de.garbenor.farmpilot.app.tasks;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.deliverynote.CreateDeliveryNoteFragment;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.enums.SZFieldRank;
import de.garbenor.farmpilot.app.enums.SZProcessType;
import de.garbenor.farmpilot.app.enums.SlaveDirection;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedTaskDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedVehiclePositionHistoryDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Customer;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldWay;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.SpcMeasure;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.SzVariable;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate;
import de.garbenor.farmpilot.app.images.ImageUtils;
import de.garbenor.farmpilot.app.measureform.MeasureFormHandler;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogFragment;
import de.garbenor.farmpilot.app.parser.json.SpcMeasureStructureParser;
import de.garbenor.farmpilot.app.spc.SpcDetailsDialog;
import de.garbenor.farmpilot.app.tmsmobile.TmsMobileHelper;
import de.garbenor.farmpilot.app.tmsmobile.TmsState;
import de.garbenor.farmpilot.app.tmsmobile.TmsStateListener;
import de.garbenor.farmpilot.app.utils.AccessWayUtil;
import de.garbenor.farmpilot.app.utils.DateUtil;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.HardwareUtil;
import de.garbenor.farmpilot.app.utils.JSONUtils;
import de.garbenor.farmpilot.app.utils.NavigationUtil;
import de.garbenor.farmpilot.app.utils.SmsUtil;
import de.garbenor.farmpilot.app.utils.TextUtil;
import de.garbenor.farmpilot.app.utils.YesNoDialogClickListener;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.OkDialogClickListener;
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the single click listener for its views, so each button's behaviour sits in one switch
 * on the view id in onClick. Most views are found with findViewById in onCreateView; only
 * locationName and szVariablesLayout come from ButterKnife binding, which has to be live before
 * updateTextValues writes to them.
 */
public class TaskDetailFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = TaskDetailFragment.class.getSimpleName();
    /**
     * Passed with the Bluetooth enable intent, and checked in onActivityResult so that only that
     * request's result reaches onTmsMobileActivityResult.
     */
    private static final int REQUEST_CODE_TMS_MOBILE = 21535;
    /**
     * A result code equal to this value takes the branch that offers to switch TMS mobile off or
     * to try enabling Bluetooth again. Any other result code retries the start right away.
     */
    private static final int RESPONSE_CODE_TMS_MOBILE_BLUETOOTH_ENABLED_FALSE = 0;
    /**
     * showSlaveDirectionButton is recomputed by updateButtons on every refresh from the slave flag
     * and ref point 2. It is not read back anywhere else in this class.
     */
    boolean showSlaveDirectionButton, showMeasureForm;
    /**
     * Singleton taken in onCreate. Every handler asks it for the task shown in the details, so it
     * must be set before any click or broadcast arrives.
     */
    TaskHandler taskHandler;
    TextView customerAddressDataValue;
    @BindView(R.id.locationName)
    TextView locationName;
    @BindView(R.id.taskDetail_sz_variables_layout)
    LinearLayout szVariablesLayout;
    /**
     * Non-null while the ButterKnife bindings are live. onDestroyView unbinds it and sets it to
     * null, and that null is how onResume and updateTextValues know to bind again.
     */
    Unbinder unbinder;
    View mobilePhoneLinearLayout;
    /**
     * Root of the inflated layout. onCreateView stores it last, and updateTaskDataUi replaces it
     * with getView() when that is available, so view lookups always use the current hierarchy.
     */
    private View view;
    /**
     * Created anew in each onCreateView and unregistered in onDestroyView, so one receiver exists
     * per view lifetime.
     */
    private TaskDetailUpdateReceiver taskDetailUpdateReceiver;
    private ImageView buttonPause, buttonStop, buttonStart, buttonClaim, buttonEditField;
    private Button buttonAddMeasure, buttonChooseMeasureTemplate;
    private ImageView attachmentButton, vehicleLocationHistoryButton;
    private ImageView buttonMakeFoto, navigateButton, buttonOpenMeasureFormOverview, deliveryNoteButton;
    private TextView measureFormName;
    private View spcContainer;
    private TextView spcStatusNumber;
    private TextView spcName;
    private TextView spcDate;
    private LinearLayout mainBox2;
    private TextView mobileNumberView;
    private TextView mobile2NumberView;
    View stationPhoneLinearLayout;
    private TextView phoneNumberView;
    private TextView phone2NumberView;
    private TextView cropTypeView;
    private TextView areaSizeTextView;
    private TextView numberOfBalesInFieldTextField;
    private TextView receptionPlantNoTextView;
    private TextView taskSurfaceAreaTextView;
    private TextView plannedHandlesTextView;
    private TextView driverNameTextView;
    private TextView keywordsTextView;
    private View slaveDirectionSelector;
    private View slaveDirectionSelectorSourceButton;
    private ImageView slaveDirectionSelectorSourceIcon;
    private View slaveDirectionSelectorTargetButton;
    private ImageView slaveDirectionSelectorTargetIcon;
    private View slaveDirectionSelectorArrow;

    /**
     * Only caches the TaskHandler singleton and clears the measure-form flag. All view work waits
     * for onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskHandler = TaskHandler.getInstance();
        showMeasureForm = false;
    }

    /**
     * Binds ButterKnife again if onDestroyView cleared the binder, then refreshes the quick-create
     * template name and the button and row visibility. Row visibility here is decided from the
     * texts already in the views, so it reflects the last updateTaskDataUi.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (unbinder == null) {
            unbinder = ButterKnife.bind(this, view);
        }

        setFormName();
        setTaskButtonVisibility();
    }

    /**
     * Each call registers a fresh update receiver on the application context before inflating. The
     * initial enabled states are placeholders: start, stop and claim are enabled, while pause and
     * both measure buttons stay disabled until changeActiveStateOfView sets them from the task
     * status.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        taskDetailUpdateReceiver = new TaskDetailUpdateReceiver();
        // Any broadcast with this action string, from any sender, triggers a full
        // updateTaskDataUi.
        IntentFilter intentFilter = new IntentFilter("update.task.details.intent");
        MainActivity.getInstance().getApplicationContext().registerReceiver(taskDetailUpdateReceiver, intentFilter);

        View view = inflater.inflate(R.layout.fragment_task_detail, container, false);

        // Hidden until updateButtons finds a slave device and a partfield with usable ref point 2
        // coordinates.
        slaveDirectionSelector = view.findViewById(R.id.slaveDirectionSelector);
        slaveDirectionSelector.setVisibility(View.GONE);

        // Hidden until updateButtons shows it, which it does only on devices that are not slaves.
        buttonEditField = (ImageView) view.findViewById(R.id.editFieldButton);
        buttonEditField.setVisibility(View.GONE);
        buttonEditField.setOnClickListener(this);
        attachmentButton = (ImageView) view.findViewById(R.id.attachmentButton);
        attachmentButton.setOnClickListener(this);
        vehicleLocationHistoryButton = (ImageView) view.findViewById(R.id.locationHistoryButton);
        vehicleLocationHistoryButton.setOnClickListener(this);

        // Source and target buttons and the arrow live inside the selector, so they are found on
        // the selector and not on the root view.
        slaveDirectionSelectorSourceButton = slaveDirectionSelector.findViewById(R.id.slaveDirectionSelectorSourceButton);
        slaveDirectionSelectorSourceButton.setOnClickListener(this);
        slaveDirectionSelectorTargetButton = slaveDirectionSelector.findViewById(R.id.slaveDirectionSelectorTargetButton);
        slaveDirectionSelectorTargetButton.setOnClickListener(this);
        slaveDirectionSelectorArrow = slaveDirectionSelector.findViewById(R.id.slaveDirectionSelectorArrow);
        slaveDirectionSelectorArrow.setVisibility(View.GONE);

        stationPhoneLinearLayout = view.findViewById(R.id.taskDetail_stationPhone_box_linearLayout);
        phoneNumberView = (TextView) view.findViewById(R.id.stationPhoneNumberValue);
        phoneNumberView.setOnClickListener(this);
        phone2NumberView = (TextView) view.findViewById(R.id.stationPhone2NumberValue);
        phone2NumberView.setOnClickListener(this);
        mobileNumberView = (TextView) view.findViewById(R.id.mobilePhoneNumberValue);
        mobileNumberView.setOnClickListener(this);
        mobile2NumberView = (TextView) view.findViewById(R.id.mobilePhone2NumberValue);
        mobile2NumberView.setOnClickListener(this);
        mobilePhoneLinearLayout = view.findViewById(R.id.taskDetail_mobilePhone_box_linearLayout);

        cropTypeView = (TextView) view.findViewById(R.id.taskDetail_crop_type_value);
        customerAddressDataValue = (TextView) view.findViewById(R.id.customerAddressDataValue);

        slaveDirectionSelectorSourceIcon = (ImageView) slaveDirectionSelector.findViewById(R.id.slaveDirectionSelectorSourceIcon);
        slaveDirectionSelectorTargetIcon = (ImageView) slaveDirectionSelector.findViewById(R.id.slaveDirectionSelectorTargetIcon);

        // The play, stop and claim buttons start enabled. Their look and enabled state are
        // replaced by changeActiveStateOfView on the first refresh.
        buttonStart = (ImageView) view.findViewById(R.id.buttonStart);
        buttonStart.setEnabled(true);
        buttonStart.setOnClickListener(this);
        buttonStop = (ImageView) view.findViewById(R.id.buttonStop);
        buttonStop.setEnabled(true);
        buttonStop.setOnClickListener(this);
        buttonClaim = (ImageView) view.findViewById(R.id.claimButton);
        buttonClaim.setEnabled(true);
        buttonClaim.setOnClickListener(this);
        buttonPause = (ImageView) view.findViewById(R.id.buttonPause);
        buttonPause.setEnabled(false);
        buttonPause.setOnClickListener(this);
        buttonAddMeasure = (Button) view.findViewById(R.id.buttonAddMeasureForm);
        buttonAddMeasure.setEnabled(false);
        buttonAddMeasure.setOnClickListener(this);
        buttonChooseMeasureTemplate = (Button) view.findViewById(R.id.buttonChooseMeasureFormTemplate);
        buttonChooseMeasureTemplate.setEnabled(false);
        buttonChooseMeasureTemplate.setOnClickListener(this);
        buttonOpenMeasureFormOverview = (ImageView) view.findViewById(R.id.buttonOpenMeasureFormOverview);
        buttonOpenMeasureFormOverview.setEnabled(true);
        buttonOpenMeasureFormOverview.setOnClickListener(this);
        measureFormName = (TextView) view.findViewById(R.id.measureFormName);
        areaSizeTextView = (TextView) view.findViewById(R.id.areaSizeTextView);
        numberOfBalesInFieldTextField = (TextView) view.findViewById(R.id.numberOfBalesInFieldTextField);
        taskSurfaceAreaTextView = (TextView) view.findViewById(R.id.taskSurfaceAreaTextView);
        receptionPlantNoTextView = (TextView) view.findViewById(R.id.receptionPlantNoTextView);
        plannedHandlesTextView = (TextView) view.findViewById(R.id.plannedHandlesTextView);
        driverNameTextView = (TextView) view.findViewById(R.id.driverName);
        keywordsTextView = (TextView) view.findViewById(R.id.keywords);
        ImageButton showHideTaskDetailsButton = (ImageButton) view.findViewById(R.id.taskDetail_show_hide_box_ImageButton);
        showHideTaskDetailsButton.setOnClickListener(this);
        buttonMakeFoto = (ImageView) view.findViewById(R.id.fotoButton);
        buttonMakeFoto.setOnClickListener(this);
        deliveryNoteButton = (ImageView) view.findViewById(R.id.deliveryNoteButton);
        deliveryNoteButton.setOnClickListener(this);
        navigateButton = (ImageView) view.findViewById(R.id.navigationButton);
        navigateButton.setOnClickListener(this);
        // Binds locationName and szVariablesLayout. onResume and updateTextValues repeat this bind
        // when the binder was cleared.
        unbinder = ButterKnife.bind(this, view);

        // The SPC container itself is clickable and opens the SPC details dialog through onClick.
        spcContainer = view.findViewById(R.id.spc_conatiner);
        spcStatusNumber = (TextView) view.findViewById(R.id.spcStatus);
        spcName = (TextView) view.findViewById(R.id.spcName);
        spcDate = (TextView) view.findViewById(R.id.spcDate);
        spcContainer.setOnClickListener(this);
        // updateSpcValues re-anchors this box through its RelativeLayout.LayoutParams, so it must
        // stay a direct child of a RelativeLayout.
        mainBox2 = (LinearLayout) view.findViewById(R.id.taskDetail_main_box_linearLayout2);

        hideViewsDisabledInBuildConfig(view);

        // Stored after all lookups so that a later onResume can bind ButterKnife against this
        // root.
        this.view = view;
        return view;
    }

    /**
     * Shows the SPC box only when the general information reports isSequentialProceccChain, and
     * moves mainBox2 below whichever box is visible. The SPC texts come from the displayed task's
     * partfield and its last SPC measure.
     */
    private void updateSpcValues() {

        boolean isSequentialProcessChain = DaoFactoryIsoXml.getInstanceProductive().getExtendedGeneralInformationDao()
            .isSequentialProceccChain();

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainBox2.getLayoutParams();
        // Removes the old BELOW rule first, so that only the one anchor added below remains in
        // effect.
        lp.removeRule(RelativeLayout.BELOW);
        // Without the chain, the SPC box is gone and mainBox2 sits directly under the main task
        // box.
        if (!isSequentialProcessChain) {
            spcContainer.setVisibility(View.GONE);
            lp.addRule(RelativeLayout.BELOW, R.id.taskDetail_main_box_linearLayout);
        } else {
            lp.addRule(RelativeLayout.BELOW, R.id.spc_conatiner);
            spcContainer.setVisibility(View.VISIBLE);
            Task task = taskHandler.getTaskDisplayedInDetails();
            // If the task or its partfield is null, the box stays visible and keeps whatever texts
            // it showed before.
            if (task != null) {
                Partfield partfield = task.getPartfield();
                if (partfield != null) {
                    SpcMeasure spcMeasure = partfield.getLastSpcMeasure();
                    if (spcMeasure != null) {
                        spcStatusNumber.setVisibility(View.VISIBLE);
                        spcName.setVisibility(View.VISIBLE);
                        spcDate.setVisibility(View.VISIBLE);
                        // The addition runs before the string concatenation, so an order number of
                        // 0 shows as "1" and 4 shows as "5".
                        spcStatusNumber.setText(spcMeasure.getOrderNr() + 1 + "");
                        spcName.setText(spcMeasure.getName());
                        // For a planning measure, only a planned date above 0 is shown as a date.
                        // A null or 0 planned date shows the not-planned text.
                        if (spcMeasure.getType().intValue() == SpcMeasureStructureParser.MEASURE_TYPE.PLANING.getValue()) {
                            if ((partfield.getLastSpcMeasurePlanedDate() != null) && (partfield.getLastSpcMeasurePlanedDate() > 0)) {
                                spcDate.setText(DateUtil.Companion.getSmartDate(getContext(), new Date(partfield.getLastSpcMeasurePlanedDate()), false));
                            } else {
                                spcDate.setText(R.string.spc_measure_not_planed);
                            }
                        } else {
                            // Any other measure type shows the last SPC measure date, passing true
                            // as the third argument of getSmartDate instead of false.
                            spcDate.setText(DateUtil.Companion.getSmartDate(getContext(), new Date(partfield.getLastSpcMeasureDate()), true));
                        }
                    } else {
                        // With no measure yet, the number becomes INVISIBLE and keeps its space,
                        // the date becomes GONE, and the name shows the no-measure text.
                        spcStatusNumber.setVisibility(View.INVISIBLE);
                        spcDate.setVisibility(View.GONE);
                        spcName.setText(getString(R.string.no_spc_measure_finished));
                    }
                }
            }
        }
    }

    /**
     * Leaves the label unchanged when MeasureFormHandler has no quick-create template, so an
     * earlier name stays visible.
     */
    private void setFormName() {
        MeasureFormTemplate template = MeasureFormHandler.getInstance().getQuickCreateTemplate();
        if (template != null) {
            measureFormName.setText(template.getName());
        }
    }

    /**
     * Builds a status SMS from the partfield description and sends it to the customer's mobile
     * number without a permission check. If anything needed is missing, it shows the
     * no-mobile-number dialog instead.
     */
    private void sendSmsForTaskEvent(Task task, TaskStatus newStatus) {
        if (task == null) {
            Log.w(TAG, "sendSmsForTaskEvent failed, task was null");
            return;
        }

        Customer customer = task.getCustomer();

        if (customer != null) {
            String mobile = customer.getMobile();

            // Only the first mobile number is used. mobile2 is never considered here.
            if ((mobile != null) && (mobile.length() > 0)) {
                String partfieldDescription = "";
                if ((task.getPartfield() != null) && (task.getPartfield().getDescription() != null)) {
                    partfieldDescription = task.getPartfield().getDescription();
                }

                String smsMessage = null;

                // Only RUNNING and FINISHED produce a message. Any other status leaves smsMessage
                // null and ends in the dialog below.
                switch (newStatus) {
                    case RUNNING:
                        smsMessage = getString(R.string.sms_task_start_message, partfieldDescription);
                        break;

                    case FINISHED:
                        smsMessage = getString(R.string.sms_task_stop_message, partfieldDescription);
                        break;
                }

                // The return keeps the dialog from appearing after a successful send.
                if (smsMessage != null) {
                    SmsUtil.getInstance().sendSmsWithoutPermissionCheck(mobile, smsMessage);
                    return;
                }
            }
        }

        // Reached when there is no customer, the mobile number is null or empty, or the status
        // produced no message.
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            DialogUtil.showOkDialog(MainActivity.getInstance(), mainActivity.getString(R.string.sms_no_mobile_number_found_title),
                getString(R.string.sms_no_mobile_number_found), "Ok", null, false);
        }
    }

    /**
     * Re-reads the displayed task on every call. The start button, the Bluetooth result handling
     * and the TMS retry all use it, so each retry works on whatever task is shown at that moment.
     */
    private void startTaskWithSmsCheck() {
        Task task = TaskHandler.getInstance().getTaskDisplayedInDetails();

        startTask(task);
    }

    /**
     * Hands the displayed task to TaskHandler.finishTaskWithChecks. Any checks happen there.
     */
    private void finishTaskWithSmsCheck() {
        Task task = TaskHandler.getInstance().getTaskDisplayedInDetails();
        taskHandler.finishTaskWithChecks(task);
    }

    /**
     * The TMS route is taken only when the preference is on and AppStatus reports a
     * TMS-mobile-enabled task set as loaded. Otherwise TaskHandler starts the task directly.
     */
    private void startTask(Task task) {
        boolean isTMSMobileEnabled = MyApplicationContext.getSharedPreferencesHandler().isTMSMobileEnabled()
                && AppStatus.isTmsMobileEnabledTasksetLoaded();

        if (isTMSMobileEnabled) {
            sendStartTaskToTmsMobile(task);
        } else {
            taskHandler.startTask(task);
        }
    }

    /**
     * With Bluetooth off, it only asks the system to enable it. The start then continues in
     * onTmsMobileActivityResult, which calls startTaskWithSmsCheck and so comes back here.
     */
    private void sendStartTaskToTmsMobile(final Task selectedTask) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Returns right after the request, and no progress dialog is created on this path.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetoothIntent, REQUEST_CODE_TMS_MOBILE);
        } else {

            final Dialog progressDialog = DialogUtil.showProgressDialog(getActivity(),
                getString(R.string.tms_sending_task_title),
                getString(R.string.tms_sending_task_message), false);

            TmsMobileHelper tmsHandler = getTmsMobileHelper(selectedTask, progressDialog);

            // On success the method returns before the dismiss at the end. That leaves the
            // progress dialog open until the TmsMobileHelper listener reports a result.
            if (tmsHandler.isBluetoothDeviceSelected()) {
                try {
                    // The partfield code supplies both numbers. For the code "1234567890", the
                    // partfield number is "1234567" and, outside SZV2 task sets, the customer sub
                    // number is "890".
                    String code = selectedTask.getPartfield().getCode();
                    String partfieldNumber = code.substring(0, 7);

                    String customerSubNumber;
                    if (CustomerIdentification.isSZV2Taskset()) {
                        // In SZV2 task sets the customer sub number is the first three characters
                        // of the first SZ variable's value. For "417B", that gives "417".
                        String szVehicleId = selectedTask.getSzVariables().get(0).getValue();
                        customerSubNumber = szVehicleId.substring(0, 3);
                    } else {
                        customerSubNumber = code.substring(7, 10);
                    }

                    tmsHandler.sendInformationToTMSMobile(partfieldNumber, customerSubNumber);
                    // the progress dialog is dismissed by the TMS state listener
                    return;
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.getMessage(), e);

                    String title = getString(R.string.wrongformat_title);
                    String msg = getString(R.string.wrongformat_message);
                    DialogUtil.showOkDialog(getActivity(), title, msg, null, new OkDialogClickListener() {
                        @Override
                        public void onOkPressed(DialogInterface dialog) {
                            dialog.dismiss();
                            taskHandler.startTask(selectedTask);
                        }
                    }, false);
                }
            } else {
                // With no Bluetooth device chosen, Yes opens the settings and does not start the
                // task, while No starts it without TMS.
                String title = getString(R.string.tms_no_bluetooth_device_selectes_title);
                String message = getString(R.string.tms_no_bluetooth_device_selectes_message);
                String optionOpenSettings = getString(R.string.tms_no_bluetooth_device_selectes_option_open_settings);
                String optionSendWithoutTMSMobile = getString(R.string.tms_option_without_tms);
                DialogUtil.showYesNoDialog(getActivity(), title, message, optionOpenSettings, optionSendWithoutTMSMobile,
                    new YesNoDialogClickListener() {

                        @Override
                        public void onYesPressed(DialogInterface dialog) {
                            MainActivity.getInstance().showSettings();
                            dialog.dismiss();
                        }

                        @Override
                        public void onNoPressed(DialogInterface dialog) {
                            taskHandler.startTask(selectedTask);
                            dialog.dismiss();
                        }
                    });
            }

            // Runs only for the wrong-format and no-device branches, after their dialogs have been
            // shown.
            progressDialog.dismiss();
        }
    }

    /**
     * The listener closes over the selected task and the progress dialog, so whichever state
     * arrives first decides how this start attempt ends.
     */
    private TmsMobileHelper getTmsMobileHelper(final Task selectedTask, final Dialog progressDialog) {
        TmsStateListener listener = new TmsStateListener() {

            @Override
            public void onStateChanged(TmsState state) {
                switch (state) {
                    // On failure, Yes retries through startTaskWithSmsCheck, which re-reads the
                    // displayed task, and No starts the captured task without TMS.
                    case SEND_FAILED:
                        progressDialog.dismiss();
                        DialogUtil.showYesNoCancelDialog(getActivity(),
                            getString(R.string.tms_sending_task_failed_title),
                            getString(R.string.tms_sending_task_failed_message),
                            getString(R.string.retry),
                            getString(R.string.tms_option_without_tms),
                            new YesNoDialogClickListener() {

                                @Override
                                public void onYesPressed(DialogInterface dialog) {
                                    startTaskWithSmsCheck();
                                    dialog.dismiss();
                                }

                                @Override
                                public void onNoPressed(DialogInterface dialog) {
                                    taskHandler.startTask(selectedTask);
                                    dialog.dismiss();
                                }
                            }
                        );
                        break;
                    // Success only closes the progress dialog and starts the captured task locally
                    // through TaskHandler.
                    case SEND_SUCCESS:
                        progressDialog.dismiss();
                        taskHandler.startTask(selectedTask);
                        break;
                    // All other TMS states are ignored, so the progress dialog stays open.
                    default:
                        break;

                }
            }
        };
        return new TmsMobileHelper(listener);
    }

    /**
     * Only REQUEST_CODE_TMS_MOBILE is handled. Results for any other request code are dropped
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_TMS_MOBILE:
                onTmsMobileActivityResult(resultCode);
        }
    }

    /**
     * Called with the result of the Bluetooth enable request. A matching code opens a three-button
     * dialog, and any other code simply retries the start.
     */
    private void onTmsMobileActivityResult(int resultCode) {
        if (resultCode == RESPONSE_CODE_TMS_MOBILE_BLUETOOTH_ENABLED_FALSE) {
            String title = getString(R.string.tms_bluetooth_disabled_title);
            String message = getString(R.string.tms_bluetooth_disabled_message);
            String yesCaption = getString(R.string.tms_bluetooth_disabled_option_disable_tms);
            String noCaption = getString(R.string.tms_bluetooth_disabled_option_enable_bluetooth);
            DialogUtil.showYesNoCancelDialog(getActivity(), title, message, yesCaption, noCaption, new YesNoDialogClickListener() {
                @Override
                public void onYesPressed(DialogInterface dialog) {
                    // Turning the preference off makes the following startTaskWithSmsCheck take
                    // TaskHandler's direct start path.
                    MyApplicationContext.getSharedPreferencesHandler().setTMSMobileEnabled(false);
                    startTaskWithSmsCheck();
                    dialog.dismiss();
                }

                @Override
                public void onNoPressed(DialogInterface dialog) {
                    // Retries the start. If Bluetooth is still off, sendStartTaskToTmsMobile asks
                    // again to enable it.
                    startTaskWithSmsCheck();
                    dialog.dismiss();
                }
            });
        } else {
            startTaskWithSmsCheck();
        }
    }

    /**
     * Every click first needs a displayed task. Without one the details are hidden and the click
     * does nothing else.
     */
    @Override
    public void onClick(View v) {
        Task task = taskHandler.getTaskDisplayedInDetails();

        if (task == null) {
            taskHandler.hideTaskDetails();
            return;
        }

        // An empty Customer stands in for a missing one, so the phone cases below need only check
        // each number for null.
        Customer customer = task.getCustomer() != null ? task.getCustomer() : new Customer();

        Task selectedTask = TaskHandler.getInstance().getTaskDisplayedInDetails();
        switch (v.getId()) {
            case R.id.taskDetail_show_hide_box_ImageButton:
                taskHandler.showOrHideTaskDetails(task);
                break;
            case R.id.stationPhoneNumberValue:
                if (customer.getPhone() != null) {
                    dialPhone(customer.getPhone());
                }
                break;
            case R.id.stationPhone2NumberValue:
                if (customer.getPhone2() != null) {
                    dialPhone(customer.getPhone2());
                }
                break;
            case R.id.mobilePhoneNumberValue:
                if (customer.getMobile() != null) {
                    dialPhone(customer.getMobile());
                }
                break;
            case R.id.mobilePhone2NumberValue:
                if (customer.getMobile2() != null) {
                    dialPhone(customer.getMobile2());
                }
                break;
            case R.id.fotoButton:
                // The captured image is tied to the task through its id ref.
                ImageUtils.captureImage(MainActivity.getInstance(), task.getIdRef());
                break;
            case R.id.navigationButton:
                navigateToField();
                break;

            case R.id.buttonAddMeasureForm:
                // Uses the stored quick-create template or asks for one. Once a template is
                // chosen, the label is refreshed and the measure form for that template and this
                // task opens.
                MeasureFormHandler.getInstance().getOrAskForQuickCreateTemplate(MainActivity.getInstance(), new MeasureFormHandler.OnTemplateSelectedListener() {
                    @Override
                    public void onMeasureFormTemplateSelected(MeasureFormTemplate template) {
                        setFormName();
                        MainActivity.getInstance().showMeasureForm(template.getGuid(), task, null);
                    }

                    @Override
                    public String getTaskRefId() {
                        return task.getIdRef();
                    }
                });
                break;

            case R.id.buttonChooseMeasureFormTemplate:
                // Only changes the remembered quick-create template and refreshes its label. No
                // form is opened.
                MeasureFormHandler.getInstance().chooseQuickSelectTemplate(MainActivity.getInstance(), new MeasureFormHandler.OnTemplateSelectedListener() {
                    @Override
                    public void onMeasureFormTemplateSelected(MeasureFormTemplate template) {
                        setFormName();
                    }

                    @Override
                    public String getTaskRefId() {
                        return task.getIdRef();
                    }
                });
                break;
            case R.id.buttonOpenMeasureFormOverview:
                MainActivity.getInstance().showMeasureFormOverview(task);
                break;
            case R.id.attachmentButton:
                AttachmentDownloadFragment dialogFragment = new AttachmentDownloadFragment();
                Bundle args = new Bundle();
                // The folder name is sequence number, partfield description and id ref joined by
                // dashes. Sequence 12, description "North" and id ref "T5" give "12-North-T5", and
                // without a partfield "12-null-T5".
                args.putString("taskDirName", task.getSequenceNumber() + "-" + (task.getPartfield() != null ? task.getPartfield().getDescription() : null) + "-" + task.getIdRef());
                args.putString("taskIdRef", task.getIdRef());
                dialogFragment.setArguments(args);
                MainActivity.getInstance().showDialogFragment(dialogFragment, AttachmentDownloadFragment.class.getName());
                break;
            case R.id.claimButton:
                taskHandler.onClaimClicked(task);
                break;
            case R.id.editFieldButton:
                MainActivity.getInstance().showTaskFieldEdit();
                break;
            // Each status button does nothing when the task is already in its target status.
            // Start, for example, is ignored while the task is RUNNING.
            case R.id.buttonStart:
                if (selectedTask.getStatusEnum() != TaskStatus.RUNNING) {
                    startTaskWithSmsCheck();
                }
                break;
            case R.id.buttonStop:
                if (selectedTask.getStatusEnum() != TaskStatus.FINISHED) {
                    finishTaskWithSmsCheck();
                }
                break;
            case R.id.buttonPause:
                // Pause goes through TaskHandler.pauseTaskWithChecks, with the same guard against
                // repeating the current status.
                if (selectedTask.getStatusEnum() != TaskStatus.PAUSED) {
                    taskHandler.pauseTaskWithChecks(task);
                }
                break;
            case R.id.slaveDirectionSelectorSourceButton:
                setSlaveDirectionToSource();
                break;
            case R.id.slaveDirectionSelectorTargetButton:
                setSlaveDirectionToTarget();
                break;
            case R.id.spc_conatiner:
                openSPCInfo();
                break;
            case R.id.deliveryNoteButton:
                CreateDeliveryNoteFragment createDeliveryNoteFragment = new CreateDeliveryNoteFragment();
                Bundle createDeliveryNoteFragmentArgs = new Bundle();
                createDeliveryNoteFragmentArgs.putString(CreateDeliveryNoteFragment.BUNDLE_TASK_ID_REF, task.getIdRef());
                createDeliveryNoteFragment.setArguments(createDeliveryNoteFragmentArgs);
                MainActivity.getInstance().showDialogFragment(createDeliveryNoteFragment, CreateDeliveryNoteFragment.class.getName());
                break;
            case R.id.locationHistoryButton:
                onLocationHistoryButtonClicked();
                break;
        }
    }

    /**
     * The history button toggles. If a vehicle position history is stored, it asks to delete it;
     * otherwise it downloads the history for the partfield and shows it.
     */
    private void onLocationHistoryButtonClicked() {
        final ExtendedVehiclePositionHistoryDao extendedVehiclePositionHistoryDao =
            DaoFactoryIsoXml.getInstanceProductive().getExtendedVehiclePositionHistoryPointDao();

        if (extendedVehiclePositionHistoryDao.hasPositionHistory()) {
            // delete history
            String vehicleName = extendedVehiclePositionHistoryDao.getPositionHistory().getVehicleName();
            FarmpilotDialogBuilder farmpilotDialogBuilder = new FarmpilotDialogBuilder(getContext());
            farmpilotDialogBuilder.setTitle(getString(R.string.delete_vehicle_location_history_points_title));
            farmpilotDialogBuilder.setMessage(getString(R.string.delete_vehicle_location_history_points_message, vehicleName));

            farmpilotDialogBuilder
                .addButton(R.string.alertCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .addButton(R.string.alertOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After deletion, the icon is set straight back to the plain history icon
                        // instead of re-querying the DAO.
                        extendedVehiclePositionHistoryDao.delete(extendedVehiclePositionHistoryDao.getPositionHistory());
                        dialog.dismiss();

                        vehicleLocationHistoryButton.setImageResource(R.drawable.ic_location_history);
                    }
                })
                .create()
                .show();
        } else {
            showLocationHistoryDialog();
        }

    }

    /**
     * Needs a displayed task with a partfield, because both ids are passed to the server request
     * and to the dialog. Without one it returns silently.
     */
    private void showLocationHistoryDialog() {
        final Task selectedTask = taskHandler.getTaskDisplayedInDetails();
        if (selectedTask == null || selectedTask.getPartfield() == null) {
            return;
        }

        ServerConnector.OnResultRecivedListener onResultRecivedListener = new ServerConnector.OnResultRecivedListener() {
            @Override
            public void onSuccess(String message, String action, String data) {
                // The server answers later, so the fragment may have lost its view or context by
                // then. In that case the result is dropped.
                if (view == null || getContext() == null) {
                    return;
                }

                FarmpilotDialogFragment locationHistoryDialog = LocationHistoryDialog.newInstance(selectedTask.getIdRef(),
                    selectedTask.getPartfield().getIdRef(), data);
                // Once the dialog closes, the button icon is updated to whether a position history
                // is now stored.
                locationHistoryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        updateVehicleLocationHistoryButton();
                    }
                });
                locationHistoryDialog.show(getActivity().getSupportFragmentManager(), null);
            }

            @Override
            public void onFailure(String error, String statusCode, String data) {
                if (getContext() == null) {
                    return;
                }
                String toastMessage = getString(R.string.vehicle_location_history_download_failed_toast);
                Toast.makeText(getContext(), toastMessage, Toast.LENGTH_LONG).show();
            }
        };

        // Sends the request built from the partfield id ref and blocks the UI while it waits,
        // using the default retry time.
        ServerConnector.sendEventAndBlockUi(JSONUtils.createGetJobsForPeriod(selectedTask.getPartfield().getIdRef()),
            onResultRecivedListener, MainActivity.getInstance(), ServerConnector.DEFAULT_TIME_TO_RETRY_MS, true);
    }

    /**
     * The SPC dialog receives both the partfield id ref and the task itself. Nothing happens when
     * no task is displayed.
     */
    private void openSPCInfo() {
        Task task = taskHandler.getTaskDisplayedInDetails();
        if (task != null) {
            SpcDetailsDialog dialog = new SpcDetailsDialog();
            dialog.setPartFieldId(task.getPartfieldIdRef());
            dialog.setTask(task);
            dialog.show(getActivity().getSupportFragmentManager(), null);
        }
    }

    /**
     * Collects up to three navigation targets in a fixed order: the first usable access-way point,
     * ref point 2, then the field entrance. It navigates at once or asks the user, depending on
     * restricted mode and how many targets were found.
     */
    public void navigateToField() {
        List<NavigationTarget> availableNaviagtionTargets = new ArrayList<>();
        Task selectedTask = taskHandler.getTaskDisplayedInDetails();
        if (selectedTask == null) {
            return;
        }
        final Partfield selectedPartfield = selectedTask.getPartfield();
        if (selectedPartfield == null) {
            return;
        }

        List<PartfieldWay> accessWays = selectedPartfield.getAccessWays();
        // Only the first access way is used, and only if it has points. AccessWayUtil picks the
        // point and may return null, in which case no access-way target is added.
        if (accessWays != null && accessWays.size() > 0 && accessWays.get(0).getPoints().size() > 0) {
            LatLng firstAccessWayPoint = AccessWayUtil.getFirstAccessWayPoint(accessWays.get(0).getPoints());
            if (firstAccessWayPoint != null) {
                NavigationTarget t = new NavigationTarget(NavigationTargetType.ACCESS_WAY, firstAccessWayPoint);
                availableNaviagtionTargets.add(t);
            }
        }

        List<PartfieldPoint> refPoints2 = selectedPartfield.getPoints(PointType.REF_POINT_2);
        if (refPoints2.size() > 0) {
            PartfieldPoint refPoint2 = refPoints2.get(0);
            LatLng refPoint2LatLng = new LatLng(refPoint2.getLatitude(), refPoint2.getLongitude());
            // Ref point 2 counts as set only if its latitude or longitude is further than
            // 0.0000001 from zero, so a point at (0, 0) is treated as unset.
            boolean hasRefPoint2Coordinates = Math.abs(refPoint2LatLng.latitude) > 0.0000001 || Math.abs(refPoint2LatLng.longitude) > 0.0000001;
            if (hasRefPoint2Coordinates) {
                NavigationTarget t2 = new NavigationTarget(NavigationTargetType.REF_POINT2, refPoint2LatLng);
                availableNaviagtionTargets.add(t2);
            }
        }

        // The field entrance is always added last, so the list always holds between one and three
        // targets and is never empty.
        PartfieldPoint refPoint1 = selectedPartfield.getFirstRefPoint1();
        NavigationTarget t1 = new NavigationTarget(NavigationTargetType.FIELD_ENTRANCE, refPoint1.getLatitude(), refPoint1.getLongitude());
        availableNaviagtionTargets.add(t1);

        // In restricted mode the first target wins without asking. With an access way present that
        // is the access way, even if ref point 2 exists.
        if (MyApplicationContext.getInstance().getSharedPreferencesHandler().isRestrictedMode()
            || availableNaviagtionTargets.size() == 1) {
            NavigationTarget selectedNavigationTarget = availableNaviagtionTargets.get(0);
            navigateToNavTarget(selectedNavigationTarget, selectedPartfield, selectedTask.getIdRef());
        } else {
            // choices is filled in step with the target list, so the index the list dialog reports
            // maps straight back to a target.
            String[] choices = new String[availableNaviagtionTargets.size()];
            for (int i = 0; i < availableNaviagtionTargets.size(); i++) {
                NavigationTarget t = availableNaviagtionTargets.get(i);
                switch (t.type) {

                    case ACCESS_WAY:
                        choices[i] = getString(R.string.alertNavigateFieldKoordiateFieldAccessLine);
                        break;

                    case REF_POINT2:
                        choices[i] = getString(R.string.alertNavigateFieldKoordiateRefPoint2);
                        PartfieldPoint point2 = selectedPartfield.getFirstRefPoint2();
                        String point2Name = point2 != null ? point2.getName() : "";
                        if (point2Name != null && !"".equals(point2Name)) {
                            // Long names are cut to 20 characters plus "...". A 25-character name
                            // shows its first 20 characters, while a name of 20 characters or
                            // fewer is shown whole.
                            if (point2Name.length() > 20) {
                                point2Name = point2Name.substring(0, 20) + "...";
                            }
                            choices[i] = choices[i] + ": " + point2Name;
                        }
                        break;

                    case FIELD_ENTRANCE:
                        choices[i] = getString(R.string.alertNavigateFieldKoordiateFieldEntrance);
                        break;
                }
            }

            DialogUtil.showListDialog(MainActivity.getInstance(), R.string.alertNavigateFieldKoordiateQuestion, choices, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NavigationTarget target = availableNaviagtionTargets.get(which);
                    navigateToNavTarget(target, selectedPartfield, selectedTask.getIdRef());
                }
            }).show();
        }
    }

    /**
     * If the partfield has an intermediate destination, multi-stop navigation runs from that
     * destination to the target, whatever the target's type. Otherwise access-way and ref point 2
     * targets navigate to their coordinates, and the field entrance uses the partfield itself.
     */
    public void navigateToNavTarget(NavigationTarget target, Partfield selectedPartfield, String taskId) {
        if (selectedPartfield.hasIntermediateDestination()) {
            List<LatLng> destinations = new ArrayList<>();
            destinations.add(selectedPartfield.getIntermediateDestination().getLocation());
            destinations.add(target.location);
            NavigationUtil.navigateWithGoogleMapstoMultiplePositions(destinations);
        } else {
            switch (target.type) {

                case ACCESS_WAY:
                case REF_POINT2:
                    NavigationUtil.navigateByLatLng(MyApplicationContext.getInstance(), NavigationUtil.GOOGLE_NAV,
                        NavigationUtil.GOOGLE_KEY, target.location.latitude, target.location.longitude,
                        selectedPartfield.getDescription(), taskId);
                    break;

                case FIELD_ENTRANCE:
                    NavigationUtil.navigateToField(MyApplicationContext.getInstance(), NavigationUtil.GOOGLE_NAV,
                        NavigationUtil.GOOGLE_KEY, selectedPartfield, taskId);
                    break;
            }
        }
    }

    /**
     * Returns without feedback when HardwareUtil reports that the device does not handle dial
     * intents. ACTION_DIAL only opens the dialer with the number filled in; the user still has to
     * place the call.
     */
    private void dialPhone(String number) {
        boolean isDeviceHandlingDialIntents = HardwareUtil.getInstance(MainActivity.getInstance()).isDeviceHandlingDialIntents();
        if (!isDeviceHandlingDialIntents) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        MainActivity.getInstance().startActivity(intent);
    }

    /**
     * Shows both ends as selectable with white markers and no arrow. Unlike the two setters below,
     * it does not store or broadcast a direction.
     */
    private void setSlaveDirectionNone() {
        slaveDirectionSelectorSourceButton.setEnabled(true);
        slaveDirectionSelectorSourceButton.setBackgroundResource(R.drawable.slave_direction_source_colored);
        slaveDirectionSelectorSourceIcon.setImageResource(R.drawable.google_map_marker_white);

        slaveDirectionSelectorTargetButton.setEnabled(true);
        slaveDirectionSelectorTargetButton.setBackgroundResource(R.drawable.slave_direction_target_colored);
        slaveDirectionSelectorTargetIcon.setImageResource(R.drawable.google_map_marker_white);

        slaveDirectionSelectorArrow.setVisibility(View.GONE);
    }

    /**
     * Marks the source end as chosen by disabling its button and giving it the green marker. The
     * arrow is rotated to 270 degrees, and TO_REF1 is stored and broadcast.
     */
    private void setSlaveDirectionToSource() {
        slaveDirectionSelectorSourceButton.setEnabled(false);
        slaveDirectionSelectorSourceButton.setBackgroundResource(R.drawable.slave_direction_source_white);
        slaveDirectionSelectorSourceIcon.setImageResource(R.drawable.google_map_marker_green);

        slaveDirectionSelectorTargetButton.setEnabled(true);
        slaveDirectionSelectorTargetButton.setBackgroundResource(R.drawable.slave_direction_target_colored);
        slaveDirectionSelectorTargetIcon.setImageResource(R.drawable.google_map_marker_white);

        slaveDirectionSelectorArrow.setVisibility(View.VISIBLE);
        slaveDirectionSelectorArrow.setRotation(270);

        setTaskSlaveDirection(SlaveDirection.TO_REF1);
    }

    /**
     * Mirror of the source setter: the target end is disabled with the blue marker, the arrow
     * turns to 90 degrees, and TO_REF2 is stored and broadcast.
     */
    private void setSlaveDirectionToTarget() {
        slaveDirectionSelectorSourceButton.setEnabled(true);
        slaveDirectionSelectorSourceButton.setBackgroundResource(R.drawable.slave_direction_source_colored);
        slaveDirectionSelectorSourceIcon.setImageResource(R.drawable.google_map_marker_white);

        slaveDirectionSelectorTargetButton.setEnabled(false);
        slaveDirectionSelectorTargetButton.setBackgroundResource(R.drawable.slave_direction_target_white);
        slaveDirectionSelectorTargetIcon.setImageResource(R.drawable.google_map_marker_blue);

        slaveDirectionSelectorArrow.setVisibility(View.VISIBLE);
        slaveDirectionSelectorArrow.setRotation(90);

        setTaskSlaveDirection(SlaveDirection.TO_REF2);
    }

    /**
     * Stores the direction in AppStatus, where updateButtons reads it back on the next refresh,
     * and broadcasts it to the service. Because updateButtons calls the setters above, every
     * refresh broadcasts the stored direction again.
     */
    private void setTaskSlaveDirection(SlaveDirection taskSlaveDirection) {
        AppStatus.getInstance().setSlaveDirection(taskSlaveDirection);

        AppToServiceBroadcaster.sendSlaveDirection(taskSlaveDirection);
    }

    ///////////////////////////////////////////////////////////////////
    //
    // UI
    //
    ///////////////////////////////////////////////////////////////////
    public void updateTaskDataUi() {
        // Main refresh, called by the update receiver and by anything that holds this fragment.
        // The order of the steps matters: setTaskButtonVisibility reads texts that
        // updateTextValues has just written, and disableButtonsIfPartfieldIsSZHeadfield runs after
        // it so that the buttons it hides are not made visible again.
        Task task = taskHandler.getTaskDisplayedInDetails();
        // Prefers the fragment's current root and falls back to the stored one, for example before
        // onCreateView's return value has been attached.
        if (getView() != null) {
            view = getView();
        }

        if ((view != null) && (task != null)) {
            Customer customer = task.getCustomer();
            if (customer == null) {
                customer = new Customer();
            }
            Partfield partfield = task.getPartfield();
            // Sets the button look and enabled flags from the task status before
            // setTaskButtonVisibility below applies its mode-based enabled flags. Those later
            // flags are the ones that stay in effect.
            changeActiveStateOfView(task);
            setFormName();
            updateBackgroundColor(task, partfield);
            updateTextValues(task, customer, partfield);
            updateButtons(partfield);
            setTaskButtonVisibility();
            disableButtonsIfPartfieldIsSZHeadfield();

            updateSpcValues();

            updateVehicleLocationHistoryButton();
            updateMeasureFormVisibility();
        } else {
            Log.e(TAG, "updateTaskDataUi() taskDisplayedInDetails or buildView() is NULL");
        }
    }

    /**
     * The measure-form group is hidden only on slave devices for one specific customer
     * identification, and shown in every other case.
     */
    private void updateMeasureFormVisibility() {
        boolean hideMeasureForm = CustomerIdentification.getFarmpilotCustomerIdentification() == CustomerIdentification.CLARIANT
            && AppStatus.getInstance().isSlave();
        View measureFormViewGroup = view.findViewById(R.id.measureFormViewGroup);
        measureFormViewGroup.setVisibility(hideMeasureForm ? View.GONE : View.VISIBLE);
    }

    /**
     * The button is shown only when the displayed task has a partfield. Its icon switches to the
     * remove variant while a vehicle position history is stored.
     */
    private void updateVehicleLocationHistoryButton() {
        if (taskHandler.getTaskDisplayedInDetails() == null || taskHandler.getTaskDisplayedInDetails().getPartfield() == null) {
            vehicleLocationHistoryButton.setVisibility(View.GONE);
        } else {
            vehicleLocationHistoryButton.setVisibility(View.VISIBLE);

            ExtendedVehiclePositionHistoryDao extendedVehiclePositionHistoryDao =
                DaoFactoryIsoXml.getInstanceProductive().getExtendedVehiclePositionHistoryPointDao();

            if (extendedVehiclePositionHistoryDao.hasPositionHistory()) {
                vehicleLocationHistoryButton.setImageResource(R.drawable.ic_location_history_remove);
            } else {
                vehicleLocationHistoryButton.setImageResource(R.drawable.ic_location_history);
            }
        }
    }

    /**
     * Applies only for one customer identification and only when the partfield's SZ rank is
     * MASTER. It then hides the status and claim buttons and, on every refresh, finishes a task
     * that is RUNNING or PAUSED through TaskHandler.finishTaskWithChecks.
     */
    private void disableButtonsIfPartfieldIsSZHeadfield() {
        if (DaoFactoryIsoXml.getInstanceProductive().getExtendedGeneralInformationDao().getCustomerIdentification()
            != CustomerIdentification.SZ_2_BGD) {
            return;
        }

        Task task = taskHandler.getTaskDisplayedInDetails();
        if (task == null) {
            return;
        }

        Partfield partfield = task.getPartfield();
        if (partfield == null || partfield.getSzRankEnum() == null || partfield.getSzRankEnum() != SZFieldRank.MASTER) {
            return;
        }

        buttonStart.setVisibility(View.INVISIBLE);
        buttonPause.setVisibility(View.INVISIBLE);
        buttonStop.setVisibility(View.INVISIBLE);
        buttonClaim.setVisibility(View.INVISIBLE);

        if (task.getStatusEnum() == TaskStatus.RUNNING || task.getStatusEnum() == TaskStatus.PAUSED) {
            taskHandler.finishTaskWithChecks(task);
        }
    }

    /**
     * Applies three layers in order: restricted mode hides the status buttons and most detail
     * rows, the slave flag or restricted mode hides claim, and day-tour list editing mode hides
     * the status buttons and disables the action buttons whatever came before.
     */
    private void setTaskButtonVisibility() {
        boolean isInRestrictedMode = MyApplicationContext.getSharedPreferencesHandler().isRestrictedMode();

        if (isInRestrictedMode) {
            buttonStart.setVisibility(View.INVISIBLE);
            buttonStop.setVisibility(View.INVISIBLE);
            buttonPause.setVisibility(View.INVISIBLE);
            setParentViewVisibility(areaSizeTextView, false);
            setParentViewVisibility(taskSurfaceAreaTextView, false);
            setParentViewVisibility(receptionPlantNoTextView, false);
            setParentViewVisibility(plannedHandlesTextView, false);
            stationPhoneLinearLayout.setVisibility(View.GONE);
            mobilePhoneLinearLayout.setVisibility(View.GONE);
            customerAddressDataValue.setVisibility(View.GONE);
            cropTypeView.setVisibility(View.GONE);
        } else {
            buttonStart.setVisibility(View.VISIBLE);
            buttonStop.setVisibility(View.VISIBLE);
            buttonPause.setVisibility(View.VISIBLE);

            setParentViewVisibility(areaSizeTextView, true);

            // Outside restricted mode these rows come back only when their value views already
            // hold non-blank text, so empty rows stay hidden.
            showParentViewIfTextViewHasContent(taskSurfaceAreaTextView);
            showParentViewIfTextViewHasContent(receptionPlantNoTextView);
            showParentViewIfTextViewHasContent(plannedHandlesTextView);
            customerAddressDataValue.setVisibility(View.VISIBLE);
            Partfield partfield = taskHandler.getTaskDisplayedInDetails() == null ? null : taskHandler.getTaskDisplayedInDetails().getPartfield();
            // The crop type shows only when a partfield exists and its crop type name is not
            // empty.
            cropTypeView.setVisibility(partfield == null || TextUtil.isEmpty(partfield.getCropTypeName()) ? View.GONE : View.VISIBLE);
        }

        if (AppStatus.getInstance().isSlave()) {
            buttonClaim.setVisibility(View.INVISIBLE);
        } else if (isInRestrictedMode) {
            buttonClaim.setVisibility(View.INVISIBLE);
        } else {
            buttonClaim.setVisibility(View.VISIBLE);
        }

        if (MyApplicationContext.getSharedPreferencesHandler().isDayTourListEditingMode()) {
            // Start stays INVISIBLE, keeping its layout space, while stop, pause and claim become
            // GONE. Start is also made unclickable, since an invisible view still takes clicks.
            buttonStart.setVisibility(View.INVISIBLE);
            buttonStop.setVisibility(View.GONE);
            buttonPause.setVisibility(View.GONE);
            buttonClaim.setVisibility(View.GONE);

            buttonStart.setClickable(false);
            buttonAddMeasure.setEnabled(false);
            buttonEditField.setEnabled(false);
            buttonChooseMeasureTemplate.setEnabled(false);
            attachmentButton.setEnabled(false);
            attachmentButton.setEnabled(false);
            buttonMakeFoto.setEnabled(false);
            navigateButton.setEnabled(false);
            buttonOpenMeasureFormOverview.setEnabled(false);
        } else {
            buttonStart.setClickable(true);
            buttonAddMeasure.setEnabled(true);
            buttonEditField.setEnabled(true);
            buttonChooseMeasureTemplate.setEnabled(true);
            attachmentButton.setEnabled(true);
            attachmentButton.setEnabled(true);
            buttonMakeFoto.setEnabled(true);
            navigateButton.setEnabled(true);
            buttonOpenMeasureFormOverview.setEnabled(true);
        }
    }

    /**
     * Toggles the row that holds the view, and treats null, empty and whitespace-only text as
     * empty.
     */
    private void showParentViewIfTextViewHasContent(TextView textView) {
        if (textView != null) {
            if (isValueEmtpy(textView.getText().toString())) {
                setParentViewVisibility(textView, false);
            } else {
                setParentViewVisibility(textView, true);
            }
        }
    }

    /**
     * The slave direction selector appears only on slave devices whose partfield has ref point 2
     * with both coordinates non-null and non-zero. It then shows the direction stored in
     * AppStatus.
     */
    private void updateButtons(Partfield partfield) {
        PartfieldPoint point2 = partfield != null ? partfield.getFirstRefPoint2() : null;

        // This test wants both coordinates exactly non-zero, while navigateToField needs only one
        // coordinate more than 0.0000001 away from zero. A point at (0, 12.5) therefore counts as
        // a navigation target but hides the selector.
        boolean hasRefPoint2Coordinates = point2 != null && point2.getLatitude() != null && point2.getLatitude() != 0
                && point2.getLongitude() != null && point2.getLongitude() != 0;
        showSlaveDirectionButton = AppStatus.getInstance().isSlave() && hasRefPoint2Coordinates;

        if (showSlaveDirectionButton) {
            slaveDirectionSelector.setVisibility(View.VISIBLE);
            // Any stored direction other than TO_REF1 or TO_REF2 resets the selector to the
            // neutral look, without broadcasting anything.
            switch (AppStatus.getInstance().getSlaveDirection()) {
                case TO_REF1:
                    setSlaveDirectionToSource();
                    break;
                case TO_REF2:
                    setSlaveDirectionToTarget();
                    break;
                default:
                    setSlaveDirectionNone();
            }
        } else {
            slaveDirectionSelector.setVisibility(View.GONE);
        }

        if (isShowFieldEditButton()) {
            buttonEditField.setVisibility(View.VISIBLE);
        } else {
            buttonEditField.setVisibility(View.GONE);
        }
    }

    private boolean isShowFieldEditButton() {
        return !AppStatus.getInstance().isSlave();
    }

    /**
     * Fills every text field from the task, customer and partfield, and shows or hides each row by
     * whether its value is blank. Missing customer or partfield objects are replaced by empty
     * ones, so all fields simply come out blank.
     */
    private void updateTextValues(Task task, Customer customer, Partfield partfield) {
        // Binds again when the binder was cleared or a bound field is still null, because
        // locationName and szVariablesLayout are written below.
        if (unbinder == null || locationName == null || szVariablesLayout == null) {
            unbinder = ButterKnife.bind(this, view);
        }

        if (customer == null) {
            customer = new Customer();
        }

        if (partfield == null) {
            partfield = new Partfield();
        }

        String sequenceNumberToDisplay = Integer.toString(task.getSequenceNumber());
        ((TextView) view.findViewById(R.id.taskDetail_sequenceNumber)).setText(sequenceNumberToDisplay);
        ((TextView) view.findViewById(R.id.taskDetail_header_measureDescription)).setText(task.getDescription());
        boolean isCropTypeNameNotEmpty = !TextUtil.isEmpty(partfield.getCropTypeName());
        TextUtil.displayTextWithCondition(cropTypeView, partfield.getCropTypeName(), isCropTypeNameNotEmpty);
        ((TextView) view.findViewById(R.id.taskDetail_header_fieldData)).setText(partfield.getDescription());
        TextView districtView = (TextView) view.findViewById(R.id.taskDetail_header_fieldDistrict);
        districtView.setText(partfield.getDistrict());
        districtView.setVisibility(partfield.getDistrict() == null || partfield.getDistrict().trim().isEmpty() ? View.GONE : View.VISIBLE);
        String customerName = customer.getFullName();
        ((TextView) view.findViewById(R.id.taskDetail_header_customerData)).setText(customerName);

        MainActivity mainActivity = MainActivity.getInstance();

        HardwareUtil hardwareUtil = HardwareUtil.getInstance(mainActivity);
        // Handling of call intents only decides whether numbers get the link colour. Tapping a
        // number still goes through dialPhone's dial-intent check.
        boolean deviceHandlingCallIntents = hardwareUtil.isDeviceHandlingCallIntents();

        // Each phone box shows if either of its two numbers is non-blank. Each single number view
        // is then shown and filled, or hidden and cleared, on its own.
        boolean showStationPhoneBox = !isNullOrBlank(customer.getPhone())
            || !isNullOrBlank(customer.getPhone2());
        setViewVisibleIf(stationPhoneLinearLayout, showStationPhoneBox);

        boolean showPhone = !isNullOrBlank(customer.getPhone());
        setViewVisibleIf(phoneNumberView, showPhone);
        if (showPhone) {
            phoneNumberView.setText(customer.getPhone());

            if (deviceHandlingCallIntents) {
                phoneNumberView.setTextColor(getResources().getColor(R.color.fp_link_color));
            }
        } else {
            phoneNumberView.setText("");
        }

        boolean showPhone2 = !isNullOrBlank(customer.getPhone2());
        setViewVisibleIf(phone2NumberView, showPhone2);
        if (showPhone2) {
            phone2NumberView.setText(customer.getPhone2());

            if (deviceHandlingCallIntents) {
                phone2NumberView.setTextColor(getResources().getColor(R.color.fp_link_color));
            }
        } else {
            phone2NumberView.setText("");
        }

        boolean showMobileBox = !isNullOrBlank(customer.getMobile())
            || !isNullOrBlank(customer.getMobile2());
        setViewVisibleIf(mobilePhoneLinearLayout, showMobileBox);

        boolean showMobile = !isNullOrBlank(customer.getMobile());
        setViewVisibleIf(mobileNumberView, showMobile);
        if (showMobile) {
            mobileNumberView.setText(customer.getMobile());

            if (deviceHandlingCallIntents) {
                mobileNumberView.setTextColor(getResources().getColor(R.color.fp_link_color));
            }
        } else {
            mobileNumberView.setText("");
        }

        boolean showMobile2 = !isNullOrBlank(customer.getMobile2());
        setViewVisibleIf(mobile2NumberView, showMobile2);
        if (showMobile2) {
            mobile2NumberView.setText(customer.getMobile2());

            if (deviceHandlingCallIntents) {
                mobile2NumberView.setTextColor(getResources().getColor(R.color.fp_link_color));
            }
        } else {
            mobile2NumberView.setText("");
        }

        // Joins the non-blank parts in the order street, postal code, city, country, state,
        // separated by ", ". With only street "Hauptweg" and city "Nordstadt" set, the result is
        // "Hauptweg, Nordstadt". When every part is blank, null is set, which shows as empty text.
        String address = null;
        if (customer.getStreet() != null && !customer.getStreet().trim().equals("")) {
            address = customer.getStreet();
        }
        if (customer.getPostalcode() != null && !customer.getPostalcode().trim().equals("")) {
            if (address == null) {
                address = customer.getPostalcode();
            } else {
                address += ", " + customer.getPostalcode();
            }
        }
        if (customer.getCity() != null && !customer.getCity().trim().equals("")) {
            if (address == null) {
                address = customer.getCity();
            } else {
                address += ", " + customer.getCity();
            }
        }
        if (customer.getCountry() != null && !customer.getCountry().trim().equals("")) {
            if (address == null) {
                address = customer.getCountry();
            } else {
                address += ", " + customer.getCountry();
            }
        }
        if (customer.getState() != null && !customer.getState().trim().equals("")) {
            if (address == null) {
                address = customer.getState();
            } else {
                address += ", " + customer.getState();
            }
        }
        customerAddressDataValue.setText(address);
        TextView commentView = (TextView) view.findViewById(R.id.taskDetail_comment_data_value);

        boolean hasComment = !TextUtil.isEmpty(task.getCommentAllocation());
        TextUtil.displayTextWithCondition(commentView, task.getCommentAllocation(), hasComment);

        // A null partfield area still shows as "0.00 ha".
        areaSizeTextView.setText(formatDoubleValueForArea(partfield.getArea()));

        // The bales-in-field row appears only for Clariant task sets, and is always hidden
        // otherwise.
        if (CustomerIdentification.isClariantTaskset()) {
            setParentViewVisibility(numberOfBalesInFieldTextField, true);
            numberOfBalesInFieldTextField.setText(partfield.getNumberOfBalesInField() + "");
        } else {
            setParentViewVisibility(numberOfBalesInFieldTextField, false);
        }

        if (isValueEmtpy(task.getTaskSurfaceArea())) {
            setParentViewVisibility(taskSurfaceAreaTextView, false);
        } else {
            setParentViewVisibility(taskSurfaceAreaTextView, true);
            // The surface area arrives as a string, so the String overload parses it. "7" becomes
            // "7.00 ha", and unparseable text keeps its own characters with " ha" added.
            String taskSurfaceAreaText = formatDoubleValueForArea(task.getTaskSurfaceArea());
            taskSurfaceAreaTextView.setText(taskSurfaceAreaText);
        }

        if (isValueEmtpy(task.getReceptionPlantNo())) {
            setParentViewVisibility(receptionPlantNoTextView, false);
        } else {
            setParentViewVisibility(receptionPlantNoTextView, true);
            // The reception plant value gets " t" appended, so "24" shows as "24 t".
            receptionPlantNoTextView.setText(task.getReceptionPlantNo() + " t");
        }

        if (isValueEmtpy(task.getPlannedHandles())) {
            setParentViewVisibility(plannedHandlesTextView, false);
        } else {
            setParentViewVisibility(plannedHandlesTextView, true);
            plannedHandlesTextView.setText(task.getPlannedHandles());
        }

        if (isValueEmtpy(partfield.getLocationName())) {
            setParentViewVisibility(locationName, false);
        } else {
            setParentViewVisibility(locationName, true);
            locationName.setText(partfield.getLocationName());
        }

        List<SzVariable> szVariables = task.getSzVariables();
        // Cleared first because this runs on every refresh. Without it, rows from earlier
        // refreshes would pile up.
        szVariablesLayout.removeAllViews();

        // The external part field id, when present, becomes the first row, followed by one row per
        // SZ variable in list order.
        String szExternalPartFieldId = task.getSzExternalPartFieldId();
        if (szExternalPartFieldId != null && !szExternalPartFieldId.isEmpty()) {
            String title = mainActivity.getString(R.string.task_field_external_part_id);
            View fieldView = getSzVariableView(title, szExternalPartFieldId);
            szVariablesLayout.addView(fieldView);
        }

        if (szVariables != null && !szVariables.isEmpty()) {
            for (SzVariable szVariable : szVariables) {
                View fieldView = getSzVariableView(szVariable.getLabel(), szVariable.getValue());
                szVariablesLayout.addView(fieldView);
            }
        }

        if (isValueEmtpy(task.getDriverEmployeeName())) {
            setParentViewVisibility(driverNameTextView, false);
        } else {
            setParentViewVisibility(driverNameTextView, true);
            driverNameTextView.setText(task.getDriverEmployeeName());
        }

        if (isValueEmtpy(partfield.getKeywords())) {
            setParentViewVisibility(keywordsTextView, false);
        } else {
            setParentViewVisibility(keywordsTextView, true);
            keywordsTextView.setText(partfield.getKeywords());
        }
    }

    /**
     * Null, empty and whitespace-only strings all count as blank. "  " is blank, "0" is not.
     */
    private boolean isNullOrBlank(final String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Hiding uses GONE, so a hidden view gives up its layout space.
     */
    private void setViewVisibleIf(View view, final boolean visibleCondition) {
        if (visibleCondition) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }

    }

    /**
     * Builds one vertical row per SZ variable: a bold title over its value, both in the black text
     * appearance. The style passed to the title's constructor is overridden by the
     * setTextAppearance call.
     */
    private View getSzVariableView(String title, String value) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView titleTextView = new TextView(getContext(), null, R.style.taskDetailsLabel);
        TextView valueTextView = new TextView(getContext());
        titleTextView.setTextAppearance(getContext(), R.style.black_text);
        valueTextView.setTextAppearance(getContext(), R.style.black_text);
        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);

        titleTextView.setText(title);
        valueTextView.setText(value);

        layout.addView(titleTextView);
        layout.addView(valueTextView);
        return layout;
    }

    /**
     * Always two decimals plus " ha". 3.5 gives "3.50 ha", and null gives "0.00 ha".
     */
    private String formatDoubleValueForArea(Double areaValue) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        return areaValue != null
            ? decimalFormat.format(areaValue) + " ha"
            : decimalFormat.format(0.0) + " ha";
    }

    /**
     * Parses first and formats like the Double overload. On NumberFormatException it logs the
     * error and returns the raw text with " ha", so "abc" becomes "abc ha".
     */
    private String formatDoubleValueForArea(String transformedTaskArea) {
        String doubleAsSting = "";
        try {
            Double areaValue = Double.parseDouble(transformedTaskArea);

            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            doubleAsSting = decimalFormat.format(areaValue) + " ha";
        } catch (NumberFormatException ex) {
            Log.w(getClass().getName(), ex.getMessage());
            doubleAsSting = transformedTaskArea + " ha";
        }

        return doubleAsSting;
    }

    /**
     * Same test as isNullOrBlank: null or only whitespace counts as empty.
     */
    private boolean isValueEmtpy(String stringValue) {
        if (stringValue == null || stringValue.trim().length() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Toggles the parent so that a value and the label sharing its container appear or vanish
     * together. A null view, or a parent that is not a View, is left alone.
     */
    private void setParentViewVisibility(View view, boolean visibility) {
        //only go on if the view has a parent which is a view
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof View) {
                View parentView = (View) parent;
                if (visibility) {
                    parentView.setVisibility(View.VISIBLE);
                } else {
                    parentView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Colours both header strips by the first matching rule: running is orange, worked by master
     * is green, worked by partner is yellow, claimed is brown, an unchanged SZ Verbundschlag with
     * a HARVEST process uses the harvest colour, and only then does the plain status pick the
     * colour.
     */
    private void updateBackgroundColor(Task task, Partfield partfield) {
        View buttonBoxBackground = view.findViewById(R.id.taskDetail_button_box_linearLayout);
        View upperBackground = view.findViewById(R.id.taskDetail_button_box_extension);

        if (task.getStatusEnum() == TaskStatus.RUNNING) {
            buttonBoxBackground.setBackgroundColor(getResources().getColor(R.color.fp_orange));
            upperBackground.setBackgroundColor(getResources().getColor(R.color.fp_orange));
        } else if (task.getIsWorkedByMasterOrDefaultValue()) {
            buttonBoxBackground.setBackgroundColor(getResources().getColor(R.color.fp_green));
            upperBackground.setBackgroundColor(getResources().getColor(R.color.fp_green));
        } else if (task.getIsWorkedByPartnerOrDefaultValue()) {
            buttonBoxBackground.setBackgroundColor(getResources().getColor(R.color.fp_yellow));
            upperBackground.setBackgroundColor(getResources().getColor(R.color.fp_yellow));
        } else if (task.isClaimed()) {
            buttonBoxBackground.setBackgroundColor(getResources().getColor(R.color.fp_brown));
            upperBackground.setBackgroundColor(getResources().getColor(R.color.fp_brown));
        } else if (ExtendedTaskDao.isSzUnchangedVerbundschlag(task, partfield) &&
            (task.getSZCoverOrUncoverProcess() == SZProcessType.HARVEST)) {
            buttonBoxBackground.setBackgroundColor(getResources().getColor(R.color.szHarvesting));
            upperBackground.setBackgroundColor(getResources().getColor(R.color.szHarvesting));
        } else {
            // Reached for non-running tasks that match none of the rules above. Statuses not
            // listed here fall back to white.
            switch (task.getStatusEnum()) {
                case INITIAL:
                    buttonBoxBackground.setBackgroundColor(getResources().getColor(R.color.fp_blue));
                    upperBackground.setBackgroundColor(getResources().getColor(R.color.fp_blue));
                    break;
                case FINISHED:
                    buttonBoxBackground.setBackgroundColor(getResources().getColor(R.color.fp_gray));
                    upperBackground.setBackgroundColor(getResources().getColor(R.color.fp_gray));
                    break;
                case PAUSED:
                    buttonBoxBackground.setBackgroundColor(getResources().getColor(R.color.fp_purple));
                    upperBackground.setBackgroundColor(getResources().getColor(R.color.fp_purple));
                    break;
                case CANCELED:
                    buttonBoxBackground.setBackgroundColor(getResources().getColor(R.color.fp_red));
                    upperBackground.setBackgroundColor(getResources().getColor(R.color.fp_red));
                    break;
                default:
                    buttonBoxBackground.setBackgroundColor(getResources().getColor(R.color.white));
                    upperBackground.setBackgroundColor(getResources().getColor(R.color.white));
                    break;
            }
        }
    }

    /**
     * Active buttons get a white circle with the active icon. Passive ones get the blue selector
     * circle with the passive icon.
     */
    private void setImageButtonActive(ImageView button, boolean isActive, int activeRessourceId, int passiveRessourceId) {
        if (isActive) {
            button.setBackgroundResource(R.drawable.circle_white);
            button.setImageResource(activeRessourceId);
        } else {
            button.setBackgroundResource(R.drawable.selector_circle_blue);
            button.setImageResource(passiveRessourceId);
        }
    }

    /**
     * Only greys the background and disables the button, leaving its icon as it was.
     */
    private void setImageButtonDisabled(ImageView button) {
        button.setBackgroundResource(R.drawable.circle_gray_light);
        button.setEnabled(false);
    }

    private void setMeasureButtonEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
    }

    /**
     * First resets start, stop and pause to passive and enabled, then disables the buttons that
     * make no sense for the status, and finally gives the current status's button the active look.
     */
    private void changeActiveStateOfView(Task task) {
        if (task == null) {
            return;
        }

        setImageButtonActive(buttonStart, false, R.drawable.btn_play_orange, R.drawable.btn_play_white);
        setImageButtonActive(buttonStop, false, R.drawable.btn_stop_grey, R.drawable.btn_stop_white);
        setImageButtonActive(buttonPause, false, R.drawable.btn_pause_purple, R.drawable.btn_pause_white);
        buttonStart.setEnabled(true);
        buttonStop.setEnabled(true);
        buttonPause.setEnabled(true);

        // CANCELED and INITIAL behave alike: stop and pause are greyed out and measures stay
        // allowed. FINISHED is the only status that disables both measure buttons.
        switch (task.getStatusEnum()) {
            case RUNNING:
                setImageButtonDisabled(buttonStart);
                setMeasureButtonEnabled(buttonAddMeasure, true);
                setMeasureButtonEnabled(buttonChooseMeasureTemplate, true);
                break;
            case FINISHED:
                setImageButtonDisabled(buttonStop);
                setImageButtonDisabled(buttonPause);
                setMeasureButtonEnabled(buttonAddMeasure, false);
                setMeasureButtonEnabled(buttonChooseMeasureTemplate, false);
                break;
            case PAUSED:
                setImageButtonDisabled(buttonStop);
                setImageButtonDisabled(buttonPause);
                setMeasureButtonEnabled(buttonAddMeasure, true);
                setMeasureButtonEnabled(buttonChooseMeasureTemplate, true);
                break;
            case CANCELED:
            case INITIAL:
                setImageButtonDisabled(buttonStop);
                setImageButtonDisabled(buttonPause);
                setMeasureButtonEnabled(buttonAddMeasure, true);
                setMeasureButtonEnabled(buttonChooseMeasureTemplate, true);
                break;
        }

        // The active look replaces the grey background but not the disabled flag. A RUNNING task's
        // start button therefore shows the white circle with the orange icon and stays disabled,
        // while pause and stop stay passive and enabled.
        switch (task.getStatusEnum()) {
            case RUNNING:
                setImageButtonActive(buttonStart, true, R.drawable.btn_play_orange, R.drawable.btn_play_white);
                break;
            case FINISHED:
                setImageButtonActive(buttonStop, true, R.drawable.btn_stop_grey, R.drawable.btn_stop_white);
                break;
            case PAUSED:
                setImageButtonActive(buttonPause, true, R.drawable.btn_pause_purple, R.drawable.btn_pause_white);
                break;
            case CANCELED:
            case INITIAL:
                break;
        }

        // Claim is drawn active only when the task is claimed by this device's user.
        setImageButtonActive(buttonClaim, task.isClaimedByMe(), R.drawable.ic_bullhorn_black, R.drawable.ic_bullhorn_white);

    }

    /**
     * Unregisters the receiver registered in onCreateView, unbinds ButterKnife, and clears the
     * binder so that onResume binds again after the view is recreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getContext().getApplicationContext().unregisterReceiver(taskDetailUpdateReceiver);

        unbinder.unbind();
        unbinder = null;
    }

    private void hideViewsDisabledInBuildConfig(View view) {
    }

    /**
     * Kinds of navigation target. navigateToNavTarget treats ACCESS_WAY and REF_POINT2 as plain
     * coordinates and FIELD_ENTRANCE as the partfield itself.
     */
    enum NavigationTargetType {
        ACCESS_WAY,
        FIELD_ENTRANCE,
        REF_POINT2
    }

    /**
     * Inner class, so it holds a reference to this fragment. It refreshes only while the fragment
     * is attached to an activity, and broadcasts that arrive while detached are dropped.
     */
    public class TaskDetailUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null) {
                updateTaskDataUi();
            }
        }
    }

    /**
     * Pairs a target kind with its coordinates. The double-based constructor builds the LatLng
     * from a latitude and a longitude.
     */
    class NavigationTarget {
        NavigationTargetType type;
        LatLng location;

        public NavigationTarget(NavigationTargetType type, double lat, double lng) {
            this.type = type;
            location = new LatLng(lat, lng);
        }

        public NavigationTarget(NavigationTargetType type, LatLng location) {
            this.type = type;
            this.location = location;
        }
    }

}
