/*
 * Collects the string constants the app's components share for broadcast intents: action names
 * that senders set with setAction and receivers filter on, and extra keys that carry values inside
 * those intents. Nothing is computed here; the class only gives each string one home, so both
 * sides of a broadcast use the same text. For example, the connection status listener sets
 * FARMPILOT_GENERAL_STATUS_INTENT as the action and puts FARMPILOT_STATUS_VALUE and
 * FARMPILOT_STATUS_CACHED_EVENT_COUNT as extras, so a receiver reading those two keys gets the
 * status name and the queue size.
 */
package de.garbenor.farmpilot.app.service;

/**
 * Holds only public static final Strings, which the Java compiler inlines into every class that
 * reads them, so a changed value reaches those classes only when they are recompiled as well.
 */
public class FarmpilotIntents {

	/**
	 * Action names are compared as exact, case-sensitive strings, so the value and not the field
	 * name decides which receivers match; keep every action value distinct from the others.
	 */
	public final static String SHUTDOWN_FARMPILOT_SERVICE = "farmpilot.service.shutdown.intent";
	public final static String CANCEL_SHUTDOWN_FARMPILOT_SERVICE = "cancel.farmpilot.service.shutdown.intent";
	public final static String CHANGE_USER_INTENT = "farmpilot.change.user.intent";
	public final static String CANCEL_CHANGE_USER_INTENT = "farmpilot.cancel.change.user.intent";
	public final static String CHANGE_USER_BY_VEHICLE_RADAR_INTENT = "farmpilot.change.user.by.vehicle.radar.intent";
	public final static String CHANGE_USER_RESULT_CODE = "CHANGE_USER_RESULT_CODE";
	public final static String CHANGE_USER_RESULT_INTENT = "farmpilot.change.user.result.intent";
	
	public final static String CHANGE_VEHICLE_INTENT = "farmpilot.change.vehicle.intent";
	/**
	 * Action of the broadcast the connection status listener builds on each status change; because
	 * the property fires with an old value of "-", which never equals a status name, it is sent
	 * even when the status is set to the value it already had.
	 */
	public final static String FARMPILOT_GENERAL_STATUS_INTENT = "farmpilot.status.intent";
	public final static String FARMPILOT_GENERAL_STATUS_REQUEST_INTENT = "farmpilot.status.request.intent";
	public final static String FARMPILOT_CONNECTED_INTENT = "farmpilot.connected.intent";
	
	public final static String FARMPILOT_MESSAGE_STATUS_SENDED_INTENT = "farmpilot.message.status.sended";
	public final static String FARMPILOT_MESSAGE_RECEIVED_INTENT = "farmpilot.message.received.intent";
	public final static String FARMPILOT_NEW_TASKDATA_RECEIVED_INTENT = "farmpilot.newtaskdata.received.intent";
	public final static String FARMPILOT_NEW_JOBDATA_RECEIVED_INTENT = "farmpilot.newactivitydata.received.intent";
	public final static String INCREMENTAL_UPDATE_RECEIVED_INTENT = "farmpilot.tasksetupdate.received.intent";
	public final static String FARMPILOT_NEW_MEASUREDATA_RECEIVED_INTENT = "farmpilot.newmeasuredata.received.intent";
	public final static String TASKSET_DOWNLOAD_ACKNOWLEDGED_INTENT = "farmpilot.tasksetdownload.acknowledged.intent";
	public final static String FARMPILOT_PING_ANSWER_RECEIVED_INTENT = "farmpilot.ping.answer.received.intent";
	public final static String FARMPILOT_STATUS_CODE_RECEIVED_FROM_TIME_CONSUMING_REQUEST_INTENT = "farmpilot.statuscode.recived.from.time.consuming.request.intent";
	public final static String FARMPILOT_CREATE_MAIL_ORDER_SENDED_INTENT = "farmpilot.createmailorder.sended.intent";	
	public final static String FARMPILOT_CHOOSE_MASTER_FINISHED_INTENT = "farmpilot.choose.master.finished.intent";
	
	public final static String MASTERDATA_UPDATE_FINISHED_INTENT = "farmpilot.masterdataupdate.finished.intent";
	
