/*
 * Asks for delivery note addresses through AppToServiceBroadcaster once at start and then again
 * after each hour of sleep (60 * 60 * 1000 = 3,600,000 ms) until cancel() is called; the flag is
 * read only between sleeps, so a cancel takes effect once the current sleep ends.
 */
package de.garbenor.farmpilot.app.service.periodic;

import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;

public class DeliveryNotesAdressesUpdateThread extends Thread {
    private static final String LOGTAG = DeliveryNotesAdressesUpdateThread.class.getName();
    private static final int DELIVERY_NOTE_ADDRESS_REQUEST_INTERVALL = 60*60*1000;
    private volatile boolean isCanceled;

    public void cancel(){
        this.isCanceled = true;
    }
    public boolean isCanceled(){
        return this.isCanceled;
    }

    public void run(){

        while(!isCanceled()){
            AppToServiceBroadcaster.requestDeliveryNotesAddresses();
            try {
                sleep(DELIVERY_NOTE_ADDRESS_REQUEST_INTERVALL);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
