package de.garbenor.farmpilot.app.service;

/**
 * Constant names are sent as the status extra, so renaming one changes what receivers get.
 */
public enum FarmpilotConnectionStatus {
	INITIAL,
	CONNECTING, CONNECTED, SENDING_CACHED_EVENTS, CONNECTION_TERMINATED, WAITING_FOR_NETWORK, 
	WRONG_CREDENTIALS, FAILED_TO_CONNECT_UNKNOWN_REASON, ACCES_DENIED;
	
	/**
	 * @param status
	 * @return true if some kind connection fault or failure occurred
	 */
	public static boolean isConnectionFailure(FarmpilotConnectionStatus status) {
		// Same as isConnectionFault plus WRONG_CREDENTIALS; ACCES_DENIED, INITIAL and CONNECTING
		// match none of these checks.
		return status == WRONG_CREDENTIALS || status == CONNECTION_TERMINATED || status == FAILED_TO_CONNECT_UNKNOWN_REASON || status == WAITING_FOR_NETWORK;
	}
	
	/**
	 * @param status
	 * @return true if connection is up
	 */
	public static boolean isConnected(FarmpilotConnectionStatus status){
		return status == CONNECTED || status == SENDING_CACHED_EVENTS;
	}

	/**
	 * @param status
	 * @return true if connection was lost
	 */
	public static boolean isConnectionFault(FarmpilotConnectionStatus status) {
		return status == CONNECTION_TERMINATED || status == FAILED_TO_CONNECT_UNKNOWN_REASON || status == WAITING_FOR_NETWORK;
	}
}