	public final static String FARMPILOT_POSITION_SENDED_INTENT = "farmpilot.position.sended.intent";
	public final static String FARMPILOT_GEOFENCE_VIOLATION_INTENT = "farmpilot.geofence.violation.intent";
	public final static String FARMPILOT_GEOFENCE_VIOLATION_FORM_SENDED_INTENT = "farmpilot.geofence.violation.form.sended.intent";
	public final static String FARMPILOT_VEHICLE_DATA_SENDED_INTENT = "farmpilot.vehicledata.sended.intent";
	public final static String FARMPILOT_START_ACTIVITY_RECEIVED_INTENT = "farmpilot.start.activity.received.intent";
	public final static String FARMPILOT_STOP_ACTIVITY_RECEIVED_INTENT = "farmpilot.stop.activity.received.intent";
	public final static String FARMPILOT_GET_APPROVED_VEHICLE_POSITIONS_INTENT = "farmpilot.getapprovedvehiclepositions.received.intent";
	
	/**
	 * Extra keys from here on live inside one intent's extras, so they only need to differ from
	 * the other keys put into the same intent, not from the action names.
	 */
	public final static String EVENT_RESULT = "eventResult";
	public final static String EVENT_COMMAND = "command";
	public final static String EVENT_SUCCESS = "eventSuccess";
	public final static String EVENT_OBJECT = "object";
	public final static String EVENT_STATUS_CODES = "statusCodes";
	public final static String EVENT_DATA = "data";
	public final static String EVENT_VALUES = "values";
	public final static String EVENT_RESULT_LIST = "resultList";
	public final static String EVENT_EVDATA = "eventData";
	/**
	 * This key and TERMINAL_GUID differ only in letter case; extras keys are case-sensitive, so a
	 * value put under one is not found under the other.
	 */
	public final static String EVENT_TERMINALGUID = "terminalGUId";
	public final static String TERMINAL_GUID = "terminalGuid";
	public final static String TERMINAL_ID = "terminalId";
	
	
	public final static String LATITUDE = "latitude";
	public final static String LONGITUDE = "longitude";
	
	public final static String BIGSIZE_EVENTRESULT = "bigsize_eventresult";
	public final static String UPDATE_RESULT_KEY = "TASK_UPDATE_EVENT_KEY";
	
	public final static String USERNAME = "username";
	public final static String PASSWORD = "password";
	
	/**
	 * String extra holding FarmpilotConnectionStatus.name(), e.g. "CONNECTED"; a receiver can turn
	 * it back with valueOf, which throws for any string that is not a constant name.
	 */
	public final static String FARMPILOT_STATUS_VALUE = "farmpilot.message.status.value";
	/**
	 * Int extra holding the service's request queue size at the moment of the change, so it is 0
	 * when the queue is empty.
	 */
	public final static String FARMPILOT_STATUS_CACHED_EVENT_COUNT = "farmpilot.message.status.cached.event.count";
	public final static String FARMPILOT_DISTRICTS_RECEIVED_INTENT = "farmpilot.districts.received.intent";
	public final static String FARMPILOT_CROP_TYPES_RECEIVED_INTENT= "farmpilot.crop.types.received.intent"; 
	public final static String FARMPILOT_KEYWORDS_RECEIVED_INTENT = "farmpilot.keywords.received.intent"; 
	
	public final static String FARMPILOT_DISTRICTS_UPDATE_RECEIVED_INTENT = "farmpilot.districts.update.received.intent";
	public final static String FARMPILOT_CROP_TYPES_UPDATE_RECEIVED_INTENT= "farmpilot.crop.types.update.received.intent"; 
	public final static String FARMPILOT_KEYWORDS_UPDATE_RECEIVED_INTENT = "farmpilot.keywords.update.received.intent"; 
	public final static String FARMPILOT_SPC_STATUS_RECEIVED_INTENT= "farmpilot.spc.status.received.intent"; 
	public final static String FARMPILOT_SPC_HISTORY_RECEIVED_INTENT= "farmpilot.spc.history.received.intent"; 
	public final static String FARMPILOT_SPC_STRUCTURE_RECEIVED_INTENT= "farmpilot.spc.structure.received.intent"; 

	public final static String FARMPILOT_STATUS_CODE_RECEIVED_INTENT = "farmpilot.statuscode.received.intent";
	public final static String FARMPILOT_SEND_EVENT_INTENT = "farmpilot.send.event.intent";
	
	public final static String FARMPILOT_ATTACHMENT_DOWNLOADED_INTENT = "farmpilot.task.attachment.downloading";
	public final static String FARMPILOT_UPDATE_TIMELINE = "farmpilot.update.timeline";
	public final static String FARMPILOT_UPDATE_TIMELINE_UPDATE_LABEl = "farmpilot.update.timeline.last.update";
	
