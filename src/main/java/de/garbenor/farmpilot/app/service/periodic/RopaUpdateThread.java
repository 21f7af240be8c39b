/*
 * Polls the ROPA machine connection while it is enabled in shared preferences. Each pass creates a
 * fresh MachineDataCollector, requests five values (AdBlue, area, bunker, diesel, engine speed),
 * each tagged with its DDI code, and sends an alive signal. Each response listener registers one
 * expected entry when it is created, adds a rounded value on success and skips the entry on
 * failure, so the collector can write the round once all five have answered. Passes are spaced by
 * the recording interval while the service is connected and by the offline setting, in seconds,
 * otherwise.
 */
package de.garbenor.farmpilot.app.service.periodic;

import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.ropa.RopaConnection;
import de.garbenor.farmpilot.app.ropa.RopaResponse;
import de.garbenor.farmpilot.app.service.FarmpilotService;

import java.lang.ref.WeakReference;

public class RopaUpdateThread extends Thread{
    private static final String LOGTAG = RopaUpdateThread.class.getName();
    private volatile boolean isCanceled;
    private WeakReference<FarmpilotService> weakServiceReference;



    public RopaUpdateThread(FarmpilotService service)
    {
        super();
        this.weakServiceReference = new WeakReference<FarmpilotService>(service);
    }

    public void cancel() {
        this.isCanceled = true;
    }

    public boolean isCanceled() {
        return this.isCanceled;
    }

    public void run() {
        AppStatus status = AppStatus.getInstance();

        while (!isCanceled()) {
            FarmpilotService service;

            if ((service = weakServiceReference.get()) == null)
                break;

            if(MyApplicationContext.getSharedPreferencesHandler().isRopaConnectionEnabled()) {
                // A new collector for each pass keeps the answers of different rounds apart.
                MachineDataCollector machineDataCollector = new MachineDataCollector();

                RopaConnection.getAdBlue(getResponseListener("58002", machineDataCollector));
                RopaConnection.getArea(getResponseListener("116", machineDataCollector));
                RopaConnection.getBunker(getResponseListener("58001", machineDataCollector));
                RopaConnection.getDiesel(getResponseListener("394", machineDataCollector));
                RopaConnection.getEngineSpeed(getResponseListener("390", machineDataCollector));
                // Set only after all five listeners exist, since creating each one raises the
                // expected count. The write happens here if every answer has already arrived,
                // otherwise on the last answer.
                machineDataCollector.setIsInnitialized(true);

                sendAlive();
            }

            try {

                if (service.isConnected()) {
                    sleep(status.getRecordingIntervalMs());
                } else {
                    sleep(MyApplicationContext.getSharedPreferencesHandler().getOfflineIntervallOfPositionDetection() * 1000);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The expected count is raised while the listener is built, before the request is sent, so the
     * entry is already counted even if the answer comes back at once.
     */
    private RopaConnection.OnResponseListener getResponseListener(final String ddi, final MachineDataCollector machineDataCollector) {
        machineDataCollector.waitForOneMoreDataEntry();
        return new RopaConnection.OnResponseListener() {
            @Override
            public void onResponse(RopaResponse response) {
                try {
                    String value;
                    switch (ddi) {
                        case "58002":
                            // Values are rounded to whole numbers by getRoundedNumber and turned
                            // into strings.
                            value = "" + getRoundedNumber(response.getAdBlue());
                            break;
                        case "116":
                            value = "" + getRoundedNumber(response.getArea());
                            break;
                        case "58001":
                            value = "" + getRoundedNumber(response.getBunker());
                            break;
                        case "394":
                            // Diesel and engine speed are rounded first and then multiplied by
                            // 1000, so "12.6" gives 13 and then "13000".
                            value = "" + getRoundedNumber(response.getDiesel()) * 1000;
                            break;
                        case "390":
                            value = "" + getRoundedNumber(response.getEngineSpeed()) * 1000;
                            break;
                        default:
                            // Not reached by the five listeners built in run, which all use one of
                            // the codes above.
                            value = "missing implementation in farmpilot app";
                            break;
                    }
                    machineDataCollector.addData(ddi, value, response.getVersionNumber(), response.getVehicleIdentificationNumber());
                } catch (NumberFormatException e) {
                    machineDataCollector.skipOneDataEntry();
                    Log.e(LOGTAG, "failed to parse ropa response " + response, e);
                }
            }

            @Override
            public void onError(Exception e) {
                // A failed request also lowers the expected count so that the round is not left
                // waiting.
                machineDataCollector.skipOneDataEntry();
                Log.e(LOGTAG, "Failed to DDI "+ddi+" from ROPA:", e);
            }

        };
    }

    /**
     * Rounds half up via Math.round: "2.5" gives 3 and "-2.5" gives -2; null is treated like a
     * parse failure.
     */
    private long getRoundedNumber(String numStr) throws NumberFormatException {
        if(numStr==null)
            throw new NumberFormatException("input was null");
        else
            return Math.round(Double.parseDouble(numStr));
    }

    private void sendAlive(){
        // Only failures of the alive call are logged; its response is ignored.
        RopaConnection.alive(new RopaConnection.OnResponseListener() {
            @Override
            public void onResponse(RopaResponse response) {}

            @Override
            public void onError(Exception e) {
                Log.e(LOGTAG, "Failed to send ROPA alive signal:", e);
            }
        });
    }
}
