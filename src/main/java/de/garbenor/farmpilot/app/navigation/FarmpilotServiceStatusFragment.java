/*
 * Shows a status header made of a title line, a connection status bar, a login error line and
 * daily mobile and wifi traffic bars. onCreate registers four non-exported broadcast receivers on
 * the application context, and onDestroy unregisters them. Each receiver triggers one refresh:
 * updateStatusDisplay, updateTitle or updateTrafficProgresses. All of these write to view fields
 * that are assigned only in onCreateView, so a refresh needs the view to exist. The currentWorker
 * field is shared state: the running-job query and the work-start broadcast both write it, and the
 * title reads it.
 */
package de.garbenor.farmpilot.app.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryJobXml;
import de.garbenor.farmpilot.app.greendao.generatedJob.JobRecord;
import de.garbenor.farmpilot.app.service.FarmpilotConnectionStatus;
import de.garbenor.farmpilot.app.utils.NetworkUtil;
import de.garbenor.farmpilot.app.utils.TrafficMonitorUtil;

import java.util.List;

public class FarmpilotServiceStatusFragment extends Fragment
{
    private final static String LOGTAG = FarmpilotServiceStatusFragment.class.getName();

    /**
     * A count above 50 colours the sending-cached-events bar orange, and 50 or fewer colours it
     * green.
     */
    private final static int CACHE_COUNT_LIMIT_TO_DISPLAY_ORANGE_STATUS_BAR = 50;

    /**
     * Each receiver is null while unregistered, which is what keeps onCreate from registering it
     * twice and lets onDestroy unregister it once.
     */
    private GeneralStatusUpdateReceiver generalStatusUpdateReceiver;
    private TitleUpdateReceiver titleUpdateReceiver;
    private TrafficUpdateReceiver trafficUpdateReceiver;
    private WorkStartReceiver workStartReceiver;

    private TextView generalStatus;

    private TextView loginStatus;

    private TextView vehicleName;

    private View trafficProgressContainer;

    private ProgressBar mobileTrafficProgress;
    private TextView mobileTrafficText;

    private ProgressBar wifiTrafficProgress;
    private TextView wifiTrafficText;

    /**
     * Worker name appended to the title, or null when there is not exactly one worker to show.
     */
    private String currentWorker = null;


    public FarmpilotServiceStatusFragment()
    {

    }



    /**
     * Both bars are refreshed first, because the container's visibility is decided from theirs: it
     * stays visible if either bar is visible and is GONE otherwise.
     */
    private void updateTrafficProgresses()
    {
        updateMobileTrafficProgress();
        updateWifiTrafficProgress();
        if(mobileTrafficProgress.getVisibility() == View.VISIBLE
                || wifiTrafficProgress.getVisibility() == View.VISIBLE)
            trafficProgressContainer.setVisibility(View.VISIBLE);
        else
            trafficProgressContainer.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.service_status, container, false);