	/**
	 * Action and payload key of the queue guard unlock broadcast; the RELEASE_GUARD values below
	 * are uppercase tokens rather than dotted names like the actions.
	 */
	public final static String QUEUE_GUARD_UNLOCK_INTENT = "quue.guard.unlock.signal";
	public final static String QUEUE_GUARD_UNLOCK_PAYLOAD = "quue.guard.unlock.payload";
	
	/**
	 * Field name and value differ here; receivers only ever see "RELEASE_GUARD_MESSAGE_ALL", so
	 * compare against this constant rather than a literal built from the field name.
	 */
	public final static String RELEASE_GUARD_ALL = "RELEASE_GUARD_MESSAGE_ALL";
	public final static String RELEASE_GUARD_TASKSETDOWNLOAD= "RELEASE_GUARD_TASKSETDOWNLOAD";
	public final static String RELEASE_GUARD_MESSAGE_DOWNLOAD= "RELEASE_GUARD_MESSAGE_DOWNLOAD";
	public final static String RELEASE_GUARD_INC_UPDATE= "RELEASE_GUARD_INC_UPDATE";
	public final static String RELEASE_GUARD_GET_DAY_TOUR_LIST= "RELEASE_GUARD_GET_DAY_TOUR_LIST";
	public final static String RELEASE_GUARD_MASTERDATA_UPDATE= "RELEASE_GUARD_MASTERDATA_UPDATE";
	public final static String RELEASE_GUARD_PARTNERDATA_UPDATE= "RELEASE_GUARD_PARTNERDATA_UPDATE";
	
	public final static String JUMP_IS_ANIMATED = "jump.is.animated";
	public final static String JUMP_MAP_TO_POSITION = "jump.map.to.position";
	public final static String JUMP_IS_ZOOM_CHANGE_ALLOWED = "jump.is.zoom.changeType.allowed";
	
	public final static String FARMPILOT_NUMBER_OF_BALES_IN_FIELD_INTENT = "farmpilot.number.of.bales.in.field.intent";
	
	/**
	 * The value ends with a dot, and exact matching includes that dot, so a copy without it would
	 * not match.
	 */
	public final static String FARMPILOT_MEASURE_FORM_SENT = "farmpilot.measureform.sent.";
	
	public final static String FARMPILOT_DAY_TOUR_LIST_RECIVED_INTENT = "farmpilot.daytourlist.recived.intent";
	
	public final static String FARMPILOT_GET_DAY_TOUR_LIST_INTENT = "farmpilot.get.daytourlist.intent";
	
	public final static String FARMPILOT_GET_MASTERTASKDATA_RECEIVED_INTENT ="farmpilot.getmastertaskdata.received.intent";
	
	public final static String FARMPILOT_GET_ALLMASTERMEMBER_RECEIVED_INTENT = "farmpilot.getallmastermember.received.intent";

	public final static String FARMPILOT_GET_PROCESSCHAINTASKDATASTATUS_RECEIVED_INTENT = "farmpilot.getprocesschaintaskdatastatus.received.intent";
	
	public final static String FARMPILOT_GET_ALLMEMBER_RECEIVED_INTENT = "farmpilot.getallmember.received.intent";
	
	public final static String FARMPILOT_GET_MEMBERPOSITION_RECEIVED_INTENT = "farmpilot.getmemberposition.received.intent";
	
	public final static String FARMPILOT_GET_ALL_MEMBERPOSITION_RECEIVED_INTENT = "farmpilot.getallmemberposition.received.intent";
	
	/**
	 * The value keeps mixed case ("GetVehicleData"), so a lowercase copy of this string would not
	 * match a receiver registered with the constant.
	 */
	public final static String FARMPILOT_GET_VEHICLE_DATA_RECEIVED_INTENT = "farmpilot.GetVehicleData.received.intent";
	
	public final static String FARMPILOT_GET_VEHICLE_TRACKING_DATA_RECEIVED_INTENT = "farmpilot.Getvehicletrackingdata.received.intent";
	
	public final static String FARMPILOT_DELIVERY_NOTE_DEACTIVATE_INTENT = "farmpilot.deliverynote.deactivate.intent";
	
	public final static String FARMPILOT_DELIVERY_NOTE_ADDRESSES_RECEIVED = "farmpilot.deliverynote.addresses.received.intent";
	
	public final static String TARGET_VEHICLE_ID = "targetVehicleId";	
	
	/**
	 * Value equals the field name, unlike most actions above, which use lowercase dotted names.
	 */
	public final static String CANCEL_NAVIGATION_MONITORING = "CANCEL_NAVIGATION_MONITORING";
}
