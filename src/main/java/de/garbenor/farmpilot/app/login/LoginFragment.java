/*
 * Dialog that signs the terminal into a user account, or switches it to another vehicle or a
 * master vehicle, and shows progress until a result broadcast arrives. onCreateView reads the
 * arguments and builds the form from stored login entries. For VEHICLE_RADAR, CHANGE_VEHICLE and
 * CHOOSE_MASTER it starts the switch at once; a CHANGE_USER switch starts only when the login
 * button passes validation. Each switch path shows the progress panel, registers two receivers,
 * asks for the connection status and sends its command; CHOOSE_MASTER instead waits for an empty
 * event queue before sending. CachedEventCountUpdateReceiver turns status broadcasts into progress
 * text, while ChangeUserResultReceiver finishes on success, shows an error for credential or
 * billing failures, and otherwise retries on retryHandler within a count and time limit.
 * Cancelling, dismissing or stopping the fragment unregisters both receivers and drops pending
 * retries.
 */
package de.garbenor.farmpilot.app.login;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryJobXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.LoginEntry;
import de.garbenor.farmpilot.app.greendao.generatedJob.JobRecord;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm;
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler;
import de.garbenor.farmpilot.app.tasks.TaskHandler;
import de.garbenor.farmpilot.app.tasks.TaskSetHandler;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.ChangeUserResult;

import java.util.Calendar;
import java.util.List;

/**
 * Implements View.OnClickListener so the login button, the clear button and the two text fields
 * share one onClick dispatcher, which routes by view id.
 */