        generalStatus = (TextView) view.findViewById(R.id.service_general_status);
        loginStatus = (TextView) view.findViewById(R.id.service_login_status);
        vehicleName = (TextView) view.findViewById(R.id.header_vehicle_name);
        trafficProgressContainer = (View) view.findViewById(R.id.traffic_progress_container);
        // The traffic views must be initialised before updateTitle, because setVehicleName reads
        // mobileTrafficProgress to pick the text size.
        initMobileTrafficProgressView(view);
        initWifiTrafficProgressView(view);
        // Sets the title as soon as the view exists, without waiting for onResume.
        updateTitle();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (generalStatusUpdateReceiver == null)
        {
            generalStatusUpdateReceiver = new GeneralStatusUpdateReceiver();
            IntentFilter intentFilter = new IntentFilter("farmpilot.status.intent");
            // Registration uses the application context, so it outlives the fragment's view; only
            // onDestroy removes it. RECEIVER_NOT_EXPORTED restricts delivery to broadcasts from
            // this app.
            ContextCompat.registerReceiver(MainActivity.getInstance().getApplicationContext(), generalStatusUpdateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (titleUpdateReceiver == null)
        {
            titleUpdateReceiver = new TitleUpdateReceiver();
            IntentFilter intentFilter = new IntentFilter("title.update.intent");
            ContextCompat.registerReceiver(MainActivity.getInstance().getApplicationContext(), titleUpdateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if(trafficUpdateReceiver == null)
        {
            trafficUpdateReceiver = new TrafficUpdateReceiver();
            IntentFilter intentFilter = new IntentFilter("TRAFFIC_UPDATE_INTENT");
            ContextCompat.registerReceiver(MainActivity.getInstance().getApplicationContext(), trafficUpdateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if(workStartReceiver == null)
        {
            workStartReceiver = new WorkStartReceiver();
            IntentFilter intentFilter = new IntentFilter("NEW_JOBRECORD_START_INTENT");
            ContextCompat.registerReceiver(MainActivity.getInstance().getApplicationContext(), workStartReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Traffic is refreshed before the title so that setVehicleName sees the current visibility
        // of the mobile bar when choosing the font size.
        updateTrafficProgresses();
        updateTitle();
    }

    /**
     * Takes the employee of the running job record as current worker,
     * if there is exactly one record with status "RUNNING".
     */
    private void readCurrentWorkerFromDB()
    {
        List<JobRecord> jobRecords = DaoFactoryJobXml.getInstance().getExtendedJobRecordDao().getJobRecordByState("RUNNING");
        // A null result leaves currentWorker unchanged, for example a name set by
        // WorkStartReceiver. Zero running records, or two or more, clear it.
        if(jobRecords != null)
        {
            if (jobRecords.size() == 1)
                currentWorker = jobRecords.get(0).getEmployeeName();
            else
                currentWorker = null;
        }
    }

    /**
     * Builds the terminal name, then the role, then the worker. For example, terminal "T1" as a
     * slave of master "M" with worker "W" gives "T1 (" + slave_vehicle_from + "M) - W". A master
     * gets its label in brackets, and a slave whose master name is null gets no bracket at all.
     */
    public void updateTitle()
    {
        readCurrentWorkerFromDB();

        AppStatus appStatus = AppStatus.getInstance();

        StringBuilder vehicleNameMessage = new StringBuilder();
        vehicleNameMessage.append( appStatus.getTerminalName());

        if(appStatus.isMaster())
        {
            vehicleNameMessage.append(" (");
            vehicleNameMessage.append(getResources().getString(R.string.status_master_vehicle));
            vehicleNameMessage.append(")");
        }
        else if(appStatus.isSlave() && appStatus.getMasterName() != null)
        {
            vehicleNameMessage.append(" (");
            vehicleNameMessage.append(getResources().getString(R.string.slave_vehicle_from));
            vehicleNameMessage.append(appStatus.getMasterName());
            vehicleNameMessage.append(")");
        }

        if(currentWorker != null)
        {
            vehicleNameMessage.append(" - ");
            vehicleNameMessage.append(currentWorker);
        }

        setVehicleName(vehicleNameMessage.toString());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (generalStatusUpdateReceiver != null)
        {
            // Each receiver is nulled after unregistering, so a later onCreate on the same
            // instance would register it again.
            MainActivity.getInstance().getApplicationContext().unregisterReceiver(generalStatusUpdateReceiver);
            generalStatusUpdateReceiver = null;
        }

        if (titleUpdateReceiver != null)
        {
            MainActivity.getInstance().getApplicationContext().unregisterReceiver(titleUpdateReceiver);
            titleUpdateReceiver = null;
        }

        if(trafficUpdateReceiver != null)
        {
            MainActivity.getInstance().getApplicationContext().unregisterReceiver(trafficUpdateReceiver);
            trafficUpdateReceiver = null;
        }

        if(workStartReceiver != null)
        {
            MainActivity.getInstance().getApplicationContext().unregisterReceiver(workStartReceiver);
            workStartReceiver = null;
        }
    }

    private void setGeneralStatusByResIds(int textId, int textColor)
    {
        // textColor is a colour resource id and is resolved to a colour value here, unlike
        // setGeneralStatus, which takes the value itself.
        setGeneralStatus(getResources().getString(textId), getResources().getColor(textColor));
    }

    private void setGeneralStatus(String text, int color)
    {
        // Null or empty text hides the bar without applying the colour, so whatever colour
        // argument is passed then has no effect.
        if (text == null || "".equals(text))
            generalStatus.setVisibility(View.GONE);
        else
        {
            generalStatus.setText(text);
            generalStatus.setBackgroundColor(color);
            generalStatus.setVisibility(View.VISIBLE);
        }
    }

    private void setLoginStatus(int textId, boolean isError)
    {
        setLoginStatus(getResources().getString(textId), isError);
    }

    private void setLoginStatus(String text, boolean isError)
    {
        // The text is shown only for errors; otherwise the line is hidden and the text is ignored.
        if (isError == false)
            loginStatus.setVisibility(View.GONE);
        else
        {
            loginStatus.setText(text);
            loginStatus.setVisibility(View.VISIBLE);
        }
    }

    private void setVehicleName(String text)
    {
        // A replacement device gets an extra resource suffix after a space.
        if (MyApplicationContext.getInstance().getSharedPreferencesHandler().isReplacementDevice())
        {
            StringBuilder vehicleStatusReplacement = new StringBuilder();
            vehicleStatusReplacement.append(text).append(" ")
                    .append(MainActivity.getInstance().getResources().getString(R.string.device_replacement_name_addition_in_header));

            text = vehicleStatusReplacement.toString();
        }

        // If mobileTrafficProgress is visible, Text would be to long
        if(mobileTrafficProgress.getVisibility() == View.VISIBLE)
            vehicleName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_smaller));
        else
            vehicleName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_default));

        vehicleName.setText(text);
    }

    /**
     * For CONNECTING, FAILED_TO_CONNECT_UNKNOWN_REASON, CONNECTION_TERMINATED and
     * WAITING_FOR_NETWORK, the same text is shown green when the device is online and orange when
     * it is offline.
     */
    private void updateStatusDisplay(FarmpilotConnectionStatus status, int cachedEventCount)
    {
        switch (status)
        {
            case INITIAL:
                setGeneralStatusByResIds(R.string.service_status_initial, R.color.fp_blue);
                break;
            case CONNECTING:
                if (NetworkUtil.isOnline(MainActivity.getInstance()))
                    setGeneralStatusByResIds(R.string.service_status_connecting, R.color.fp_green);
                else
                    setGeneralStatusByResIds(R.string.service_status_connecting, R.color.fp_orange);
                break;
            case CONNECTED:
                // CONNECTED hides both the status bar and the login line and unlocks the app.
                setGeneralStatus("", R.color.fp_green);
                MyApplicationContext.getInstance().getSharedPreferencesHandler().setIsAppLocked(false);
                setLoginStatus("", false);
                break;
            case SENDING_CACHED_EVENTS:
                // The count picks the plural form and is also the format argument. For example, 51
                // cached events give an orange bar and 50 give a green one.
                String connectionStatus = getResources().getQuantityString(R.plurals.service_status_connected_sending_cached_events, cachedEventCount, cachedEventCount);

                if(cachedEventCount > CACHE_COUNT_LIMIT_TO_DISPLAY_ORANGE_STATUS_BAR)
                    setGeneralStatus(connectionStatus, getResources().getColor(R.color.fp_orange));
                else
                    setGeneralStatus(connectionStatus, getResources().getColor(R.color.fp_green));
                break;
            case FAILED_TO_CONNECT_UNKNOWN_REASON:
                if (NetworkUtil.isOnline(MainActivity.getInstance()))
                    setGeneralStatusByResIds(R.string.service_status_unknown_reason, R.color.fp_green);
                else
                    setGeneralStatusByResIds(R.string.service_status_unknown_reason, R.color.fp_orange);
                break;
            case WRONG_CREDENTIALS:
                // Wrong credentials unlock the app but show both a red bar and the login error
                // line.
                MyApplicationContext.getInstance().getSharedPreferencesHandler().setIsAppLocked(false);
                setGeneralStatusByResIds(R.string.service_status_wrong_credentials, R.color.fp_red);
                setLoginStatus(R.string.service_status_wrong_credentials, true);
                break;
            case CONNECTION_TERMINATED:
                if (NetworkUtil.isOnline(MainActivity.getInstance()))
                    setGeneralStatusByResIds(R.string.service_status_connection_terminated, R.color.fp_green);
                else
                    setGeneralStatusByResIds(R.string.service_status_connection_terminated, R.color.fp_orange);
                break;
            case WAITING_FOR_NETWORK:
                if (NetworkUtil.isOnline(MainActivity.getInstance()))
                    setGeneralStatusByResIds(R.string.service_status_wait_for_internet, R.color.fp_green);
                else
                    setGeneralStatusByResIds(R.string.service_status_wait_for_internet, R.color.fp_orange);
                break;
            case ACCES_DENIED:
                // Access denied locks the app while the bar stays green; the lock itself is
                // applied by the checkScreenLockedStatus call below.
                setGeneralStatusByResIds(R.string.service_status_acces_denied, R.color.fp_green);
                MyApplicationContext.getInstance().getSharedPreferencesHandler().setIsAppLocked(true);
                break;
            // Other statuses leave the display as it is, but the lock check below still runs.
            default:
                // don't change anything
                break;
        }

        // Runs after every case, so lock flag changes made above take effect immediately.
        MainActivity.getInstance().checkScreenLockedStatus();
    }

    private void updateMobileTrafficProgress()
    {
        // On API levels below 23 the bar and its text are always hidden.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (TrafficMonitorUtil.getInstance().isMobileTrafficLimitSet())  //Max traffic is set
            {
                long wastedData = TrafficMonitorUtil.getInstance().getMobileNetworkTrafficForToday();
                long maxData = TrafficMonitorUtil.getInstance().getMaxDailyTraffic();
                // Bytes are converted to whole megabytes by integer division, truncating; for
                // example, 1,572,864 bytes become 1 MB. The bar's maximum and progress use these
                // truncated values.
                int wastedData_mb = (int) ((wastedData / 1024) / 1024);
                int maxData_mb = (int) ((maxData / 1024) / 1024);

                mobileTrafficProgress.setMax(maxData_mb);
                mobileTrafficProgress.setProgress(wastedData_mb);
                mobileTrafficProgress.setVisibility(View.VISIBLE);

                mobileTrafficText.setText(getContext().getString(R.string.mobile_wasted_traffic, "" + wastedData_mb, "" + maxData_mb));
                mobileTrafficText.setVisibility(View.VISIBLE);


                // Change barColor based on wastedData

                double usedDataInPercent = (100d / (double) maxData) * (double) wastedData;
                final int color, alertColor, warningColor;

                alertColor   = ContextCompat.getColor(getContext(), R.color.fp_red);
                warningColor = ContextCompat.getColor(getContext(), R.color.fp_orange);
                color        = ContextCompat.getColor(getContext(), R.color.alwaysWhite);


                if (usedDataInPercent > 80.0)
                {
                    mobileTrafficProgress.setProgressTintList(ColorStateList.valueOf(alertColor));
                }
                else if (usedDataInPercent > 60.0)
                {
                    mobileTrafficProgress.setProgressTintList(ColorStateList.valueOf(warningColor));
                }
                else
                {
                    mobileTrafficProgress.setProgressTintList(ColorStateList.valueOf(color));
                }
            }
            else
            {
                mobileTrafficProgress.setVisibility(View.GONE);
                mobileTrafficText.setVisibility(View.GONE);
            }
        }
        else
        {
            mobileTrafficProgress.setVisibility(View.GONE);
            mobileTrafficText.setVisibility(View.GONE);
        }
    }

    /**
     * Updates Wifi Traffic ProgressView
     */
    public void updateWifiTrafficProgress()
    {
        // The wifi bar checks the same mobile limit flag and scales against the same daily maximum
        // as the mobile bar, so it appears and disappears together with it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (TrafficMonitorUtil.getInstance().isMobileTrafficLimitSet())  //Max traffic is set
            {
                long wastedData = TrafficMonitorUtil.getInstance().getWifiNetworkTrafficForToday();
                long maxData = TrafficMonitorUtil.getInstance().getMaxDailyTraffic();
                // Converted to whole megabytes with truncation, exactly as in the mobile variant.
                int wastedData_mb = (int) ((wastedData / 1024) / 1024);
                int maxData_mb = (int) ((maxData / 1024) / 1024);

                wifiTrafficProgress.setMax(maxData_mb);
                wifiTrafficProgress.setProgress(wastedData_mb);
                wifiTrafficProgress.setVisibility(View.VISIBLE);

                wifiTrafficText.setText(getContext().getString(R.string.wifi_wasted_traffic, "" + wastedData_mb, "" + maxData_mb));
                wifiTrafficText.setVisibility(View.VISIBLE);


                // Change barColor based on wastedData

                double usedDataInPercent = (100d / (double) maxData) * (double) wastedData;
                final int color, alertColor, warningColor;

                alertColor   = ContextCompat.getColor(getContext(), R.color.fp_red);
                warningColor = ContextCompat.getColor(getContext(), R.color.fp_orange);
                color        = ContextCompat.getColor(getContext(), R.color.alwaysWhite);


                if (usedDataInPercent > 80.0)
                {
                    wifiTrafficProgress.setProgressTintList(ColorStateList.valueOf(alertColor));
                }
                else if (usedDataInPercent > 60.0)
                {
                    wifiTrafficProgress.setProgressTintList(ColorStateList.valueOf(warningColor));
                }
                else
                {
                    wifiTrafficProgress.setProgressTintList(ColorStateList.valueOf(color));
                }
            }
            else
            {
                wifiTrafficProgress.setVisibility(View.GONE);
                wifiTrafficText.setVisibility(View.GONE);
            }
        }
        else
        {
            wifiTrafficProgress.setVisibility(View.GONE);
            wifiTrafficText.setVisibility(View.GONE);
        }
    }

    /**
     * Initializes Mobile Traffic ProgressView by finding matching Views from resources and setting visibility
     * @param view
     */
    public void initMobileTrafficProgressView(View view)
    {
        // findViewById
        mobileTrafficProgress = (ProgressBar) view.findViewById(R.id.mobileTrafficProgress);
        mobileTrafficText = (TextView) view.findViewById(R.id.mobileTrafficText);

        // Set if visible
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            mobileTrafficProgress.setVisibility(View.GONE);
            mobileTrafficText.setVisibility(View.GONE);
        }
    }

