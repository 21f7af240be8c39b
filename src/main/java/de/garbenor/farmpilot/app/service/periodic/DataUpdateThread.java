/*
 * Runs a background loop that asks the service side for fresh data through AppToServiceBroadcaster
 * for as long as the thread is not canceled and the service can still be reached through a weak
 * reference. Each pass first checks whether job data is due. If the service reports a connection,
 * the pass then requests member and vehicle data and sleeps for the status update interval;
 * otherwise it sleeps 30 seconds. Exceptions thrown in a pass are logged and the loop carries on.
 */
package de.garbenor.farmpilot.app.service.periodic;

import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.members.NewTrackedVehicle;
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler;
import de.garbenor.farmpilot.app.service.FarmpilotService;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;

import java.lang.ref.WeakReference;
import java.util.Date;

public class DataUpdateThread extends Thread{
    /**
     * Pause between passes while the service is offline, in milliseconds.
     */
    private static final long ONLINE_CHECK_INTERVAL_MS = 30000;
    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, the largest age the time accounting data may
     * reach before all activity XML is requested again.
     */
    public static final int JOB_DATA_UPDATE_INTERVAL_MS = 24 * 60 * 60 * 1000;

    private static final String LOGTAG = DataUpdateThread.class.getName();

    /**
     * Held weakly so this thread does not keep the service alive; once the service is collected,
     * the loop condition fails and run ends.
     */
    private WeakReference<FarmpilotService> weakServiceReference;
    private volatile boolean isCanceled;
    /**
     * Starts at 20 so the very first call already passes the >= 10 test; after that the counter
     * runs 1..10 again, so the check happens on calls 1, 11, 21 and so on.
     */
    private int jobDataCheckIndex = 20;

    public void cancel() {
        this.isCanceled = true;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public DataUpdateThread(FarmpilotService service)
    {
        super();
        this.weakServiceReference = new WeakReference<FarmpilotService>(service);
    }

    public void run() {
        AppStatus status = AppStatus.getInstance();
        FarmpilotService service;

        while (!isCanceled && (service = weakServiceReference.get())!=null){
            try {

                checkForJobDataUpdate();

                if(service.isConnected())
                {
                    requestDataUpdates(status);

                    sleep(status.getUpdateIntervalMs());
                }
                else
                {
                    sleep(ONLINE_CHECK_INTERVAL_MS);
                }
            }
            catch(Exception e)
            {
                Log.e(LOGTAG, "DataUpdateThread: ", e);
            }

        }
    }

    private void checkForJobDataUpdate() {
        if(jobDataCheckIndex >=10) {
            jobDataCheckIndex = 0;
            Date lastUpdateTime = AppStatus.getInstance().getTimeAccountingLastUpdateTime();

            // A request goes out when no update time is known yet or the last one is more than a
            // day old, for example a last update at t checked at t + 86,400,001 ms.
            if (lastUpdateTime == null || lastUpdateTime.getTime() + JOB_DATA_UPDATE_INTERVAL_MS < System.currentTimeMillis()) {
                AppToServiceBroadcaster.getActivityXmlForallUsers();
            }
        }
        jobDataCheckIndex++;
    }

    /**
     * The three requests are independent, so one pass may send none, some or all of them.
     */
    private void requestDataUpdates(AppStatus status) {
        if(status.isMaster() || status.isSlave() || status.getIsProcessMember())
        {
            AppToServiceBroadcaster.getMemberPositions();
        }

        if(MyApplicationContext.getSharedPreferencesHandler().isShowAllVehicles())
        {
            AppToServiceBroadcaster.getAllMemberPositions();
        }

        NewTrackedVehicle trackedVehicle = NewVehicleTrackingHandler.getInstance().getTrackedVehicle();
        if(trackedVehicle != null) {
            AppToServiceBroadcaster.getVehicleTrackingData(trackedVehicle.getTerminalGUId());
        }
    }
}
