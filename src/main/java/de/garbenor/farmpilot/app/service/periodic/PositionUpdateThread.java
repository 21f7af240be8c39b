/*
 * Collects position reports and passes them to the service in batches. A location listener stores
 * each fix as the last position in shared preferences. Each pass of the loop builds a position
 * JSON, keeps it if it is new and the app is not locked, and joins all kept entries into one
 * server request once the status update interval has passed since the last batch. A pass lasts the
 * recording interval while the service is connected and the offline setting, in seconds,
 * otherwise. The loop stops on cancel or once the service is collected, then removes the listener.
 */
package de.garbenor.farmpilot.app.service.periodic;

import android.location.Location;
import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.service.FarmpilotService;
import de.garbenor.farmpilot.app.service.database.ServerRequest;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.fieldmap.location.LocationChangedListener;
import de.garbenor.farmpilot.fieldmap.location.LocationProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PositionUpdateThread extends Thread{

    private static final String LOGTAG = PositionUpdateThread.class.getName();
    private LocationChangedListener locationChangedListener;
    private volatile boolean isCanceled = false;
    private WeakReference<FarmpilotService> weakServiceReference;
    /**
     * Time of the last enqueued batch in ms; starting at 0 sends the first nonempty batch at once.
     */
    private long lastBatchSended = 0;
    /**
     * Pending position JSON strings, used only from run and from addBatchToQue, which run calls.
     */
    private List<String> requestList = new ArrayList<>();

    public PositionUpdateThread(FarmpilotService service)
    {
        super();
        this.weakServiceReference = new WeakReference<FarmpilotService>(service);
    }

    public void cancel() {
        this.isCanceled = true;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void run() {
        AppStatus status = AppStatus.getInstance();

        startListeningForLocationChanges();

        while (!isCanceled) {
            FarmpilotService service;

            if((service = weakServiceReference.get())==null)
                break;

            try{
                String sendableJSON = AppToServiceBroadcaster.createPositionSendJson(MyApplicationContext.getInstance());
                // A null JSON is taken to mean the fine location permission is missing; the pass
                // waits one recording interval and tries again.
                if(sendableJSON==null) {
                    Log.w(LOGTAG, "Missing Permission ACCESS_FINE_LOCATION");
                    sleep(status.getRecordingIntervalMs());
                    continue;
                }

                // A string equal to a pending entry is not added twice, and nothing is collected
                // while the app is locked.
                if( !requestList.contains(sendableJSON) && !isAppLocked())
                    requestList.add(sendableJSON);

                // Example: with an update interval of 60,000 ms and the last batch at t, a pass at
                // t + 60,000 with pending entries sends them.
                if(   ((System.currentTimeMillis()-lastBatchSended) >= status.getUpdateIntervalMs())
                      && requestList.size() > 0 )
                {
                    addBatchToQue();
                }

                if(service.isConnected())
                {
                    sleep(status.getRecordingIntervalMs());
                }
                else
                {
                    // The preference is given in seconds, hence * 1000; for example 30 becomes
                    // 30,000 ms.
                    sleep(MyApplicationContext.getSharedPreferencesHandler().getOfflineIntervallOfPositionDetection()*1000);
                }
            }
            catch(Exception e)
            {
                Log.e(LOGTAG, "PositionUpdateThread: ", e);
            }

        }

        LocationProvider.getInstance().removeLocationChangedListener(locationChangedListener);
        locationChangedListener = null;
    }


    private void startListeningForLocationChanges() {
        locationChangedListener = new LocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                    MyApplicationContext.getSharedPreferencesHandler().setLastPosition(location);
            }
        };

        LocationProvider.getInstance().addLocationChangedListener(locationChangedListener);
    }

    private void addBatchToQue(){
        FarmpilotService service = weakServiceReference.get();

        String batchString = "";

        for(String string : requestList){
            // Entries are joined with the -----BATCH----- separator and nothing before the first
            // one, giving A-----BATCH-----B.
            if(batchString.length() > 0)
                batchString += "-----BATCH-----";

            batchString += string;
        }

        // If enqueueing throws, the list and the timestamp stay as they are, so the same entries
        // are tried again on a later pass.
        service.enqueueServerRequest(new ServerRequest("farmpilot.position.sended.intent", batchString));

        requestList.clear();
        lastBatchSended = System.currentTimeMillis();
    }

    private boolean isAppLocked() {
        return MyApplicationContext.getSharedPreferencesHandler().isAppLocked();
    }
}
