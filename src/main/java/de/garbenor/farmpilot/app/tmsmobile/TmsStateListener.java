/*
 * Callback through which TmsMobileHelper reports every state change.
 */
package de.garbenor.farmpilot.app.tmsmobile;

public interface TmsStateListener {
	public void onStateChanged(TmsState state);
}
