/*
 * Sends a ping to the server about once a minute by chaining one-shot alarms. startPinging
 * schedules the first alarm, and each broadcast received enqueues a ping event request with the
 * service and schedules the next alarm. If the service has been collected, onReceive returns
 * without rescheduling, which ends the chain. Broadcasts reach onReceive only while this receiver
 * is registered for FARMPILOT_PING_ACTION.
 */
package de.garbenor.farmpilot.app.service.periodic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.garbenor.farmpilot.app.service.FarmpilotService;
import de.garbenor.farmpilot.app.utils.JSONUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class ServerPingSender extends BroadcastReceiver{

    public static final String FARMPILOT_PING_ACTION = "farmpilot.ping";
    /**
     * Held weakly so that this receiver does not keep the service alive.
     */
    private WeakReference<FarmpilotService> weakServiceReference;
    private static final int SERVER_PING_INTERVALL_MS = 60000;

    public ServerPingSender(FarmpilotService service)
    {
        super();
        this.weakServiceReference = new WeakReference<FarmpilotService>(service);
    }

    public void startPinging(){
        scheduleNextPing(weakServiceReference.get());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(getClass().getName(), "onReceive");

        FarmpilotService service = weakServiceReference.get();
        if(service==null)
            return;

        service.enqueueServerRequest("farmpilot.ping.answer.received.intent", JSONUtils.createPingEventJSON());

        scheduleNextPing(service);
    }

    private void scheduleNextPing(Context context){
        // Request code 0 with FLAG_UPDATE_CURRENT yields one matching pending intent for this
        // action, so a new alarm replaces a pending one rather than adding a second.
        PendingIntent pintent = PendingIntent.getBroadcast(context, 0, new Intent( FARMPILOT_PING_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();

        // Add SERVER_PING_INTERVALL_MS milliseconds to the calendar
        cal.add(Calendar.MILLISECOND, SERVER_PING_INTERVALL_MS);

        // RTC_WAKEUP fires at wall-clock time now + 60,000 ms and wakes the device; set() is
        // one-shot, which is why onReceive schedules the next ping.
        alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),pintent);
    }
}
