/*
 * Send states, each carrying German status text for display through getText.
 */
package de.garbenor.farmpilot.app.tmsmobile;

public enum TmsState {
	READY("Bereit"), SENDING("wird übertragen..."), SEND_SUCCESS(
			"Übertragung erfolgreich"), SEND_FAILED(
			"Übertragung fehlgeschlagen"), NOT_BONDED(
			"Bitte erst das Bluetooth-Gerät mit dem Namen 'TEST-PC' koppeln.");

	TmsState(String txt) {
		this.text = txt;
	}

	/**
	 * Set once per constant by the constructor.
	 */
	String text;

	public String getText() {
		return text;
	}

}
