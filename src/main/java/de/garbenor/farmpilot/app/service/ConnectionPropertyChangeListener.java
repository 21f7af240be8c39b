package de.garbenor.farmpilot.app.service;

import android.content.Intent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

/**
 * listen for connection status changes and send this status to gui layer.<br/>
 * is a observer for observer pattern.  
 */
public class ConnectionPropertyChangeListener implements PropertyChangeListener {

	/** reference of calling service */
	private WeakReference<FarmpilotService> weakServiceReference;
	
	/**
	 * Held weakly so this listener, kept by the change support, does not keep the service alive.
	 */
	public ConnectionPropertyChangeListener(FarmpilotService service) {
		this.weakServiceReference = new WeakReference<FarmpilotService>(service);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {

		FarmpilotService service = weakServiceReference.get();
		// After the service is collected, changes are dropped without a broadcast.
		if(service == null) return;
		
		// The status is read from the service; the event's own values are ignored.
		FarmpilotConnectionStatus status = service.getConnectionStatus();
		
		/* send status to other app components via android intents*/
		Intent statusIntent = new Intent();
		statusIntent.setAction(FarmpilotIntents.FARMPILOT_GENERAL_STATUS_INTENT);
		statusIntent.putExtra(FarmpilotIntents.FARMPILOT_STATUS_VALUE, status.name());
		
		/* put the amount of stored events to the intent */
		int cachedEventCount = service.getRequestQueueSize();
		statusIntent.putExtra(FarmpilotIntents.FARMPILOT_STATUS_CACHED_EVENT_COUNT, cachedEventCount);
		
		// Only receivers in this app package get the broadcast.
		statusIntent.setPackage("de.garbenor.farmpilot.app");
		service.sendBroadcast(statusIntent);
	}

}
