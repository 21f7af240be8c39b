package de.garbenor.farmpilot.app.service;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * holds the connection status and notifies registered listeners on changes
 */
public class ConnectionStatusProperty {
	private FarmpilotConnectionStatus connectionStatus;
	protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	public ConnectionStatusProperty(FarmpilotService farmpilotService) {
		
		this.addPropertyChangeListener(new ConnectionPropertyChangeListener(farmpilotService));
		
		// Set directly, so no change is fired for the initial state.
		this.connectionStatus = FarmpilotConnectionStatus.INITIAL;
	}

	public FarmpilotConnectionStatus getConnectionStatus() {
		return this.connectionStatus;
	}

	/** 
	 * sets the new connection status and fires a property change to the observers
	 * @param connectionStatus 
	 */
	public void setConnectionStatus(FarmpilotConnectionStatus connectionStatus) {
		this.connectionStatus = connectionStatus;
		// The old value "-" never equals an enum name, so every call fires, even when the status
		// repeats; a null status throws here.
		propertyChangeSupport.firePropertyChange("MyConnectionProperty", "-", connectionStatus.name());
	}
	
	public void addPropertyChangeListener(PropertyChangeListener propertyListener) {
		this.propertyChangeSupport.addPropertyChangeListener(propertyListener);
	}

}