public class LoginFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "LoginFragment";
    /**
     * Argument keys read in onCreateView. A missing TARGET_TERMINAL_ID falls back to the physical
     * terminal id, and a missing SWITCH_TYPE falls back to CHANGE_USER.
     */
    public static final String IS_EDITABLE_INTEND_FLAG = "isEditable";
    public static final String TARGET_TERMINAL_GUID = "targetTerminalGuId";
    public static final String TARGET_TERMINAL_ID = "targetTerminalId";
    public static final String TARGET_VEHICLE_NAME = "targetVehicleName";
    public static final String TARGET_MASTER_VEHICLE_ID = "targetMasterVehicleId";
    public static final String SWITCH_TYPE = "LoginSwitchType";
    private Boolean isEditable = true;
    private AppStatus status;
    private Spinner savedUsers;
    private EditText userNameView;
    private EditText passwordView;
    private Button buttonSaveName;
    private Button buttonClearEntries;
    /**
     * Shared by the spinner adapter and the selection listener. When no user is logged in and
     * entries exist, a placeholder entry is inserted at index 0, so list positions then run one
     * ahead of the stored entries.
     */
    List<LoginEntry> loginEntries;
    private CheckBox showPasswordCheckBox;
    private View showPasswordLayout;
    @BindView(R.id.errorTextView) TextView errorTextView;
    @BindView(R.id.loginTitle) TextView loginTitle;
    @BindView(R.id.cancelLoginButton) Button cancelLoginButton;
    @BindView(R.id.loginProcessContainer) View loginProcessContainer;
    @BindView(R.id.loginContainer) View loginContainer;
    @BindView(R.id.loginProgressText) TextView loginProgressText;
    private View closeButton;

    /**
     * Static, so it outlives any single fragment instance. It is set on every view creation and
     * never cleared in this class.
     */
    public static boolean wasLoginDialogAlreadyDisplayed = false;
    /**
     * One handler holds every pending retry, so removeCallbacksAndMessages(null) drops them all at
     * once, both before a new retry is posted and on cancel.
     */
    Handler retryHandler = new Handler();
    /**
     * Compared against passedRetries. After the seventh retry also fails, passedRetries is 7, and
     * the next non-final result shows the network error instead of retrying again.
     */
    public static final int MAX_LOGIN_RETRIES_IF_BAD_NETWORK = 7;
    public static final int LOGIN_RETRY_DELAY_MS = 3000;
    /**
     * Measured from timestampLoginStart. With 3000 ms between retries, seven retries take at least
     * 21 s, so slow server answers can hit this 30 s bound before the retry count runs out.
     */
    public static final int LOGIN_TIMEOUT_MS = 30000;
    /**
     * Long.MAX_VALUE marks that no attempt is running. currentTimeMillis minus this value is
     * negative, so the timeout check cannot fire until a switch stores a real start time.
     */
    long timestampLoginStart = Long.MAX_VALUE;
    /**
     * Incremented inside each posted retry before it resends, and reset to 0 by resetLoginAttempt.
     */
    int passedRetries = 0;
    private String targetTerminalGuid;
    private String targetTerminalId;
    private String targetVehicleName;
    private String targetMasterVehicleId;
    private CachedEventCountUpdateReceiver cachedEventCountUpdateReceiver;
    private ChangeUserResultReceiver changeUserResultReceiver;
    /**
     * Chooses which command a retry resends and which progress strings the status receiver shows.
     * switchToAccount forces it back to CHANGE_USER.
     */
    LoginSwitchType loginSwitchType = LoginSwitchType.CHANGE_USER;

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = AppStatus.getInstance();

        // Marked before any argument handling, so the flag is set even when the dialog goes on to
        // start an automatic switch.
        wasLoginDialogAlreadyDisplayed = true;

        // Without arguments, the form stays editable and uses the CHANGE_USER type. Only the
        // terminal id gets a value, and all vehicle and GUID targets stay null.
        Bundle args = getArguments();
        if (args != null) {
            isEditable = args.getBoolean(IS_EDITABLE_INTEND_FLAG, true);
            targetMasterVehicleId = args.getString(TARGET_MASTER_VEHICLE_ID, null);
            targetVehicleName = args.getString(TARGET_VEHICLE_NAME, null);
            targetTerminalGuid = args.getString(TARGET_TERMINAL_GUID, null);
            targetTerminalId = args.getString(TARGET_TERMINAL_ID, status.getPhysicalTerminalId());
            String switchTypeValue = args.getString(SWITCH_TYPE, LoginSwitchType.CHANGE_USER.value);
            loginSwitchType = LoginSwitchType.getByValue(switchTypeValue);
        } else {
            targetTerminalId = status.getPhysicalTerminalId();
        }

        // getDialog() is null when the fragment is embedded rather than shown as a dialog.
        // requestFeature must run before the window content is set, which has not happened yet
        // while onCreateView runs.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Any dismissal, including the close button, success and CHOOSE_MASTER cancel, routes
            // through cancelUserSwitch, so receivers and pending retries never outlive the dialog.
            getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    cancelUserSwitch();
                }
            });
        }

        View mainView = inflater.inflate(R.layout.fragment_login, container, false);
        ButterKnife.bind(this, mainView);
        closeButton = mainView.findViewById(R.id.closeDialogButton);
        // Dismissing here fires the dismiss listener above, so closing also cancels a running
        // switch.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        buttonSaveName = (Button) mainView.findViewById(R.id.loginFragment_buttonSaveName);
        buttonSaveName.setOnClickListener(this);

        buttonClearEntries = (Button) mainView.findViewById(R.id.buttonClearEntries);
        buttonClearEntries.setOnClickListener(this);

        userNameView = (EditText) mainView.findViewById(R.id.textUsername);
        passwordView = (EditText) mainView.findViewById(R.id.textPassword);

        // Pre-fills the current login name. initUserSpinner may hide this field and overwrite its
        // text when the spinner selects an entry.
        userNameView.setText(status.getLoginUserName());
        userNameView.setOnClickListener(this);
        // Only the ACTION_DOWN of Enter is consumed. Enter in the username moves focus to the
        // password, and Enter in the password triggers the login button.
        userNameView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            passwordView.requestFocus();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        passwordView.setOnClickListener(this);
        passwordView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            buttonSaveName.performClick();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // Any focus change on the password runs showCheckPassword. If the show-password row is
        // hidden, it appears and the password text is cleared.
        passwordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                showCheckPassword();
            }
        });

        showPasswordCheckBox = (CheckBox) mainView.findViewById(R.id.showPasswordCheckBox);
        // Unchecked masks the password, and checked shows it as plain text via
        // HideReturnsTransformationMethod.
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (!checked) {
                    passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    passwordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });
        // Clicking anywhere on the row toggles the checkbox, which in turn switches the
        // transformation through the listener above.
        showPasswordLayout = mainView.findViewById(R.id.showPasswordLayout);
        showPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPasswordCheckBox.setChecked(!showPasswordCheckBox.isChecked());
            }
        });

        savedUsers = (Spinner) mainView.findViewById(R.id.savedUsersSpinner);
        // Must run after userNameView and showPasswordLayout are bound, because initUserSpinner
        // and its selection listener change both.
        initUserSpinner(savedUsers);

        // Disabling happens after the spinner setup, because initUserSpinner enables or disables
        // the spinner itself, and this call overrides it.
        if (!isEditable) {
            disableFormElements();
        }

        // Each automatic start stores the start time first, so ChangeUserResultReceiver's 30 s
        // timeout counts from here. At most one of these three branches matches.
        if (loginSwitchType == LoginSwitchType.VEHICLE_RADAR) {
            timestampLoginStart = System.currentTimeMillis();
            switchToAccountByVehicleRadar(targetMasterVehicleId, targetVehicleName);
        }

        if (loginSwitchType == LoginSwitchType.CHANGE_VEHICLE) {
            timestampLoginStart = System.currentTimeMillis();
            switchToVehicle();
        }

        if (loginSwitchType == LoginSwitchType.CHOOSE_MASTER) {
            timestampLoginStart = System.currentTimeMillis();
            switchToMaster(targetMasterVehicleId, targetVehicleName);
        }

        return mainView;
    }

    /**
     * Fills the spinner from the stored login entries and wires the selection that copies an
     * entry's credentials into the hidden text fields. With no entries, the spinner is disabled
     * and the username field is shown for manual input.
     */
    private void initUserSpinner(final Spinner savedUsers) {
        loginEntries = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedLoginEntryDao().getLoginEntries();
        int selectedItem = 0;
        if (loginEntries.size() == 0) {
            savedUsers.setEnabled(false);
            userNameView.setVisibility(View.VISIBLE);
        } else {
            userNameView.setVisibility(View.GONE);
        }
        final String[] items = new String[loginEntries.size()];
        final String loggedInUser = AppStatus.getInstance().getLoginUserName();
        // The logged-in user is preselected by position. If several entries hold the same name,
        // the last match wins, and with no match position 0 stays selected.
        if (loggedInUser != null) {
            for (int i = 0; i < loginEntries.size(); i++) {
                String user = loginEntries.get(i).getUser();
                items[i] = user;
                if (loggedInUser.equals(user)) {
                    selectedItem = i;
                }
            }

        } else if (loginEntries.size() > 0) {
            // With no logged-in user, a placeholder with id -1 is put at position 0. It is
            // selected by default, and choosing it copies the placeholder's name and stored
            // password into the fields.
            LoginEntry unknownUser = new LoginEntry();
            unknownUser.setUser(getString(R.string.unknown_account));
            unknownUser.set_id(-1l);
            loginEntries.add(0, unknownUser);
        }


        // The adapter gets the same list object the listener reads by index, so indices from
        // onItemSelected resolve to the entry shown.
        final UserSpinnerAdapter adapter = new UserSpinnerAdapter(getContext(), R.layout.farmpilot_spinner_item, loginEntries);
        adapter.setDropDownViewResource(R.layout.farmpilot_spinner_dropdown_item);
        savedUsers.setAdapter(adapter);
        savedUsers.setSelection(selectedItem);


        savedUsers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The last adapter position switches to manual entry by showing and clearing both
                // fields. For example, with three items, position 2 opens manual input, and
                // positions 0 and 1 copy that entry's user and password.
                if ((i + 1) == adapter.getCount()) {
                    userNameView.setVisibility(View.VISIBLE);
                    showPasswordLayout.setVisibility(View.VISIBLE);
                    userNameView.setText("");
                    passwordView.setText("");
                    userNameView.requestFocus();
                } else {
                    // For a stored entry the fields stay hidden and the show-password toggle is
                    // reset. This keeps the stored password masked while it is loaded into
                    // passwordView.
                    userNameView.setVisibility(View.GONE);
                    showPasswordLayout.setVisibility(View.GONE);
                    showPasswordCheckBox.setChecked(false);
                    LoginEntry selectedUser = loginEntries.get(i);
                    userNameView.setText(selectedUser.getUser());
                    passwordView.setText(selectedUser.getPassword());

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Null checks make repeated calls harmless. Clearing the fields lets the start methods
     * register fresh receivers on the next attempt.
     */
    private void unregisterReceiver() {
        if (cachedEventCountUpdateReceiver != null) {
            MyApplicationContext.getInstance().unregisterReceiver(cachedEventCountUpdateReceiver);
            cachedEventCountUpdateReceiver = null;
        }
        if (changeUserResultReceiver != null) {
            MyApplicationContext.getInstance().unregisterReceiver(changeUserResultReceiver);
            changeUserResultReceiver = null;
        }
    }


    /**
     * Turns each status broadcast into progress text for the running switch type, using the number
     * of events still queued. The name and type fields are updated in place when a receiver is
     * reused.
     */
    public class CachedEventCountUpdateReceiver extends BroadcastReceiver {

        private String name;
        private LoginSwitchType type;
        /**
         * Guards the CHOOSE_MASTER path so repeated status broadcasts with an empty queue send the
         * master command only once per receiver.
         */
        private boolean masterSwitchScheduled;

        public CachedEventCountUpdateReceiver(LoginSwitchType type, String name) {
            this.name = name;
            this.type = type;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive after the fragment is detached, and then getString and the
            // views are unusable.
            if (!isAdded()) {
                return;
            }

            Bundle bundle = intent.getExtras();
            // Bundle.getInt returns 0 for a missing key, so a status broadcast without the count
            // is treated as an empty queue.
            int cachedEventCount = bundle.getInt("farmpilot.message.status.cached.event.count");
            Log.d(getTag(), "waiting.... to switch user.... --> cachedEventCount: " + cachedEventCount);
            if (cachedEventCount == 0) {
                switch (type) {
                    case CHANGE_USER:
                        loginProgressText.setText(getString(R.string.config_change_user_running, name));
                        break;
                    case VEHICLE_RADAR:
                        loginProgressText.setText(getString(R.string.config_change_user_by_vehicle_running, name));
                        break;
                    case CHOOSE_MASTER:
                        // Once the queue is empty the master switch is committed, so cancelling is
                        // disabled. While events remain queued, the case below keeps it
                        // cancellable.
                        setCancelable(false);
                        if (!masterSwitchScheduled) {
                            masterSwitchScheduled = true;
                            switchToMaster(targetMasterVehicleId);
                        }
                        break;
                    case CHANGE_VEHICLE:
                        loginProgressText.setText(getString(R.string.config_change_vehicle_running, name));
                        break;
                }

            } else {
                switch (type) {
                    case CHANGE_USER:
                        loginProgressText.setText(getString(R.string.config_change_user_running_with_queue, name, "" + cachedEventCount));
                        break;
                    case VEHICLE_RADAR:
                        loginProgressText.setText(getString(R.string.config_change_user_by_vehicle_running_with_queue, name, "" + cachedEventCount));
                        break;
                    case CHOOSE_MASTER:
                        setCancelable(true);
                        loginProgressText.setText(getString(R.string.config_change_user_switch_to_master_with_queue, name, "" + cachedEventCount));
                        break;
                    case CHANGE_VEHICLE:
                        loginProgressText.setText(getString(R.string.config_change_vehicle_running_with_queue, name, "" + cachedEventCount));
                        break;
                }

            }

        }
    }


    /**
     * Handles the server's answer to a switch. It holds either credentials or a target vehicle id,
     * which decides whether success is followed by a master switch or a task-set load. Fields are
     * package-visible so the start methods can retarget a reused receiver.
     */
    public class ChangeUserResultReceiver extends BroadcastReceiver {

        Dialog dialog;
        String username;
        String password;

        String targetVehicleId;
        String targetTerminalId;

        /**
         * Credential form used by the CHANGE_USER path. With no target vehicle, success loads a
         * new task set.
         */
        public ChangeUserResultReceiver(Dialog dialog, String username, String password, String targetTerminalId) {
            this.dialog = dialog;
            this.username = username;
            this.password = password;
            this.targetVehicleId = null;
            this.targetTerminalId = targetTerminalId;
        }

        /**
         * Vehicle form used by the VEHICLE_RADAR, CHOOSE_MASTER and CHANGE_VEHICLE paths. A
         * non-null id makes success send a master switch for that vehicle.
         */
        public ChangeUserResultReceiver(Dialog dialog, String targetVehicleId, String targetTerminalId) {
            this.dialog = dialog;
            this.username = null;
            this.password = null;
            this.targetVehicleId = targetVehicleId;
            this.targetTerminalId = targetTerminalId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }

            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            // A missing code defaults to SERVER_ERROR. It is handled by the default branch, so it
            // leads to a retry rather than a failure.
            int changeUserResultCode = bundle.getInt("CHANGE_USER_RESULT_CODE", ChangeUserResult.SERVER_ERROR.getValue());
            ChangeUserResult changeUserResult = ChangeUserResult.getByValue(changeUserResultCode);
            switch (changeUserResult) {
                case TERMINAL_GUEST_HAS_NO_SETTLEMENT:
                    displayErrorMessage(getString(R.string.config_user_has_no_billing),
                            getString(R.string.config_change_user_error_title));

                    // Credential and billing failures are final. No retry is made, and the
                    // receivers are unregistered so later broadcasts are ignored.
                    resetLoginAttempt();
                    break;
                case WRONG_CREDENTIALS:
                    displayErrorMessage(getString(R.string.config_change_user_error_credentials),
                            getString(R.string.config_change_user_error_title));

                    resetLoginAttempt();
                    break;

                case LOGIN_SUCCESS:
                    // Success stores the new terminal id, reconnects, requests vehicle data and
                    // refreshes the favourites. It then clears the task filter before new task
                    // data arrives.
                    MyApplicationContext.getSharedPreferencesHandler().setGuestAccessExpired(false);
                    Toast.makeText(MyApplicationContext.getInstance(), R.string.config_change_user_success, Toast.LENGTH_LONG).show();
                    status.setTerminalId(targetTerminalId);

                    AppToServiceBroadcaster.sendConnectRequest();
                    AppToServiceBroadcaster.requestVehicleData();
                    MainActivity.getInstance().updateFavoriteViews();

                    //Clear Task-Cache
                    DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().resetFilter();

                    // The master switch and task-set load are both posted with a 1000 ms delay on
                    // their own local handlers. That delay gives the reconnect sent above a head
                    // start.
                    if (targetVehicleId != null) {
                        switchToMaster(targetVehicleId);
                    } else {
                        loadNewTaskset();
                    }

                    // Unregisters before dismissing, so the dismiss listener's cancelUserSwitch
                    // finds no receivers to remove.
                    resetLoginAttempt();

                    dialog.dismiss();
                    break;

                default:
                    // Any other result counts as transient. It retries until
                    // MAX_LOGIN_RETRIES_IF_BAD_NETWORK or LOGIN_TIMEOUT_MS is reached. For
                    // example, a start at t=0 and a failure at t=31000 shows the network error
                    // even if only four retries have run.
                    if (passedRetries >= MAX_LOGIN_RETRIES_IF_BAD_NETWORK
                            || (System.currentTimeMillis() - timestampLoginStart > LOGIN_TIMEOUT_MS)) {
                        displayErrorMessage(getString(R.string.config_change_user_error_no_network),
                                getString(R.string.config_change_user_error_title));

                        resetLoginAttempt();
                    } else {
                        // Dropping queued retries first keeps at most one retry pending, even if
                        // several failure broadcasts arrive close together.
                        retryHandler.removeCallbacksAndMessages(null);
                        retryHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The counter rises when the retry runs, not when it is scheduled,
                                // so a retry cancelled in between is not counted.
                                passedRetries++;

                                String retryMessage = MyApplicationContext.getInstance()
                                        .getString(R.string.config_login_retry_toast, passedRetries);
                                Toast.makeText(MyApplicationContext.getInstance(), retryMessage, Toast.LENGTH_LONG).show();
                                // The current loginSwitchType chooses the command. VEHICLE_RADAR
                                // repeats the whole start path, including its data removal and
                                // receiver retargeting, while the other types only resend their
                                // command.
                                switch (loginSwitchType) {
                                    case CHANGE_USER:
                                        AppToServiceBroadcaster.switchToAccount(username, password, targetTerminalId);
                                        break;
                                    case VEHICLE_RADAR:
                                        switchToAccountByVehicleRadar(targetMasterVehicleId, targetVehicleName);
                                        break;
                                    case CHOOSE_MASTER:
                                        switchToMaster(targetMasterVehicleId);
                                        break;
                                    case CHANGE_VEHICLE:
                                        AppToServiceBroadcaster.switchToVehicle(LoginFragment.this.targetTerminalId, targetTerminalGuid);
                                        break;
                                }

                            }
                        }, LOGIN_RETRY_DELAY_MS);
                    }
                    break;
            }
        }
    }


    /**
     * Used when the fragment is opened with the editable flag false. Every input, the toggle row
     * and the spinner stop taking user input, but an automatic switch still runs.
     */
    private void disableFormElements() {
        buttonSaveName.setEnabled(false);
        buttonClearEntries.setEnabled(false);
        userNameView.setEnabled(false);
        passwordView.setEnabled(false);
        showPasswordCheckBox.setEnabled(false);
        showPasswordLayout.setClickable(false);
        savedUsers.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        // One listener serves several views, so dispatch goes by view id. Clicks from other ids
        // are ignored.
        switch (v.getId()) {
            case R.id.loginFragment_buttonSaveName:
                onLoginClicked();
                break;
            case R.id.textPassword:
                showCheckPassword();
                break;
            case R.id.buttonClearEntries:
                onClearClicked();
                break;
            default:
        }
    }

    private void onClearClicked() {
        userNameView.setText("");
        passwordView.setText("");
    }

    /**
     * A null message hides the error text, and a null title restores the default title and colour.
     * Validation errors pass a null title, so the title turns red only for server failures.
     */
    private void displayErrorMessage(String errorMessage, String errorTitle) {
        if (errorMessage != null) {
            errorTextView.setText(errorMessage);
            errorTextView.setVisibility(View.VISIBLE);
        } else {
            errorTextView.setVisibility(View.GONE);
        }

        if (errorTitle != null) {
            loginTitle.setText(errorTitle);
            loginTitle.setBackgroundColor(getResources().getColor(R.color.error_red));
        } else {
            loginTitle.setText(R.string.title_login);
            loginTitle.setBackgroundColor(getResources().getColor(R.color.fp_blue_dark));
        }
    }

    private void hideErrorMessage() {
        errorTextView.setVisibility(View.GONE);
        loginTitle.setText(R.string.title_login);
        loginTitle.setBackgroundColor(getResources().getColor(R.color.fp_blue_dark));
    }

    /**
     * Validates the form, decides whether the account really changes, and starts the switch. A
     * change of user first wipes local data, unless unsent measure forms block it.
     */
    private void onLoginClicked() {

        hideErrorMessage();

        boolean formValidated = true;
        String errorMessage = "";

        String username = "";
        // A spinner selection always wins over the text field. The field is read only when the
        // spinner has no selected item, such as when there are no entries.
        if (savedUsers.getSelectedItem() != null) {
            username = ((LoginEntry) savedUsers.getSelectedItem()).getUser().trim();
        } else {
            username = userNameView.getText().toString().trim();
        }
        String password = passwordView.getText().toString();

        // if exactly one of the fields is empty, show error message
        if ((username.length() > 0 && password.length() > 0)
                || (username.length() == 0 && password.length() == 0)) {
            formValidated = true;
        } else {
            // Only one field is empty here. For example, user "anna" with an empty password marks
            // the password red and shows the password message; if only the user is empty, the user
            // message is shown instead.
            formValidated = false;
            if (password.length() == 0) {
                errorMessage = getString(R.string.config_password_empty);
                passwordView.setBackgroundResource(R.drawable.edit_txt_background_error);
            } else {
                passwordView.setBackgroundResource(R.drawable.edit_txt_background);
            }

            if (username.length() == 0) {
                errorMessage = getString(R.string.config_user_empty);
                userNameView.setBackgroundResource(R.drawable.edit_txt_background_error);
            } else {
                userNameView.setBackgroundResource(R.drawable.edit_txt_background);
            }
        }

        if (!formValidated) {
            displayErrorMessage(errorMessage, null);
            return;
        }

        // Starts the timeout window only after validation passes, so a rejected form never begins
        // an attempt.
        timestampLoginStart = System.currentTimeMillis();

        String oldUsername = AppStatus.getInstance().getLoginUserName();
        String oldTerminalGuid = AppStatus.getInstance().getTerminalGuid();

        boolean userChanged = false;

        // With a known previous user, any different name counts as a change. With no previous
        // user, it counts as a change only if a terminal GUID is already set.
        if (oldUsername != null) {
            userChanged = !oldUsername.equals(username);
        } else {
            userChanged = oldTerminalGuid != null;
        }

        if (userChanged) {
            // Checked before removeTaskset, which deletes every measure form. If unsent forms
            // exist, only the dialog appears and no switch is started.
            List<MeasureForm> unsendMeasureForms = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao()
                    .getAllMeasureFormsNotSubmitted();
            if (unsendMeasureForms != null && unsendMeasureForms.size() > 0) {
                DialogUtil.showUnsubmittedMeasureFormsDialog(unsendMeasureForms);
            } else {
                // Order matters: running jobs are finished and stored before the task set, maps,
                // messages and archive data are removed. Then the settings are flagged for reset
                // and the switch is sent.
                stopRunningRecords();
                removeTaskset();
                removeKmlData();
                removeMessagingData();
                removeArchiveData();
                resetSettings();
                switchToAccount(username, password);

                TaskHandler.getInstance().broadcastMapOverlayRefresh();
            }
        } else {
            switchToAccount(username, password);
        }
        // Runs on every path past validation, including when the unsent-forms dialog blocks the
        // switch.
        hideKeyBoard();
    }

    /**
     * Delays the task-set load by 1000 ms on a handler created for this call. cancelUserSwitch
     * clears only retryHandler, so it does not stop this post.
     */
    private void loadNewTaskset() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Add new data to App
                TaskSetHandler.getInstance().loadTaskSet(null);
            }
        }, 1000);
    }

    /**
     * Sends only the master command, after 1000 ms. It is reached from the status receiver once
     * the queue is empty, from a successful result with a vehicle id, and from CHOOSE_MASTER
     * retries.
     */
    private void switchToMaster(final String masterVehicleId) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // send switch master command to server
                AppToServiceBroadcaster.sendSwitchMaster(masterVehicleId);
            }
        }, 1000);
    }

    /**
     * Vehicle-radar path: finishes running jobs and removes task and archive data before sending,
     * so the new account starts without them. The receivers are registered before the command is
     * sent, so its answer is not missed.
     */
    private void switchToAccountByVehicleRadar(String masterVehicleId, String vehicleName) {
        showProgress(getString(R.string.config_change_user_by_vehicle_running, vehicleName));

        stopRunningRecords();
        removeTaskset();
        removeArchiveData();
        // Set on every switch path before the command goes out.
        MyApplicationContext.getSharedPreferencesHandler().setHasNeverSeenBackendSettingsBefore(true);

        startDisplayingQueueCount(vehicleName);
        startListeningForUserChange(masterVehicleId);

        // Asks for a connection status broadcast, which prompts the first progress update from
        // CachedEventCountUpdateReceiver.
        AppLocalBroadcaster.broadRequestConnectionStatusIntent();

        // send change user command to server
        AppToServiceBroadcaster.switchToAccountByVehicleRadar(masterVehicleId, targetTerminalId);
    }

    /**
     * Prepares the master switch without sending it. CachedEventCountUpdateReceiver sends it once
     * the reported queue count reaches zero.
     */
    private void switchToMaster(final String masterVehicleId, String vehicleName) {
        showProgress(getString(R.string.config_change_user_switch_to_master, vehicleName));

        removeTaskset();
        MyApplicationContext.getSharedPreferencesHandler().setHasNeverSeenBackendSettingsBefore(true);

        startDisplayingQueueCount(vehicleName);
        startListeningForUserChange(masterVehicleId);

        AppLocalBroadcaster.broadRequestConnectionStatusIntent();
    }

    /**
     * Vehicle-change path. It keeps account data and removes only the task set, and its receiver
     * carries no target vehicle, so success loads a new task set.
     */
    private void switchToVehicle() {
        showProgress(getString(R.string.config_change_vehicle_running, targetVehicleName));

        removeTaskset();
        MyApplicationContext.getSharedPreferencesHandler().setHasNeverSeenBackendSettingsBefore(true);

        startDisplayingQueueCount(targetVehicleName);
        startListeningForUserChange();

        AppLocalBroadcaster.broadRequestConnectionStatusIntent();

        // send change vehicle command to server
        AppToServiceBroadcaster.switchToVehicle(targetTerminalId, targetTerminalGuid);
    }


    /**
     * Credential path. The entry is saved or updated before the server answers, so even a rejected
     * password is stored for the spinner.
     */
    private void switchToAccount(String username, String password) {
        // Must be set before startDisplayingQueueCount, which copies loginSwitchType into the
        // status receiver.
        loginSwitchType = LoginSwitchType.CHANGE_USER;
        showProgress(getString(R.string.config_change_user_running, username));
        status.setTerminalName(status.getTerminalId());
        AppLocalBroadcaster.broadcastTitleUpdate();
        // Persist in DB
        DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedLoginEntryDao()
                .updateOrCreateLoginEntry(username, password);

        MyApplicationContext.getSharedPreferencesHandler().setHasNeverSeenBackendSettingsBefore(true);

        startDisplayingQueueCount(username);
        // Registers for results with the credentials, so a retry can resend the same username and
        // password.
        startListeningForUserChange(username, password);
        AppLocalBroadcaster.broadRequestConnectionStatusIntent();

        AppToServiceBroadcaster.switchToAccount(username, password, targetTerminalId);
    }

    /**
     * A reused receiver is retargeted for a credential login, with its target vehicle cleared,
     * instead of registering a second receiver for the same intent.
     */
    private void startListeningForUserChange(String username, String password) {
        if (changeUserResultReceiver == null) {
            changeUserResultReceiver = new ChangeUserResultReceiver(getDialog(), username, password, targetTerminalId);
            IntentFilter changeUserResultIntent = new IntentFilter("farmpilot.change.user.result.intent");
            ContextCompat.registerReceiver(MainActivity.getInstance().getApplicationContext(),
                    changeUserResultReceiver, changeUserResultIntent, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            changeUserResultReceiver.password = password;
            changeUserResultReceiver.username = username;
            changeUserResultReceiver.targetVehicleId = null;
            changeUserResultReceiver.targetTerminalId = null;
        }
    }

    /**
     * Reuses or creates the result receiver for the radar and master paths. The terminal id is
     * kept from creation, and the vehicle id drives the master switch after success.
     */
    private void startListeningForUserChange(String targetVehicleId) {
        if (changeUserResultReceiver == null) {
            changeUserResultReceiver = new ChangeUserResultReceiver(getDialog(), targetVehicleId, targetTerminalId);
            IntentFilter changeUserResultIntent = new IntentFilter("farmpilot.change.user.result.intent");
            ContextCompat.registerReceiver(MainActivity.getInstance().getApplicationContext(),
                    changeUserResultReceiver, changeUserResultIntent, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            changeUserResultReceiver.password = null;
            changeUserResultReceiver.username = null;
            changeUserResultReceiver.targetVehicleId = targetVehicleId;
        }
    }

    /**
     * Used by CHANGE_VEHICLE. The explicit (String) null cast selects the vehicle-id constructor
     * over the credential one.
     */
    private void startListeningForUserChange() {
        if (changeUserResultReceiver == null) {
            changeUserResultReceiver = new ChangeUserResultReceiver(getDialog(), (String) null, targetTerminalId);
            IntentFilter changeUserResultIntent = new IntentFilter("farmpilot.change.user.result.intent");
            ContextCompat.registerReceiver(MainActivity.getInstance().getApplicationContext(),
                    changeUserResultReceiver, changeUserResultIntent, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            changeUserResultReceiver.password = null;
            changeUserResultReceiver.username = null;
            changeUserResultReceiver.targetVehicleId = null;
        }
    }

    /**
     * Shows queue progress under the given name. A reused receiver takes the current name and
     * loginSwitchType, but its masterSwitchScheduled flag is not reset.
     */
    private void startDisplayingQueueCount(String name) {
        if (cachedEventCountUpdateReceiver == null) {
            cachedEventCountUpdateReceiver = new CachedEventCountUpdateReceiver(loginSwitchType, name);
            IntentFilter statusIntentFilter = new IntentFilter("farmpilot.status.intent");
            ContextCompat.registerReceiver(MainActivity.getInstance().getApplicationContext(),
                    cachedEventCountUpdateReceiver, statusIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            cachedEventCountUpdateReceiver.name = name;
            cachedEventCountUpdateReceiver.type = loginSwitchType;
        }
    }

    /**
     * Bound to the cancel button, and also run by the dismiss listener and onStop, so it must
     * tolerate repeated calls. The null-checked unregisterReceiver does.
     */
    @OnClick(R.id.cancelLoginButton)
    void cancelUserSwitch() {
        unregisterReceiver();

        hideProgress();

        // A master switch has no cancel command, so the dialog is simply closed. The other types
        // tell the service to abort the pending change.
        if (loginSwitchType == LoginSwitchType.CHOOSE_MASTER) {
            retryHandler.removeCallbacksAndMessages(null);
            dismiss();
        } else {
            retryHandler.removeCallbacksAndMessages(null);
            AppToServiceBroadcaster.cancelChangeUser();
        }
    }

    /**
     * Uses the activity's input method service and the username field's window token. If the
     * service is unavailable, nothing happens.
     */
    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(userNameView.getWindowToken(), 0);
        }
    }

    /**
     * Reveals the show-password row only when it is hidden, and wipes the password at the same
     * moment. A stored password loaded from the spinner is never shown in plain text.
     */
    private void showCheckPassword() {
        if (showPasswordLayout.getVisibility() == View.GONE) {
            showPasswordLayout.setVisibility(View.VISIBLE);
            passwordView.setText("");
        }
    }

    /**
     * Ends an attempt after success or a final failure. It unregisters both receivers, restores
     * the form, and resets the retry counter and start-time sentinel for the next attempt.
     */
    private void resetLoginAttempt() {
        unregisterReceiver();

        hideProgress();

        status.setTerminalName(status.getTerminalId());
        passedRetries = 0;
        timestampLoginStart = Long.MAX_VALUE;
    }

    /**
     * Keeps the cancel and close buttons in step with the dialog's cancellable flag. It relies on
     * both views being bound, so it works only after onCreateView.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        cancelLoginButton.setEnabled(cancelable);
        closeButton.setEnabled(cancelable);
    }

    /**
     * Only sets a flag in shared preferences; the reset itself is performed where that flag is
     * read.
     */
    private void resetSettings() {
        MyApplicationContext.getSharedPreferencesHandler().setSettingsReset(true);
    }

    /**
     * Removes every stored KML file and placemark from device memory.
     */
    private void removeKmlData() {
        DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlFileDao().deleteAll();
        DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlPlacemarkDao().deleteAll();

    }

    private void removeMessagingData() {
        DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedMessageDao().deleteAll();
    }

    /**
     * Clears customers, farms, part fields and their points from the archive database.
     */
    private void removeArchiveData() {
        DaoFactoryIsoXml.getInstanceArchive().getExtendedCustomerDao().deleteAll();
        DaoFactoryIsoXml.getInstanceArchive().getExtendedFarmDao().deleteAll();
        DaoFactoryIsoXml.getInstanceArchive().getExtendedPartfieldDao().deleteAll();
        DaoFactoryIsoXml.getInstanceArchive().getExtendedPartfieldPointDao().deleteAll();
    }

    /**
     * Removes the in-app task set, deletes all measure form templates and forms, and clears the
     * vehicle tracking handler. Callers that must keep unsent forms check for them first.
     */
    private void removeTaskset() {
        // Remove old Data from App
        TaskSetHandler.getInstance().removeTaskSetFromApp();
        DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormTemplateDao().deleteAll();
        DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().deleteAll();
        // Clear NewVehicleTracking Handler
        NewVehicleTrackingHandler.getInstance().clear();
    }

    /**
     * Closes each job still in state RUNNING. The service is told to stop timing, and the job is
     * stored as FINISHED with the current time as its end.
     */
    private void stopRunningRecords() {
        List<JobRecord> runningJobList = DaoFactoryJobXml.getInstance()
                .getExtendedJobRecordDao().getJobRecordByState("RUNNING");
        for (JobRecord job : runningJobList) {
            AppToServiceBroadcaster.timeStop(job);

            job.setState("FINISHED");
            job.setEndTime(Calendar.getInstance().getTime());
            DaoFactoryJobXml.getInstance().getExtendedJobRecordDao().insertOrReplace(job);
        }
        MainActivity.getInstance().updateWorkStatusDisplay();
        AppLocalBroadcaster.broadcastTitleUpdate();
    }

    /**
     * Hides the form (INVISIBLE keeps its layout space) and shows the progress panel with the
     * given text.
     */
    private void showProgress(String progress) {
        loginContainer.setVisibility(View.INVISIBLE);
        loginProcessContainer.setVisibility(View.VISIBLE);
        loginProgressText.setText(progress);
    }

    private void hideProgress() {
        loginContainer.setVisibility(View.VISIBLE);
        loginProcessContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Leaving the screen cancels any running switch, so no receiver or retry keeps acting on a
     * stopped fragment.
     */
    @Override
    public void onStop() {
        super.onStop();
        cancelUserSwitch();
    }
}
