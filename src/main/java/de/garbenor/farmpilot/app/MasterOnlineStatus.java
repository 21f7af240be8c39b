/*
 * Turns a status string into a constant, ignoring case.
 */
package de.garbenor.farmpilot.app;

public enum MasterOnlineStatus {

	ONLINE("ONLINE") ,OFFLINE("OFFLINE");
	
	String value;
	
	private MasterOnlineStatus(String value) {
		this.value = value;
	}
	
	/**
	 * A null or unknown value matches nothing and returns null.
	 */
	public static MasterOnlineStatus getStatusByValue(String value) {
		for (MasterOnlineStatus status : MasterOnlineStatus.values()) {
			if (status.getValue().equalsIgnoreCase(value)) {
				return status;
			}
		}
		return null;
	}
	
	public String getValue() {
		return value;
	}
}