    /**
     * Initializes Wifi Traffic ProgressView by finding matching Views from resources and setting visibility
     * @param view
     */
    public void initWifiTrafficProgressView(View view)
    {
        // findViewById
        wifiTrafficProgress = (ProgressBar) view.findViewById(R.id.wifiTrafficProgress);
        wifiTrafficText = (TextView) view.findViewById(R.id.wifiTrafficText);


        // Set if visible
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            wifiTrafficProgress.setVisibility(View.GONE);
            wifiTrafficText.setVisibility(View.GONE);
        }
    }



    /* inner classes */
    public class GeneralStatusUpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            // The status arrives as the name of an enum constant, and a missing event count reads
            // as 0.
            String statusValue = extras.getString("farmpilot.message.status.value");
            int cachedEventCount = extras.getInt("farmpilot.message.status.cached.event.count");
            try
            {
                FarmpilotConnectionStatus status = FarmpilotConnectionStatus.valueOf(statusValue);
                updateStatusDisplay(status, cachedEventCount);
            }
            catch (IllegalArgumentException e)
            {
                // A name that matches no constant is only logged, and the display is left
                // unchanged.
                Log.e(LOGTAG, "QueueCountReciver: unknown status " + statusValue);
            }
        }
    }

    public class TitleUpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateTitle();
        }
    }

    public class TrafficUpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                TrafficMonitorUtil.getInstance().isDailyVolumenExhausted();
            }

            // Recomputes both bars and the container on every traffic broadcast.
            updateTrafficProgresses();
        }
    }

    public class WorkStartReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The extra is cast to String[]. One name becomes the current worker, any other count
            // clears it, and a missing extra keeps the current value.
            Object content = intent.getExtras().get("EMPLOYEE_NAMES");
            if(content != null)
            {
                String[] workers = (String[]) content;
                if (workers.length == 1)   // only a single worker is shown
                    currentWorker = workers[0];
                else
                    currentWorker = null;
            }

            // updateTitle re-reads running job records first, so when that query returns a list,
            // its result replaces the value set above.
            updateTitle();
        }
    }
}
