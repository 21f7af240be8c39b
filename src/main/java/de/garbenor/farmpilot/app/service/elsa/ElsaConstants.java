/*
 * Holds the string constants shared with the ELSA app: the action the service listens for, the
 * reply actions, the server event commands used when queueing requests, the keys read from the
 * message bundle, and the message type values compared against its type key.
 */
package de.garbenor.farmpilot.app.service.elsa;

public class ElsaConstants {
	// intents
	public static final String ELSA_INTENT = "de.garbenor.farmpilot.app.service.SEND_ELSA_EVENT";
	/**
	 * The reply actions are broadcast with the original message bundle attached, and receivers
	 * must match these exact spellings.
	 */
	public static final String ELSA_EVENT_RECIVED_INTENT = "ELSA_EVENT_RECIVED";
	public static final String ELSA_EVENT_FAILED_INTENT = "ELSA_EVENT_FAILED";

	// farmpilot server event commands
	public static final String ELSA_LOADING_POINT_SERVER_INTENT = "de.farmpilot.elsa.loading.point";
	/**
	 * These command strings become the command of a ServerRequest; ElsaMessageHandler only queues
	 * the loading point command.
	 */
	public static final String ELSA_LOADING_FINISHED_SERVER_INTENT = "de.farmpilot.elsa.loading.finished";

	// message bundle key-value identifiers
	public static final String ELSA_MESSAGE_TYPE = "elsa.message.type";
	/**
	 * Key of the nested Bundle inside the intent extras; every other elsa.message.bundle key
	 * below, and the message type key, is read from that nested bundle and not from the extras
	 * directly.
	 */
	public static final String ELSA_MESSAGE_BUNDLE_ID = "elsa.message.bundle";
	public static final String ELSA_MESSAGE_BUNDLE_TASKSET_ID = "elsa.message.bundle.taskset.id";
	public static final String ELSA_MESSAGE_BUNDLE_JOB_ID = "elsa.message.bundle.job.id";
	/**
	 * ElsaMessageHandler reads each key as a String except revision, which it reads with getInt,
	 * and split load weight, which it reads with getDouble.
	 */
	public static final String ELSA_MESSAGE_BUNDLE_IMEI_OR_KFZ = "elsa.message.bundle.imeiOrKfz";
	public static final String ELSA_MESSAGE_BUNDLE_REVISION = "elsa.message.bundle.revision";
	public static final String ELSA_MESSAGE_BUNDLE_DELIVERY_NO = "elsa.message.bundle.delivery.no";
	public static final String ELSA_MESSAGE_BUNDLE_DELIVERY_ADDRESS = "elsa.message.bundle.delivery.address";
	public static final String ELSA_MESSAGE_BUNDLE_LOADING_DATE = "elsa.message.bundle.loading.date";
	public static final String ELSA_MESSAGE_BUNDLE_LOADING_TIME = "elsa.message.bundle.loading.time";
	public static final String ELSA_MESSAGE_BUNDLE_LATITUDE = "elsa.message.bundle.latitude";
	public static final String ELSA_MESSAGE_BUNDLE_LONGITUDE = "elsa.message.bundle.longitude";
	public static final String ELSA_MESSAGE_BUNDLE_LOADER_ID = "elsa.message.bundle.loader.id";
	public static final String ELSA_MESSAGE_BUNDLE_LOADER_NAME = "elsa.message.bundle.loader.name";
	public static final String ELSA_MESSAGE_BUNDLE_LOADER_DEVICE = "elsa.message.bundle.loader.device";
	public static final String ELSA_MESSAGE_BUNDLE_SPLIT_LOAD_WEIGHT = "elsa.message.bundle.split.load.weight";
	public static final String ELSA_MESSAGE_BUNDLE_TRUCK_IMEI = "elsa.message.bundle.truck.imei";

	/**
	 * The carrier keys are read into the same loading point parameters as the keys above.
	 */
	public static final String ELSA_MESSAGE_BUNDLE_CARRIER_ID = "elsa.message.bundle.carrier.id";
	public static final String ELSA_MESSAGE_BUNDLE_CARRIER_NAME = "elsa.message.bundle.carrier.name";

	// message type values
	public static final String ELSA_MESSAGE_TYPE_LOADING_POINT = "elsa.message.type.loading.point";
	/**
	 * Only the loading point type produces a server request; a finished message or any other
	 * non-null type is acknowledged without one.
	 */
	public static final String ELSA_MESSAGE_TYPE_LOADING_FINISHED = "elsa.message.type.loading.finished";

}
