/*
 * Builds the JSON text of every command the app sends, as static methods that each return one
 * finished string. Nearly every message is an object with a "command" name and the device's
 * "terminalGUId", read from AppStatus when the string is built. Most add a positional "values"
 * array, and some add a nested "data" array or an "object". The receiver reads values by index, so
 * the order and number of slots matter. The builders log a failed build and return null instead of
 * throwing, so callers must expect null. Private helpers at the end format coordinates, dates and
 * times, and one public helper cleans measure-form XML before it is embedded.
 */
package de.garbenor.farmpilot.app.utils;

import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.deliverynote.DeliveryNoteAppDTO;
import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.enums.SlaveDirection;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldWay;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Pile;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.greendao.generatedJob.JobRecord;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate;
import de.garbenor.farmpilot.app.members.VehicleInfo;
import de.garbenor.farmpilot.app.settings.SharedPreferencesHandler;
import de.garbenor.farmpilot.app.tasks.TaskHandler;
import de.garbenor.farmpilot.app.tasks.adhoc.AdHocField;
import de.garbenor.farmpilot.app.tasks.adhoc.AdHocTask;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jdom2.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	public static final String EVENT_COMMAND_CONNECT = "Connect";

	public static final String TAG = "JSONUtils";
	/**
	 * Shared coordinate formatter. The pattern "#0.00000000" with English symbols always gives at
	 * least one integer digit, exactly eight decimals and a '.' separator, whatever the device
	 * locale. For example, 52.5 becomes "52.50000000" and -0.1234567891 rounds to "-0.12345679".
	 */
	private static DecimalFormat decimalFormat = new DecimalFormat(
			"#0.00000000", new DecimalFormatSymbols(Locale.ENGLISH));

	/**
	 * Fetches the AppStatus singleton on every call, so each message carries the terminal GUID
	 * that is current when the string is built, not one cached earlier.
	 */
	private static AppStatus getStatus() {
		AppStatus status = AppStatus.getInstance();
		return status;
	}

	/**
	 * 
	 * @return JSON-String mit enthaltener App Ping Anfrage
	 */
	public static String createPingEventJSON() {
		// The message holds only the command and the terminal GUID, with no values array. The null
		// start value is what the caller gets if building fails.
		String appPingEventJSON = null;

		try {

			JSONObject jObj = new JSONObject();
			jObj.put("command", "PingApp");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());

			appPingEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createPingEventJSON() Exception-Error: ", e);
		}

		return appPingEventJSON;
	}

	/**
	 * Sends the credentials in "values" in the order clientId, clientSecret, together with the
	 * terminal GUID. Unlike createRegisterEventJSON it carries no device details.
	 */
	public static String createRegisterForMasterAccountEventJSON(final String clientId, final String clientSecret) {
		String json = null;

		try {
			JSONObject jObj = new JSONObject();
			jObj.put("command", "Registerformasteraccount");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());

			JSONArray valuesArray = new JSONArray();
			valuesArray.put(clientId);
			valuesArray.put(clientSecret);

			jObj.put("values", valuesArray);

			json = jObj.toString();

		} catch (JSONException e) {
			android.util.Log
					.e(TAG, TAG
							+ " createRegisterForMasterAccountEventJSON() Exception-Error: ",
							e);
		}

		return json;
	}

	/**
	 * 
	 * @param clientId
	 * @param clientSecret
	 * @param deviceId
	 * @param manufacturer
	 * @param deviceModel
	 * @return JSON-String of the Request to register the App
	 */
	public static String createRegisterEventJSON(final String clientId,
			final String clientSecret, final String deviceId,
			final String manufacturer, final String deviceModel) {
		String registerEventJSON = null;

		// A null or empty maker or model is replaced by the fixed placeholders "vnUnknown" and
		// "vdUnknown". The connect, disconnect and position builders use the same pair.
		String manufacturerCheck = manufacturer;
		if (manufacturerCheck == null || manufacturerCheck.equals(""))
			manufacturerCheck = "vnUnknown";

		String deviceCheck = deviceModel;
		if (deviceCheck == null || deviceCheck.equals(""))
			deviceCheck = "vdUnknown";

		try {
			JSONArray valuesArray = new JSONArray();

			// Values order is clientId, clientSecret, deviceId, maker, model. This message has no
			// terminalGUId key, unlike the other builders in this class.
			valuesArray.put(clientId);
			valuesArray.put(clientSecret);
			valuesArray.put(deviceId);
			// Maker and model are wrapped in literal double quotes before they are added, so the
			// JSON text holds escaped quotes. A model "abc" goes on the wire as "\"abc\"".
			valuesArray.put("\"" + manufacturerCheck + "\"");
			valuesArray.put("\"" + deviceCheck + "\"");

			JSONObject registerObject = new JSONObject();
			registerObject.put("command", "Register");
			registerObject.put("values", valuesArray);

			registerEventJSON = registerObject.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createRegisterEventJSON() Exception-Error: ", e);
		}

		return registerEventJSON;
	}

	/**
	 * Erstellt einen Connect-Versuch
	 * 
	 * @param manufacturer
	 * @param model
	 */
	public static String createConnectEventJSON(String manufacturer,
			String model) {
		String connectEventJSON = null;

		String manufacturerCheck = manufacturer;
		if (manufacturerCheck == null || manufacturerCheck.equals(""))
			manufacturerCheck = "vnUnknown";

		String modelCheck = model;
		if (modelCheck == null || modelCheck.equals(""))
			modelCheck = "vdUnknown";

		try {
			JSONArray jArray = new JSONArray();
			// The two quoted device strings are the only values. The disconnect builder below
			// produces exactly this layout, with the command "Disconnect".
			jArray.put("\"" + manufacturerCheck + "\"");
			jArray.put("\"" + modelCheck + "\"");

			JSONObject jObj = new JSONObject();
			jObj.put("command", "Connect");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());
			jObj.put("values", jArray);

			connectEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createConnectEventJSON() Exception-Error: ", e);
		}

		return connectEventJSON;
	}

	/**
	 * Erstellt einen Disconnect-Versuch
	 * 
	 * @param manufacturer
	 * @param model
	 */
	public static String createDisconnectEventJSON(String manufacturer,
			String model) {
		String disconnectEventJSON = null;

		String manufacturerCheck = manufacturer;
		if (manufacturerCheck == null || manufacturerCheck.equals(""))
			manufacturerCheck = "vnUnknown";

		String modelCheck = model;
		if (modelCheck == null || modelCheck.equals(""))
			modelCheck = "vdUnknown";

		try {
			JSONArray jArray = new JSONArray();
			jArray.put("\"" + manufacturerCheck + "\"");
			jArray.put("\"" + modelCheck + "\"");

			JSONObject jObj = new JSONObject();
			jObj.put("command", "Disconnect");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());
			jObj.put("values", jArray);

			disconnectEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createDisconnectEventJSON() Exception-Error: ", e);
		}

		return disconnectEventJSON;
	}

	/**
	 * Erstellt eine Positionsaktualisierung
	 * 
	 * @param manufacturer
	 * @param model
	 */
	public static String createPositiondataEventJSON(Location location,
			String manufacturer, String model) {
		String positiondataEventJSON = null;

		String manufacturerCheck = manufacturer;
		if (manufacturerCheck == null || manufacturerCheck.equals(""))
			manufacturerCheck = "vnUnknown";

		String modelCheck = model;
		if (modelCheck == null || modelCheck.equals(""))
			modelCheck = "vdUnknown";

		try {
			JSONObject jObj = new JSONObject();
			jObj.put("command", "PositionV2");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());

			// Values layout, in order: latitude, longitude, date, time, a fix flag, quoted maker,
			// quoted model, and accuracy. The receiver relies on these eight positions.
			JSONArray jArray = new JSONArray();

			if (location != null) {
				// Date and time come from the fix's own timestamp (milliseconds since the epoch),
				// not from the moment the message is built.
				final Date lastPositionUpdate = new Date(location.getTime());
				final double latitude = location.getLatitude();
				final double longitude = location.getLongitude();

				final String latitudeString = decimalFormat.format(latitude);
				final String longitudeString = decimalFormat.format(longitude);

				final String formattedDate = getFormattedDate(lastPositionUpdate);
				final String formattedDateTime = getFormattedTime(lastPositionUpdate);

				// A real fix is marked "1" in the fifth slot, and its coordinates have eight
				// decimals from decimalFormat.
				putValuesIntoArray(jArray, latitudeString, longitudeString,
						formattedDate, formattedDateTime, "1");

			} else {
				// without a location, send zero coordinates and the current
				// date and time
				final String fakeLatitudeString = "0.000";
				final String fakeLongitudeString = "0.000";
				final Date now = new Date();

				final String formattedDate = getFormattedDate(now);
				final String formattedDateTime = getFormattedTime(now);

				// The fallback is marked "0" in the fifth slot. Its coordinates are the literal
				// "0.000", with three decimals instead of eight.
				putValuesIntoArray(jArray, fakeLatitudeString,
						fakeLongitudeString, formattedDate, formattedDateTime,
						"0");
			}

			jArray.put("\"" + manufacturerCheck + "\"");
			jArray.put("\"" + modelCheck + "\"");
			// Accuracy is cut down to whole metres, not rounded: 12.7 becomes "12". Without a
			// location the slot is an explicit null, which org.json keeps, so the array still has
			// eight entries.
			jArray.put(location == null ? null : "" + (int) location.getAccuracy());

			jObj.put("values", jArray);
			
			// add ROPA data
			if(MyApplicationContext.getSharedPreferencesHandler().isRopaConnectionEnabled() == true){
				JSONArray jsonArrayDDI = new JSONArray();
				// If the stored text is not a JSON array, or an entry lacks "Ddi" or "value", a
				// JSONException is thrown. The whole position message is then dropped and null is
				// returned, not just the machine data.
				JSONArray jsonArrayMachineData = new JSONArray(MyApplicationContext.getSharedPreferencesHandler().getRopaMachineData());
				for(int i = 0; i < jsonArrayMachineData.length(); i++){
					JSONObject jsonObject = jsonArrayMachineData.getJSONObject(i);
					JSONArray jsonArrayDDAO = new JSONArray();
					jsonArrayDDAO.put("1"); //	element
					jsonArrayDDAO.put("0"); //	offset
					jsonArrayDDAO.put(jsonObject.getString("Ddi")); //DDI
					jsonArrayDDAO.put(jsonObject.getString("value")); //value
					jsonArrayDDI.put(jsonArrayDDAO);
				}
				jObj.put("data", jsonArrayDDI);
			}

			positiondataEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createPositiondataEventJSON() Exception-Error: ", e);
		}

		return positiondataEventJSON;
	}

	/**
	 * Erstellt eine Anfrage an den Server die Taskdaten zu liefern
	 */
	public static String createGettaskdataEventJSON() {
		String gettaskdataEventJSON = null;

		try {
			JSONObject jObj = new JSONObject();
			// Request with only command and terminal GUID; the reply is handled elsewhere.
			jObj.put("command", "Gettaskdata");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());

			gettaskdataEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createGettaskdataEventJSON() Exception-Error: ", e);
		}

		return gettaskdataEventJSON;
	}

	public static String createGetTaskSetHistoryItemEventJSON(final String urlPath) {
		String getHistoryItemEventJSON = null;

		try {
			JSONObject jObj = new JSONObject();
			jObj.put("command", "Gettasksethistoryitem");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());

			JSONArray jArray = new JSONArray();

			// The given path is the single entry of "values".
			jArray.put(urlPath);
			jObj.put("values", jArray);

			getHistoryItemEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log
					.e(TAG,
							TAG
									+ " createGettaskHistoryItemEventJSON() Exception-Error: ",
							e);
		}

		return getHistoryItemEventJSON;
	}

	public static String createGettasksetHistoryListEventJSON() {
		String gettasksetHistoryListEventJSON = null;

		try {
			JSONObject jObj = new JSONObject();
			// Request with only command and terminal GUID.
			jObj.put("command", "Gettasksethistorylist");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());

			gettasksetHistoryListEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createGettasksetHistoryListEventJSON() Exception-Error: ",
					e);
		}

		return gettasksetHistoryListEventJSON;
	}

	public static String createGetmeasuredataEventJSON() {
		// Delegates with a null task id. The builder below then leaves the "values" key out
		// entirely instead of sending an empty array.
		return createGetmeasuredataEventJSON(null);
	}

	public static String createGetmeasuredataEventJSON(final String taskId) {
		String getmeasuredataEventJSON = null;

		try {
			JSONObject jObj = new JSONObject();
			jObj.put("command", "Getmeasuredata");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());
			// With a task id, values is a one-entry array such as ["t1"]; without one the message
			// has only command and GUID.
			if (taskId != null) {
				JSONArray values = new JSONArray();
				values.put(taskId);
				jObj.put("values", values);
			}
			getmeasuredataEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createGetmeasuredataEventJSON() Exception-Error: ", e);
		}

		return getmeasuredataEventJSON;
	}

	public static String createSaveMeasureDataGeoFenceEventJSON(
			final MeasureForm measure, String requestedParam,
			String taskSetETAoptional, String geofenceData) {
		try {
			// Values order: requested parameter, cleaned form XML, ETA, task set id, id of the
			// task TaskHandler reports as running, and geofence data, six entries in all.
			JSONArray valuesArray = new JSONArray();

			valuesArray.put(requestedParam);

			// The XML goes through stripInvalidFieldsFromMeasureFormXml. That helper returns the
			// raw XML when it cannot parse it, so a malformed form is still sent.
			String formXml = stripInvalidFieldsFromMeasureFormXml(measure
					.getMeasureXML());
			valuesArray.put(formXml);

			valuesArray.put(taskSetETAoptional);
			valuesArray.put(AppStatus.getInstance().getTaskSetId());
			
			// The task reference comes from the task running now, not from the measure. With no
			// running task the slot is an explicit null, so the geofence data stays in the sixth
			// position.
			Task currentTask = TaskHandler.getInstance().getRunningTask();
			if(currentTask == null){
				valuesArray.put(null);
			}else{
				valuesArray.put(currentTask.getIdRef());
			}

			valuesArray.put(geofenceData);

			/** Zusammenbau des "values"-JSON fuer muster 1 */
			JSONObject navigationObject = new JSONObject();
			navigationObject.put("command",
					"SaveGeofenceMeasureData");
			navigationObject.put("terminalGUId", getStatus().getTerminalGuid());
			navigationObject.put("values", valuesArray);

			return navigationObject.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createSaveMeasureDataEventJSON() Exception-Error: ", e);
		}

		return null;
	}

	public static String createSaveMeasureDataEventJSON(
			final MeasureForm measure, String taskSetETAoptional) {
		try {
			// Looks up the stored template by the measure's template GUID and task reference. Only
			// JSONException is caught here, so anything the lookup throws reaches the caller.
			MeasureFormTemplate measureFormTemplate = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormTemplateDao().getTemplate(measure.getTemplateGuid(), measure.getTaskIdRef());
			JSONArray valuesArray = new JSONArray();

			// When a template is found its own GUID is sent; otherwise the measure's template GUID
			// is sent as is.
			if(measureFormTemplate != null){
				valuesArray.put(measureFormTemplate.getGuid());
			}
			else{
				valuesArray.put(measure.getTemplateGuid());
			}

			String formXml = stripInvalidFieldsFromMeasureFormXml(measure
					.getMeasureXML());
			valuesArray.put(formXml);

			// The third slot is always null. org.json keeps null entries, so later positions do
			// not shift.
			valuesArray.put(null);
			
			String currentTaskIdRef = measure.getTaskIdRef();
			// The task set id is sent only for measures tied to a task. For a measure with no task
			// reference, slots four and five are both null.
			if (currentTaskIdRef != null) {
				valuesArray.put(AppStatus.getInstance().getTaskSetId());
			} else {
				valuesArray.put(null);
			}
			
			valuesArray.put(currentTaskIdRef);

			// The ETA is appended only when given, so the array has five or six entries. A
			// task-bound measure with an ETA gives [templateGuid, xml, null, taskSetId, taskIdRef,
			// eta].
			if (taskSetETAoptional != null) {
				valuesArray.put(taskSetETAoptional);
			}

			/** Zusammenbau des "values"-JSON fuer muster 1 */
			JSONObject navigationObject = new JSONObject();
			navigationObject.put("command", "Savemeasuredata");
			navigationObject.put("terminalGUId", getStatus().getTerminalGuid());
			navigationObject.put("values", valuesArray);

			return navigationObject.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createSaveMeasureDataEventJSON() Exception-Error: ", e);
		}

		return null;
	}

	/**
	 * removes the "requiredFilled" attribute from all MDT elements of the
	 * measure form xml. jdom2 is used to keep the structure of the data
	 * elements. If the xml can't be processed, it is returned unchanged.
	 * */
	public static String stripInvalidFieldsFromMeasureFormXml(
			final String formXml) {
		try {
			final List<Element> rootChildren;

			org.jdom2.input.SAXBuilder jdomBuilder = new org.jdom2.input.SAXBuilder();

			// The pretty format re-indents the output, so the returned text's whitespace differs
			// from the input even when no attribute was removed.
			org.jdom2.output.XMLOutputter outputter = new org.jdom2.output.XMLOutputter(
					org.jdom2.output.Format
							.getPrettyFormat());

			org.jdom2.Document doc = jdomBuilder.build(new StringReader(formXml));
			org.jdom2.Element rootNode = doc.getRootElement();

			// Only direct MDT children of the root are checked; MDT elements nested deeper keep
			// the attribute.
			rootChildren = rootNode.getChildren("MDT");
			for (org.jdom2.Element mdtChild : rootChildren) {
				org.jdom2.Attribute reqAtt = mdtChild
						.getAttribute("requiredFilled");
				if (reqAtt != null) {
					mdtChild.removeAttribute(reqAtt);
				}
			}
			// outputString on the root element writes just that element, without an XML
			// declaration line.
			return outputter.outputString(rootNode);

		} catch (Exception e) {
			// Any failure, including null input or text that does not parse as XML, is only
			// logged, and the original string is returned unchanged.
			android.util.Log
					.e(TAG,
							"unable to strip invalid fields from measure Form:"
									+ e.getMessage());
		}

		return formXml;

	}

	public static String createTaskStartEventJSON(String latLng,
			final Task task) {
		String taskStartEventJSON = null;

		try {
			// The placeholder text is sent when the task has no customer.
			String customerDescription = "no customer found";

			if (task.getCustomer() != null) {
				customerDescription = task.getCustomer().getFullName();
			}

			// The task must have a partfield. Otherwise a NullPointerException is thrown, which
			// the JSONException handler does not catch.
			String partFieldDescription = task.getPartfield().getDescription();

			// Values order: position text, task id, task description, customer name, partfield
			// description, date, time; seven entries.
			JSONArray jArray = new JSONArray();
			jArray.put(latLng);
			jArray.put(task.getIdRef());
			jArray.put(task.getDescription());
			jArray.put(customerDescription);
			jArray.put(partFieldDescription);

			// One Date instance feeds both date and time, so both describe the same instant, even
			// when the call falls on midnight.
			final Date date = new Date();

			final String dateString = getFormattedDate(date);

			final String timeString = getFormattedTime(date);

			jArray.put(dateString);
			jArray.put(timeString);

			JSONObject jObj = new JSONObject();
			jObj.put("command", "Taskstart");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());
			jObj.put("values", jArray);

			taskStartEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log
					.e(TAG, TAG
							+ " createTaskStartEventJSON() Exception-Error: ", e);
		}

		return taskStartEventJSON;
	}
	
	public static String createVehicleLoadingStatusRequest(SharedPreferencesHandler.VehicleLoadingStatus status) {
		String taskStartEventJSON = null;

		try {
			JSONArray jArray = new JSONArray();
			// The status is sent as its numeric value in text, so a value of 2 becomes "2". The
			// single stamp that follows comes from getFormattedDateTime, not from separate date
			// and time strings.
			jArray.put(String.valueOf(status.getValue()));

			final Date date = new Date();
			final String dateString = getFormattedDateTime(date);
			jArray.put(dateString);

			JSONObject jObj = new JSONObject();
			jObj.put("command", "Setvehicleloadingstatus");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());
			jObj.put("values", jArray);

			taskStartEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log
					.e(TAG, TAG
							+ " createTaskStartEventJSON() Exception-Error: ", e);
		}

		return taskStartEventJSON;
		
	}

	public static String createTaskStopEventJSON(String latLng, final Task task) {
		String taskStopEventJSON = null;

		try {
			// Values order: position text, task id, date, time.
			JSONArray jArray = new JSONArray();
			jArray.put(latLng);
			jArray.put(task.getIdRef());

			// One Date feeds both strings, so they describe the same instant.
			final Date date = new Date();
			final String dateString = getFormattedDate(date);

			final String timeString = getFormattedTime(date);

			jArray.put(dateString);
			jArray.put(timeString);

			JSONObject jObj = new JSONObject();
			jObj.put("command", "Taskstop");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());
			jObj.put("values", jArray);

			taskStopEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log
					.e(TAG, TAG
							+ " createTaskStopEventJSON() Exception-Error: ", e);
		}
		return taskStopEventJSON;
	}

	public static String createTaskPauseEventJSON(String latLng, final Task task) {
		String taskStopEventJSON = null;

		try {
			// Same four-value layout as the stop message; only the command differs.
			JSONArray jArray = new JSONArray();
			jArray.put(latLng);
			jArray.put(task.getIdRef());

			final Date date = new Date();
			final String dateString = getFormattedDate(date);

			final String timeString = getFormattedTime(date);

			jArray.put(dateString);
			jArray.put(timeString);

			JSONObject jObj = new JSONObject();
			jObj.put("command", "Taskpause");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());
			jObj.put("values", jArray);

			taskStopEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log
					.e(TAG, TAG
							+ " createTaskStopEventJSON() Exception-Error: ", e);
		}
		return taskStopEventJSON;
	}

	public static String createGetTasksetUpdateEventJSON(String tasksetId) {
		String updateEventJSON = null;

		try {
			JSONArray jArray = new JSONArray();
			// The task set id is the only value.
			jArray.put(tasksetId);

			JSONObject jObj = new JSONObject();
			jObj.put("command", "Gettasksetupdate");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());
			jObj.put("values", jArray);

			updateEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log
					.e(TAG,
							TAG
									+ " createGetTasksetUpdateEventJSON() Exception-Error: ",
							e);
		}

		return updateEventJSON;
	}

	public static String createIncrementalUpdateAcknowledgeEventJSON(
			final String status, final String statusCode) {
		String incrementalUpdateAcknowledgeJSON = null;

		try {
			JSONArray jArray = new JSONArray();

			// Values are status, "0", "0", then statusCode only when it is not null, so the array
			// has three or four entries.
			jArray.put(status);
			jArray.put("0");
			jArray.put("0");

			if (statusCode != null) {
				jArray.put("" + statusCode);
			}

			JSONObject jObj = new JSONObject();
			jObj.put("command", "Tasksetupdatestatus");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());
			jObj.put("values", jArray);

			incrementalUpdateAcknowledgeJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log
					.e(TAG,
							TAG
									+ " createIncrementalUpdateAcknowledgeEventJSON() Exception-Error: ",
							e);
		}

		return incrementalUpdateAcknowledgeJSON;
	}

	public static String createSendTasksetUpdateEventJSON(
			final String tasksetId, String updateInfo, String download64) {
		String updateEventJSON = null;

		try {
			JSONArray jArray = new JSONArray();
			// Values order: task set id, update info, download data; null arguments stay as null
			// entries.
			jArray.put(tasksetId);
			jArray.put(updateInfo);
			jArray.put(download64);

			JSONObject jObj = new JSONObject();
			jObj.put("command", "Sendtasksetupdate");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());
			jObj.put("values", jArray);

			updateEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log
					.e(TAG,
							TAG
									+ " createSendTasksetUpdateEventJSON() Exception-Error: ",
							e);
		}

		return updateEventJSON;
	}

	public static String createFinishTasksetUpdateEventJSON(
			final String tasksetId) {
		String updateEventJSON = null;

		try {
			JSONArray jArray = new JSONArray();
			jArray.put(tasksetId);

			// The put calls on JSONObject return the same object, so the chain builds a single
			// message.
			JSONObject jObj = new JSONObject().put("command",
					"Finishtasksetupdate")
					.put("terminalGUId", getStatus().getTerminalGuid())
					.put("values", jArray);

			updateEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log
					.e(TAG, TAG
							+ " createDisconnectEventJSON() Exception-Error: ",
							e);
		}

		return updateEventJSON;
	}

	public static String createGetDistanceMatrixEventJSON() {
		String updateEventJSON = null;
		try {
			// Request with only command and terminal GUID.
			JSONObject jObj = new JSONObject()
					.put("command", "Getdistancematrix")
					.put("terminalGUId", getStatus().getTerminalGuid());

			updateEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createGetDistanceMatrixEventJSON() Exception-Error: ",
					e);
		}

		return updateEventJSON;

	}

	/**
	 * baut die Anfrage der Master-/Slave-Positionen des Tasksets zusammen
	 */
	public static String createGetmemberpositionEventJSON() {
		String memberpositionEventJSON = null;

		try {
			JSONObject jObj = new JSONObject();
			JSONArray jArray = new JSONArray();
			// The current task set id from AppStatus is the only value.
			jArray.put(getStatus().getTaskSetId());

			jObj = new JSONObject()
					.put("command", "Getmasterslavepositions")
					.put("terminalGUId", getStatus().getTerminalGuid())
					.put("values", jArray);

			memberpositionEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log
					.e(TAG, TAG
							+ " createGetmemberpositionEventJSON() Exception-Error: ",
							e);
		}

		return memberpositionEventJSON;
	}

	public static String createGetAllMemberPositionEventJSON() {
		String memberpositionEventJSON = null;

		try {
			JSONObject jObj = new JSONObject();

			// This request has no values array. Instead, an "object" sets both flags "online" and
			// "fpConnectedVehicles" to true.
			jObj.put("command", "GetAllVehicleData")
					.put("terminalGUId", getStatus().getTerminalGuid());

			JSONObject object = new JSONObject();
			object.put("online", true);
            object.put("fpConnectedVehicles", true);
            jObj.put("object", object);

			memberpositionEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log
					.e(TAG, TAG
							+ " createGetAllMemberPositionEventJSON() Exception-Error: ",
							e);
		}

		return memberpositionEventJSON;
	}
	
	public static String createGetapprovedvehiclepositionsEventJSON() {
		String memberpositionEventJSON = null;

		try {
			JSONObject jObj = new JSONObject();
			// Request with only command and terminal GUID.
			jObj.put("command", "Getapprovedvehiclepositions")
					.put("terminalGUId", getStatus().getTerminalGuid())
					;
			memberpositionEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log
					.e(TAG, TAG
							+ " createGetmemberpositionEventJSON() Exception-Error: ",
							e);
		}

		return memberpositionEventJSON;
	}

	/** send getmastertask event to vehicle */
	public static String createGetmastertaskEventJSON() {
		try {
			// Request with only command and terminal GUID.
			JSONObject jObj = new JSONObject()
					.put("command", "Getmastertask")
					.put("terminalGUId", getStatus().getTerminalGuid());

			return jObj.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createGetmastertaskEventJSON() Exception-Error: ", e);
		}
		return null;
	}

	public static String createGetCompleteMasterStatusListEventJSON() {
		try {
			// Request with only command and terminal GUID; the command name begins with a
			// lower-case letter, unlike most others here.
			JSONObject jObj = new JSONObject()
					.put("command", "getCompleteMasterStatusList")
					.put("terminalGUId", getStatus().getTerminalGuid());

			return jObj.toString();
		} catch (JSONException e) {
			android.util.Log.e(
					TAG,
					TAG
							+ " createGetCompleteMasterStatusListEventJSON() Exception-Error: ",
					e);
		}
		return null;
	}

	public static String createGetProcessChainTaskdataStatusEventJSON(
			final String tasksetId) {
		try {
			JSONArray jsonArray = new JSONArray();
			// The given task set id is the only value.
			jsonArray.put(tasksetId);

			JSONObject jObj = new JSONObject()
					.put("command", "Getprocesschaintaskdatastatus")
					.put("terminalGUId", getStatus().getTerminalGuid())
					.put("values", jsonArray);

			return jObj.toString();
		} catch (JSONException e) {
			android.util.Log
					.e(TAG,
							TAG
									+ " createGetProcessChainTaskdataStatusEventJSON() Exception-Error: ",
							e);
		}
		return null;
	}

	public static String createEditCommentEventJason(final String chainParentId,
			final String masterTaskId,
			String comment) {
		try {
			JSONArray jsonArray = new JSONArray();
			// Values order: chain parent id, master task id, comment text.
			jsonArray.put(chainParentId);
			jsonArray.put(masterTaskId);
			jsonArray.put(comment);

			JSONObject jsonObject = new JSONObject()
					.put("command", "Setcomment")
					.put("terminalGUId", getStatus().getTerminalGuid())
					.put("values", jsonArray);
			return jsonObject.toString();
		} catch (JSONException e) {
			android.util.Log
					.e(TAG, TAG
							+ " createEditCommentEventJason() Exception-Error: ",
							e);
		}
		return null;
	}

	public static String createGetmessageEventJSON() {
		String disconnectEventJSON = null;

		try {

			JSONObject jObj = new JSONObject();
			// Request with only command and terminal GUID.
			jObj.put("command", "Getmessage");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());

			disconnectEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createGetmessageEventJSON() Exception-Error: ", e);
		}

		return disconnectEventJSON;
	}

	public static String createGetGetMapLayerListJSON() {
		String disconnectEventJSON = null;

		try {

			JSONObject jObj = new JSONObject();
			// Request with only command and terminal GUID.
			jObj.put("command", "Getmaplayerlist");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());

			disconnectEventJSON = jObj.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createGetGetMapLayerListJSON() Exception-Error: ", e);
		}

		return disconnectEventJSON;

	}

	public static String createSetMessageStatusEventJSON(
			final String messageInfo) {
		try {
			JSONArray jsonArray = new JSONArray();
			// The message info string is the only value.
			jsonArray.put(messageInfo);
			JSONObject jsonObject = new JSONObject()
					.put("command", "Messagestatus")
					.put("terminalGUId", getStatus().getTerminalGuid())
					.put("values", jsonArray);
			return jsonObject.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createSetMessageStatusEventJSON() Exception-Error: ", e);
		}
		return null;
	}

	public static String createSaveImageEventJSON(String imageData,
			Location location, String partFieldId, String dateTime) {
		JSONObject jsonObject = null;
		try {
			// Values order: image data, latitude, longitude, partfield id, an always-null slot,
			// task set id, date-time text; seven entries.
			JSONArray jsonArray = new JSONArray();
			// PhotodataB64
			jsonArray.put(imageData);
			// GPS
			if (location != null) {
				// Coordinates go in as numbers, not as the eight-decimal strings of the position
				// message. org.json rejects a NaN or infinite double with a JSONException, which
				// makes the method return null.
				jsonArray.put(location.getLatitude());
				jsonArray.put(location.getLongitude());
			} else {
				// Two explicit nulls keep the slots, so partfield id and the later entries stay in
				// place when there is no location.
				jsonArray.put(null);
				jsonArray.put(null);
			}
			// aktuelles Feld
			jsonArray.put(partFieldId);
			// Aktuelle AuftragsId
			jsonArray.put(null);
			// tasksetId
			jsonArray.put(AppStatus.getInstance().getTaskSetId());
			// date-time
			jsonArray.put(dateTime);
			// Create Json File
			jsonObject = new JSONObject().put("command", "Saveimage")
					.put("terminalGUId", getStatus().getTerminalGuid())
					.put("values", jsonArray);
			return jsonObject.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createSaveImageEventJSON() Exception-Error: ", e);
		}
		return null;
	}

	public static String createGetActivityXML(final String startPartfieldID,
			final String partFieldID, final String seperationMode) {
		JSONObject jsonObject = null;
		try {
			JSONArray jsonArray = new JSONArray();
			// 1# Parameter
			jsonArray.put(startPartfieldID);
			// 2# Parameter
			jsonArray.put(partFieldID);
			// 3# Parameter
			jsonArray.put(seperationMode);
			jsonObject = new JSONObject()
					.put("command", "GetActivityXML")
					.put("terminalGUId", getStatus().getTerminalGuid())
					.put("values", jsonArray);
			return jsonObject.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createGetActivityXML() Exception-Error: ", e);
		}
		return null;
	}

	public static String createStartTimeEventJson(final JobRecord jobRecord,
			final Location location) {

		// The time-accounting file log is written before building, on failure, and after building.
		// The last entry therefore shows the final JSON or null.
		FarmpilotFileLogger.logTimeAccountingApp("start prepare broadcast: "
				+ jobRecord.toString() + location);

		String startTimeEventJson = null;

		try {

			JSONArray jArray = new JSONArray();

			jArray.put(jobRecord.getEmployeeID()); // Name des Arbeiters
			jArray.put(jobRecord.getJobTypeName()); // Name des Auftragstypen
			jArray.put(jobRecord.getJobTypeColor());

			// The start time must be set, since it is passed straight to the date and time
			// formatters.
			final Date startDateTime = jobRecord.getStartTime();

			final String startDate = getFormattedDate(startDateTime);
			final String startTime = getFormattedTime(startDateTime);

			jArray.put(startDate); // Startdatum
			jArray.put(startTime); // Startzeit

			// Wenn möglich Koordinaten des Startortes:
			String locationLat = "0.000";
			String locationLong = "0.000";
			String locationDeviation = "0.000";

			// Both branches append exactly three location strings, so the array always has nine
			// entries and the comment stays last.
			if (location != null) {
				locationLat = decimalFormat.format(location.getLatitude());
				locationLong = decimalFormat.format(location.getLongitude());
				// Float.toString keeps the fraction, so an accuracy of 5 becomes "5.0". The
				// position message truncates to a whole number instead.
				locationDeviation = Float.toString(location.getAccuracy());

				jArray.put(locationLat); // Breitengrad
				jArray.put(locationLong); // Längengrad
				jArray.put(locationDeviation); // Toleranz
			} else {
				// Wenn keine Koordinaten: Breiten- und Längengrad 0.0
				// und Abweichung 0.0
				jArray.put(locationLat);
				jArray.put(locationLong);
				jArray.put(locationDeviation);
			}

			jArray.put(jobRecord.getComment()); // Kommentar

			JSONObject startTimeEventObject = new JSONObject();
			startTimeEventObject.put("command", "Startworkingtime");
			startTimeEventObject.put("terminalGUId", getStatus()
					.getTerminalGuid());
			startTimeEventObject.put("values", jArray);

			startTimeEventJson = startTimeEventObject.toString();

		} catch (JSONException e) {

			FarmpilotFileLogger.logTimeAccountingApp("start EXCEPTION while prepare broadcst: "
					+ jobRecord.toString() + location);

			android.util.Log.e(TAG, TAG
					+ " createStartTimeEventJson() Exception-Error: ", e);
		}

		FarmpilotFileLogger.logTimeAccountingApp("start json: "
				+ startTimeEventJson);
		return startTimeEventJson;
	}

	public static String createStopTimeEventJson(final String taskId,
			final Date currentDate, final String comment, final int driveAnonymous ) {
		FarmpilotFileLogger.logTimeAccountingApp("stop: prepare broadcast"
				+ taskId + ", " + comment + ", " + driveAnonymous);
		String stopTimeEventJson = null;
		try {

			JSONArray jArray = new JSONArray();

			// Values order: task id, date, time, comment, and the driveAnonymous flag as a number;
			// five entries. The date and time come from the caller's date, not from now.
			jArray.put(taskId);

			String stopDate = getFormattedDate(currentDate);
			String stopTime = getFormattedTime(currentDate);

			jArray.put(stopDate);
			jArray.put(stopTime);

			// Kommentar
			jArray.put(comment);

			jArray.put(driveAnonymous);

			JSONObject stopTimeEventObject = new JSONObject();
			stopTimeEventObject.put("command", "Stopworkingtime");
			stopTimeEventObject.put("terminalGUId", getStatus()
					.getTerminalGuid());
			stopTimeEventObject.put("values", jArray);

			stopTimeEventJson = stopTimeEventObject.toString();

		} catch (JSONException e) {
			FarmpilotFileLogger.logTimeAccountingApp("stop EXCEPTION while preparing broadcast: "
					+ taskId + ", " + comment + ", " + driveAnonymous);
			android.util.Log.e(TAG, TAG
					+ " createStopTimeEventJson() Exception-Error: ", e);
		}

		FarmpilotFileLogger.logTimeAccountingApp("stop json: "
				+ stopTimeEventJson);
		return stopTimeEventJson;
	}

	public static String createGetAllMemberEventJson() {
		String allMemberEventJson = null;

		try {

			JSONObject getAllMemberEventJsonObject = new JSONObject();
			// Request with only command and terminal GUID.
			getAllMemberEventJsonObject.put("command", "Getallmember");
			getAllMemberEventJsonObject.put("terminalGUId", getStatus()
					.getTerminalGuid());

			allMemberEventJson = getAllMemberEventJsonObject.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createGetAllMemberEventJson() Exception-Error: ", e);
		}

		return allMemberEventJson;

	}

	public static String createGetAllMasterMemberEventJson() {
		String allMemberEventJson = null;

		try {

			JSONObject getAllMemberEventJsonObject = new JSONObject();
			// Request with only command and terminal GUID.
			getAllMemberEventJsonObject.put("command", "Getmastervehicles");
			getAllMemberEventJsonObject.put("terminalGUId", getStatus()
					.getTerminalGuid());

			allMemberEventJson = getAllMemberEventJsonObject.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createGetAllMemberEventJson() Exception-Error: ", e);
		}

		return allMemberEventJson;

	}

	public static String createSendMessageEventJson(String message,
			List<VehicleInfo> list) {

		String sendMessageEventJson = null;

		try {
			JSONArray valuesArray = new JSONArray();

			valuesArray.put(message);

			JSONArray dataArray = new JSONArray();

			JSONArray tIdArray = new JSONArray();

			// The list must not be null, because a NullPointerException in the loop is not caught.
			for (VehicleInfo vehicleInfo : list) {
				String vId = vehicleInfo.vehicleId;
				tIdArray.put(vId);
			}

			// The app's own terminal id is always appended last. Vehicles a and b give data
			// [["a","b",ownId]].
			tIdArray.put(AppStatus.getInstance().getTerminalId());

			dataArray.put(tIdArray);

			// Zusammenbau des "values"-JSON fuer muster 1
			JSONObject sendMessageEventJsonObject = new JSONObject();
			sendMessageEventJsonObject.put("command", "Sendmessage");
			sendMessageEventJsonObject.put("terminalGUId", getStatus()
					.getTerminalGuid());
			sendMessageEventJsonObject.put("values", valuesArray);
			sendMessageEventJsonObject.put("data", dataArray);

			sendMessageEventJson = sendMessageEventJsonObject.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createSendMessageEventJson() Exception-Error: ", e);
		}

		return sendMessageEventJson;

	}

	public static String createSendDayTourListEventJson(List<Task> tasks,
			List<String> vehicles) {

		String sendDayTourListEventJson = null;

		// The sort reorders the caller's list in place, ascending by day-tour order number. A task
		// without an order number breaks the comparison.
		try {

			// Sortieren:

			Collections.sort(tasks, new Comparator<Task>() {

				@Override
				public int compare(Task o1, Task o2) {
					return o1.getDayTourOrderNumber().compareTo(
							o2.getDayTourOrderNumber());
				}

			});

			JSONArray jArray = new JSONArray();

			for (Task task : tasks) {
				jArray.put(task.getIdRef());
			}

			JSONArray valuesArray = new JSONArray();
			valuesArray.put(getStatus().getTaskSetId());
			// The id list is stored as its JSON text, so the second value is a string such as
			// "[\"t1\",\"t2\"]", not a nested array.
			valuesArray.put(jArray.toString());

			// Zusammenbau des "values"-JSON fuer muster 1
			JSONObject sendMessageEventJsonObject = new JSONObject();
			sendMessageEventJsonObject.put("command", "Settourlist");
			sendMessageEventJsonObject.put("terminalGUId", getStatus()
					.getTerminalGuid());
			sendMessageEventJsonObject.put("values", valuesArray);

			// "data" is added only when at least one vehicle is given, as a single inner array
			// [[v1, v2]].
			if (vehicles != null && vehicles.size() > 0) {
				JSONArray tIdArray = new JSONArray();

				for (String vehicleId : vehicles) {
					tIdArray.put(vehicleId);
				}

				JSONArray dataArray = new JSONArray();
				dataArray.put(tIdArray);
				sendMessageEventJsonObject.put("data", dataArray);
			}

			sendDayTourListEventJson = sendMessageEventJsonObject.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createSendDayTourListEventJson() Exception-Error: ", e);
		}

		return sendDayTourListEventJson;
	}

	public static String createFieldAccessExitUpdateEventJson(
			String taskSetId, Partfield partfield) {
		String fieldAccessExitUpdateEventJson = null;

		try {
			JSONArray jsonArray = new JSONArray();

			// The first value is the task set id from AppStatus; the second is the id passed in.
			jsonArray.put(getStatus().getTaskSetId());
			jsonArray.put(taskSetId);

			List<PartfieldWay> ways = partfield.getWays();

			JSONArray jsonArrayWays = new JSONArray();

			// The partfield's ways list must not be null. Each way becomes one inner array in
			// "data".
			for (PartfieldWay partfieldWay : ways) {
				JSONArray jArray = getJsonArrayFromPartfieldWay(partfieldWay);

				jsonArrayWays.put(jArray);
			}

			JSONObject jsonObject = new JSONObject()
					.put("command", "Setdriveroute")
					.put("terminalGUId", getStatus().getTerminalGuid())
					.put("values", jsonArray).put("data", jsonArrayWays);

			fieldAccessExitUpdateEventJson = jsonObject.toString();

			Log.v("accessExitJson", fieldAccessExitUpdateEventJson);
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createFieldAccessExitUpdateEventJson() Exception-Error: ", e);
		}

		return fieldAccessExitUpdateEventJson;
	}

	public static String createPileEventJson(String taskSetId, Partfield partfield) {
		String pileJson = null;

		try {

			// Uses Gson tree types instead of org.json and catches every Exception, so any failure
			// while converting piles also yields null.
			JsonArray jsonArray = new JsonArray();
			jsonArray.add(getStatus().getTaskSetId());
			jsonArray.add(taskSetId);

			List<Pile> piles = partfield.getPiles();

			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("command", "SetpilerouteV2");
			jsonObject.addProperty("terminalGUId", getStatus().getTerminalGuid());
			jsonObject.add("values", jsonArray);

			PileJson[] pileInfo = getJsonForPile(piles);

			Gson gson = new Gson();
			// "object" holds the pile entries from getJsonForPile as a Gson array, in list order.
			jsonObject.add("object", gson.toJsonTree(pileInfo));

			pileJson = gson.toJson(jsonObject);

			Log.v("PileJson", pileJson);
		} catch (Exception e) {
			android.util.Log.e(TAG, TAG
					+ " createPileEventJson() Exception-Error: ", e);
		}

		return pileJson;
	}

	private static PileJson[] getJsonForPile(List<Pile> piles) {
		// The array is sized to the list, and i tracks both the slot and the pile's position for
		// default names.
		PileJson[] result = new PileJson[piles.size()];
		int i = 0;

		for (Pile pile : piles) {
			String name = pile.getName();
			// A blank name is replaced by the localized pile label plus the pile's 1-based
			// position, so an unnamed third pile becomes label + " 3". With no application context
			// the name stays as it was.
			if (name == null || name.trim().length() == 0) {
				final MyApplicationContext ctx = MyApplicationContext.getInstance();
				if (ctx != null) {
					name = ctx.getString(R.string.pile) + " " + (i+1);
				}
			}

			List<PartfieldPoint> points = pile.getPoints();
			String firstPoint = null;
			String lastPoint = null;
			if (points != null) {
				// Points are joined as "latitude,longitude" with no space, unlike the "lat, lon"
				// strings of the way arrays.
				if (pile.getPoints().size() > 0) {
					PartfieldPoint firstPartfieldPoint = pile.getPoints().get(0);
					firstPoint = firstPartfieldPoint.getLatitude() + ","
							+ firstPartfieldPoint.getLongitude();
				}

				// The last point is set only when there are at least two points. A single-point
				// pile therefore has a first point and a null last point.
				if (pile.getPoints().size() > 1) {
					PartfieldPoint lastPartfieldPoint = pile.getPoints().get(
							pile.getPoints().size() - 1);
					lastPoint = lastPartfieldPoint.getLatitude() + ","
							+ lastPartfieldPoint.getLongitude();
				}
			}

			PileJson partfiredJsonElement = new PileJson(name, firstPoint,
					lastPoint);
			result[i] = partfiredJsonElement;

			i++;
		}

		return result;
	}

	private static JSONArray getJsonArrayFromPartfieldWay(
			PartfieldWay partfieldWay) {
		JSONArray jArray = new JSONArray();

		// The type is compared by int value. Any type other than ACCESS or EXIT gets the literal
		// label "UNKOWN", and a null type throws a NullPointerException.
		if (partfieldWay.getType().intValue() == PointType.ACCESS.toInt()
				.intValue())
			jArray.put(PointType.ACCESS.toString());
		else if (partfieldWay.getType().intValue() == PointType.EXIT.toInt()
				.intValue())
			jArray.put(PointType.EXIT.toString());
		else
			jArray.put("UNKOWN");

		// Each point follows the label as a "latitude, longitude" string, with a comma and a
		// space.
		for (PartfieldPoint partfieldPoint : partfieldWay.getPoints()) {
			jArray.put(partfieldPoint.getLatitude() + ", "
					+ partfieldPoint.getLongitude());
		}

		return jArray;
	}

	public static String createSwitchMasterEventJson(VehicleInfo vehicleInfo) {
		// Delegates using the vehicleId field of the given info.
		return createSwitchMasterEventJson(vehicleInfo.vehicleId);
	}

	public static String createSwitchMasterEventJson(String vehicleId) {
		String switchMasterEventJson = null;

		try {
			JSONArray jArray = new JSONArray();
			jArray.put(vehicleId);

			JSONObject switchMasterEventJsonObject = new JSONObject();
			switchMasterEventJsonObject.put("command", "Changemastervehicle");
			switchMasterEventJsonObject.put("terminalGUId", getStatus()
					.getTerminalGuid());
			switchMasterEventJsonObject.put("values", jArray);

			switchMasterEventJson = switchMasterEventJsonObject.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createSwitchMasterEventJson() Exception-Error: ", e);
		}

		return switchMasterEventJson;
	}

	public static String getVehicleTrackingData(String vehicleId) {
		String vehicleTrackingDataJson = null;

		try {
			// The terminalGUId key carries the vehicle id that is passed in, not the device's own
			// GUID.
			JSONObject jsonObject = new JSONObject().put("command", "Getvehicletrackingdata").put("terminalGUId", vehicleId);

			vehicleTrackingDataJson = jsonObject.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " getVehicleTrackingData() Exception-Error: ", e);
		}

		return vehicleTrackingDataJson;
	}

    public static String createGetspcChainoverview() {
        JSONObject jsonObject = null;
        try {
            // Sends the current task set id as the only value.
            jsonObject = new JSONObject()
                    .put("command", "Getspkchainoverview")
                    .put("terminalGUId", getStatus().getTerminalGuid());
            JSONArray jArray = new JSONArray();
            jArray.put(AppStatus.getInstance().getTaskSetId());
			jsonObject.put("values", jArray);
			return jsonObject.toString();
        } catch (JSONException e) {
            android.util.Log
                    .e(TAG, TAG
                            + " Getspkchainoverview() Exception-Error: ", e);
        }

        return null;
    }

	public static String deleteSpkmeasuredataEventJson(String kaId,
													   String deleteFlag){
		JSONObject deleteSpkmeasuredataEventJsonObject = null;
		try {
			deleteSpkmeasuredataEventJsonObject = new JSONObject();
			deleteSpkmeasuredataEventJsonObject.put("command", "Setspkmeasuredata");
			deleteSpkmeasuredataEventJsonObject.put("terminalGUId", getStatus()
					.getTerminalGuid());
			JSONArray jArray = new JSONArray();
			jArray.put(AppStatus.getInstance().getTaskSetId());
			jArray.put(kaId);
			jArray.put(deleteFlag);
			// Two empty strings pad the array to the five entries of setspkmeasuredataEventJson,
			// which uses the same command.
			jArray.put("");
			jArray.put("");

			deleteSpkmeasuredataEventJsonObject.put("values", jArray);
			return deleteSpkmeasuredataEventJsonObject.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " Setspkmeasuredata() Exception-Error: ", e);
		}
		return null;
	}

	public static String setspkmeasuredataEventJson(String pId,
			String measureDataJson, Date date) {
		JSONObject setspkmeasuredataEventJsonObject = null;
		try {

			setspkmeasuredataEventJsonObject = new JSONObject();
			setspkmeasuredataEventJsonObject.put("command", "Setspkmeasuredata");
			setspkmeasuredataEventJsonObject.put("terminalGUId", getStatus()
					.getTerminalGuid());

			// Values order: task set id, pId, measure data JSON text, date, time; date and time
			// come from the given date.
			JSONArray jArray = new JSONArray();
			jArray.put(AppStatus.getInstance().getTaskSetId());
			jArray.put(pId);
			jArray.put(measureDataJson);
			jArray.put(getFormattedDate(date));
			jArray.put(getFormattedTime(date));

			setspkmeasuredataEventJsonObject.put("values", jArray);

			return setspkmeasuredataEventJsonObject.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " Setspkmeasuredata() Exception-Error: ", e);
		}

		return null;
	}

	public static String createGetSpcStatus() {
		try {
			JSONObject jsonObject = new JSONObject()
					.put("command", "Getspkchainstatus")
					.put("terminalGUId", getStatus().getTerminalGuid());

			// Sends the current task set id as the only value.
			JSONArray jArray = new JSONArray();
			jArray.put(AppStatus.getInstance().getTaskSetId());
			jsonObject.put("values", jArray);

			return jsonObject.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " Getspkchainstatus() Exception-Error: ", e);
		}

		return null;
	}

	public static String createGetSpcHistoryForAllPartFields() {
		// Passing null makes the second value an empty string.
		return createGetSpcHistoryWithoutChecks(null);
	}

	public static String createGetSpcHistory(String partFieldID) {
		// A null or empty id is replaced by the literal "InvalidPartFieldId". So only
		// createGetSpcHistoryForAllPartFields produces the empty-string slot.
		if (partFieldID == null || partFieldID.isEmpty()) {
			partFieldID = "InvalidPartFieldId";
		}

		return createGetSpcHistoryWithoutChecks(partFieldID);
	}

	private static String createGetSpcHistoryWithoutChecks(String partFieldID) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject()
					.put("command", "Getspkchainhistory")
					.put("terminalGUId", getStatus().getTerminalGuid());
			JSONArray jArray = new JSONArray();
			jArray.put(AppStatus.getInstance().getTaskSetId());
			if (partFieldID != null) {
				jArray.put(partFieldID);
			} else {
				jArray.put("");
			}
			jsonObject.put("values", jArray);

			return jsonObject.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " Getspkchainhistory() Exception-Error: ", e);
		}

		return null;
	}

	public static String createUpdateCropTypesEventJson(
			Collection<String> cropTypes) {
		// Wraps the crop types in an Isoxmladditions message with sub-command "Getcroptype".
		return createIsoxmladditionsEventJson(cropTypes,
				"Getcroptype");
	}

	public static String createUpdateKeywordsEventJson(Collection<String> keywords) {
		// Same wrapper, with sub-command "GetKeyword".
		return createIsoxmladditionsEventJson(keywords,
				"GetKeyword");
	}

	public static String createUpdateDistrictsEventJson(
			Collection<String> districts) {
		// Same wrapper, with sub-command "GetDistrict".
		return createIsoxmladditionsEventJson(districts,
				"GetDistrict");
	}

	/*
	 * { "command": "Isoxmladditions", "terminalGUId": "...", "values": [
	 * "Getcroptype" ], "data": [ [ "..", ".." ] ] }
	 */
	private static String createIsoxmladditionsEventJson(
			Collection<String> source, String valueCommand) {
		String isoxmladditionsEventJson = null;
		JSONObject isoxmladditionsEventJSONobject = null;

		try {

			isoxmladditionsEventJSONobject = new JSONObject();
			isoxmladditionsEventJSONobject.put("command",
					"Isoxmladditions");
			isoxmladditionsEventJSONobject.put("terminalGUId", getStatus()
					.getTerminalGuid());

			JSONArray valuesArray = new JSONArray();
			valuesArray.put(valueCommand);
			isoxmladditionsEventJSONobject.put("values", valuesArray);

			JSONArray dataArray = new JSONArray();
			JSONArray crop2JSONArray = new JSONArray();
			// All entries go into one inner array in the collection's iteration order, so an empty
			// collection gives [[]]. A null collection throws a NullPointerException that is not
			// caught.
			for (String cropType : source) {
				crop2JSONArray.put(cropType);
			}
			dataArray.put(crop2JSONArray);

			isoxmladditionsEventJSONobject.put("data", dataArray);

			isoxmladditionsEventJson = isoxmladditionsEventJSONobject
					.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createUpdateCropTypesEventJson() Exception-Error: ", e);
		}

		return isoxmladditionsEventJson;
	}

	public static String createGetActivityXmlForAllUsersEventJson(
			final String partFieldIdRef, final String separationMode) {
		String requestJson = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("command", "GetActivityXMLForAllUsers");
			jsonObject.put("terminalGUId", getStatus().getTerminalGuid());

			JSONArray valuesArray = new JSONArray();
			// Values order: partfield reference, separation mode.
			valuesArray.put(partFieldIdRef);
			valuesArray.put(separationMode);
			jsonObject.put("values", valuesArray);

			requestJson = jsonObject.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createGetActivityXmlForAllUsersEventJson() Exception-Error: ",
					e);
		}
		return requestJson;

	}

	public static String createDeviceReplacementInitializationEventJson(
			final String terminalGuid) {
		String replacementJson = null;
		try {
			JSONObject jObj = new JSONObject();

			jObj.put("command",
					"SetVehicleSubstitute");
			jObj.put("terminalGUId", getStatus().getTerminalGuid());

			JSONArray jArray = new JSONArray();
			// The GUID passed in goes in values, while the header keeps the device's own GUID.
			jArray.put(terminalGuid);

			jObj.put("values", jArray);

			replacementJson = jObj.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createDeviceReplacementInitializationEventJson() Exception-Error: ",
					e);
		}
		return replacementJson;
	}

	public static String createChangeVehicleEventJson(final String newGuid) {
		String requestJson = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("command", "ChangeVehicle");
			jsonObject.put("terminalGUId", getStatus().getTerminalGuid());

			JSONArray valuesArray = new JSONArray();
			// The new GUID is the only value; the header still carries the current one.
			valuesArray.put(newGuid);
			jsonObject.put("values", valuesArray);

			requestJson = jsonObject.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createChangeVehicleEventJson() Exception-Error: ",
					e);
		}
		return requestJson;
	}

	/**
	 * to tell the master which direction of its axis the slave is currently working.
	 *
	 */
	public static String createSlaveWorkStateEventJson(
			final de.garbenor.farmpilot.app.enums.SlaveDirection direction) {
		String requestJson = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("command", "Slaveworkstate");

			// TO_REF1 maps to 1 and TO_REF2 to 2. Any other direction, and null, maps to 0.
			int slaveWorkState = 0;
			if (direction == SlaveDirection.TO_REF1) {
				slaveWorkState = 1;
			} else if (direction == SlaveDirection.TO_REF2) {
				slaveWorkState = 2;
			}

			jsonObject.put("terminalGUId", getStatus().getTerminalGuid());

			JSONArray valuesArray = new JSONArray();
			valuesArray.put(slaveWorkState);

			jsonObject.put("values", valuesArray);

			requestJson = jsonObject.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " Slaveworkstate() Exception-Error: ", e);
		}

		return requestJson;
	}

	public static String createTaskClaimEventJSON(final String terminalGuid,
			final Task task) {
		JSONObject taskClaimEventJSONobject = null;
		try {

			taskClaimEventJSONobject = new JSONObject();
			taskClaimEventJSONobject.put("command", "Taskclaim");
			taskClaimEventJSONobject.put("terminalGUId", getStatus()
					.getTerminalGuid());

			JSONArray valuesArray = new JSONArray();
			// The terminal GUID passed in is payload, followed by the task id; the header carries
			// the device's own GUID.
			valuesArray.put(terminalGuid);
			valuesArray.put(task.getIdRef());

			taskClaimEventJSONobject.put("values", valuesArray);

			return taskClaimEventJSONobject.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createTaskclaimEventJSON() Exception-Error: ", e);
		}

		return null;
	}

	public static String createTaskUnclaimEventJSON(final String terminalGuid,
			final Task task) {
		JSONObject taskUnClaimEventJSONobject = null;
		try {

			taskUnClaimEventJSONobject = new JSONObject();
			taskUnClaimEventJSONobject.put("command", "Taskunclaim");
			taskUnClaimEventJSONobject.put("terminalGUId", getStatus()
					.getTerminalGuid());

			JSONArray valuesArray = new JSONArray();
			// Same two-value layout as the claim message.
			valuesArray.put(terminalGuid);
			valuesArray.put(task.getIdRef());

			taskUnClaimEventJSONobject.put("values", valuesArray);

			return taskUnClaimEventJSONobject.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createTaskclaimEventJSON() Exception-Error: ", e);
		}

		return null;
	}

	// {"command":"GetGeofenceMeasureData","terminalGUId":"..."}
    public static String createGeofenceViolationRequest() {
		String requestJson = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("command", "GetGeofenceMeasureData");
			jsonObject.put("terminalGUId", getStatus().getTerminalGuid());

			requestJson = jsonObject.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createGeofenceViolationRequest() Exception-Error: ",
					e);
		}
		return requestJson;
    }

	public static String createDayTourListRequestEventJson() {
		String requestJson = null;
		try {
			JSONArray valuesArray = new JSONArray();
			// The current task set id is the only value.
			valuesArray.put(getStatus().getTaskSetId());

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("command", "Gettourlist");
			jsonObject.put("terminalGUId", getStatus().getTerminalGuid());
			jsonObject.put("values", valuesArray);

			requestJson = jsonObject.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createDayTourListRequestEventJson() Exception-Error: ",
					e);
		}
		return requestJson;
	}

	public static String createDayTourListAcknowledgeEventJson(String status) {
		String requestJson = null;
		try {
			JSONArray valuesArray = new JSONArray();
			// Values order: current task set id, then the acknowledge status.
			valuesArray.put(getStatus().getTaskSetId());
			valuesArray.put(status);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("command", "Acknowledgetourlist");
			jsonObject.put("terminalGUId", getStatus().getTerminalGuid());
			jsonObject.put("values", valuesArray);

			requestJson = jsonObject.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createDayTourListAcknowledgeEventJson() Exception-Error: ",
					e);
		}
		return requestJson;
	}

	public static String createGetMeasureFileData(String measureId) {

		String requestJson = null;
		try {
			JSONArray valuesArray = new JSONArray();
			// Values order: measure id, then the current task set id.
			valuesArray.put(measureId);
			valuesArray.put(getStatus().getTaskSetId());

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("command", "GetMeasureFileData");
			jsonObject.put("terminalGUId", getStatus().getTerminalGuid());
			jsonObject.put("values", valuesArray);

			requestJson = jsonObject.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createGetMeasureFileData() Exception-Error: ",
					e);
		}
		return requestJson;

	}

	public static String createGetMeasureFile(String measureId) {
		String requestJson = null;
		try {
			JSONArray valuesArray = new JSONArray();
			// Only the measure id is sent, without a task set id.
			valuesArray.put(measureId);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("command", "GetMeasureFile");
			jsonObject.put("terminalGUId", getStatus().getTerminalGuid());
			jsonObject.put("values", valuesArray);

			requestJson = jsonObject.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createGetMeasureFileData() Exception-Error: ",
					e);
		}
		return requestJson;
	}

	public static String createGetNumberOfBalesInFieldEventJSON(
			final String partFieldIdRef) {
		JSONObject gnobifJSONobject = null;
		try {

			gnobifJSONobject = new JSONObject();
			gnobifJSONobject
					.put("command", "GetNumberOfBalesInField");
			gnobifJSONobject.put("terminalGUId", getStatus().getTerminalGuid());

			JSONArray valuesArray = new JSONArray();
			// The partfield reference is the only value.
			valuesArray.put(partFieldIdRef);
			gnobifJSONobject.put("values", valuesArray);

			return gnobifJSONobject.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createGetNumberOfBalesInFieldEventJSON() Exception-Error: ",
					e);
		}

		return null;
	}

	/**
	 * class for struct-like data for elsa-Loading Point
	 * 
	 */
	public static class LoadingPointFinishedParams {
		/**
		 * Plain public holder for the loading-point data. createElsaLoadingPointEventJSON copies
		 * the fields into "values" in a fixed order.
		 */
		public String taskSetId;
		public String jobId;
		public String imeiOrKfz;
		public int revision;
		public String deliveryNo;
		public String deliveryAddress;
		public String loadingDate;
		public String loadingTime;
		public String latitude;
		public String longitude;
		public String loaderId;
		public String loaderName;
		public String loaderDevice;
		public String carrierId;
		public String carrierName;
		public String truckImei;
		/**
		 * Sent as a JSON number. In the values array it comes before truckImei, even though it is
		 * declared after it here.
		 */
		public double splitLoadWeight;
	};

	/**
	 * creates the event-data for the farmpilot-dispatcher for an elsa project
	 */
	public static String createElsaLoadingPointEventJSON(
			LoadingPointFinishedParams params) {
		JSONObject elsaLp = null;
		try {
			JSONArray valueArray = new JSONArray();

			// Seventeen entries. The array order, not the field declaration order, is what the
			// receiver reads.
			valueArray.put(params.taskSetId);
			valueArray.put(params.jobId);
			valueArray.put(params.imeiOrKfz);
			valueArray.put(params.revision);
			valueArray.put(params.deliveryNo);
			valueArray.put(params.deliveryAddress);
			valueArray.put(params.loadingDate);
			valueArray.put(params.loadingTime);
			valueArray.put(params.latitude);
			valueArray.put(params.longitude);
			valueArray.put(params.loaderId);
			valueArray.put(params.loaderName);
			valueArray.put(params.loaderDevice);
			valueArray.put(params.carrierId);
			valueArray.put(params.carrierName);
			// A NaN or infinite weight makes org.json throw, which turns the whole result into
			// null.
			valueArray.put(params.splitLoadWeight);
			valueArray.put(params.truckImei);

			elsaLp = new JSONObject();
			elsaLp.put("command", "LoadingPointFinished");
			elsaLp.put("terminalGUId", getStatus().getTerminalGuid());
			elsaLp.put("values", valueArray);

			android.util.Log
					.w(TAG, " createElsaLoadingPointEventJSON() rev: "
							+ params.revision);

			return elsaLp.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG,
					" createElsaLoadingPointEventJSON() Exception-Error: ", e);
		}

		return null;
	}

	/**
	 * creates the event-data for the farmpilot-dispatcher that the Loading has
	 * been finished
	 * 
	 * @param destinationVehicleTaskId
	 *            : the TaskId of the destination vehicle
	 * @param destinationVehicleKfz
	 *            : the destination vehicle chosen in the app
	 */
	public static String createElsaLoadingFinishedEventJSON(
			String destinationVehicleTaskId, String destinationVehicleKfz) {
		JSONObject elsaLf = null;
		try {

			JSONArray valueArray = new JSONArray();
			valueArray.put(destinationVehicleTaskId);
			valueArray.put(destinationVehicleKfz);

			elsaLf = new JSONObject();
			elsaLf.put("command", "LoadingFinished");
			// Uses the last known terminal GUID rather than the current one, and logs a warning
			// when none is known.
			String lastKnownTerminalGuid = getStatus()
					.getLastKnownTerminalGuid();
			if (lastKnownTerminalGuid == null) {
				android.util.Log
						.w(JSONUtils.class.getName(),
								"Sending 'LoadingFinished' event with guid 'null' because there is no last knwown guid");
			}

			elsaLf.put("terminalGUId", lastKnownTerminalGuid);
			elsaLf.put("values", valueArray);

			android.util.Log.w(TAG,
					" createElsaLoadingFinishedEventJSON()");

			return elsaLf.toString();
		} catch (JSONException e) {
			android.util.Log
					.e(TAG,
							" createElsaLoadingFinishedEventJSON() Exception-Error: ",
							e);
		}

		return null;
	}

	public static String createAdHocCustomerListEventJson() {
		try {
			// Request with only command and terminal GUID.
			JSONObject jObj = new JSONObject().put("command",
					"ADHCustomerList").put("terminalGUId",
					getStatus().getTerminalGuid());
			return jObj.toString();
		} catch (JSONException e) {
			android.util.Log
					.e(TAG, TAG
							+ " createAdhCustomerListEventJson() Exception-Error: ",
							e);
		}

		return null;
	}

	public static String createAdHocCustomerEventJson(String customerName,
			String customerNumber) {
		try {
			JSONObject jObj = new JSONObject().put("command",
					"ADHCustomerCreate").put("terminalGUId",
					getStatus().getTerminalGuid());

			// The customer goes in an "object" as name and id. The handler catches every
			// Exception, not just JSONException.
			JSONObject customerObject = new JSONObject();
			customerObject.put("name", customerName);
			customerObject.put("id", customerNumber);

			jObj.put("object", customerObject);
			return jObj.toString();
		} catch (Exception e) {
			android.util.Log.e(TAG, TAG
					+ " createAdHocCustomerEventJson() Exception-Error: ", e);
		}
		return null;
	}

	public static String createGetJobsForPeriod(String taskSetId) {
		try {
			// The task set id passed in is the only value.
			JSONObject jObj = new JSONObject()
					.put("command", "GetJobsForPeriod").put(
							"terminalGUId", getStatus().getTerminalGuid());
			JSONArray array = new JSONArray();
			array.put(taskSetId);
			jObj.put("values", array);
			return jObj.toString();
		} catch (Exception e) {
			android.util.Log.e(TAG, TAG
					+ " createGetLocationHistoriesForField() Exception-Error: ",
					e);
		}

		return null;
	}

	public static String createGetHistoryByJob(String taskSetId, String guid) {
		try {
			// The terminalGUId key carries the guid that is passed in, not the device's own GUID.
			JSONObject jObj = new JSONObject().put("command",
					"GetHistoryByJob").put("terminalGUId",
					guid);
			JSONArray array = new JSONArray();
			array.put(taskSetId);
			jObj.put("values", array);
			return jObj.toString();
		} catch (Exception e) {
			android.util.Log.e(TAG, TAG
					+ " createGetLocationHistoriesForField() Exception-Error: ",
					e);
		}

		return null;
	}

	public static String createAdHocFieldEventJson(String fieldName,
			String customerNumber, double latitude, double longitude,
			List<PartfieldPoint> points) {
		try {
			JSONObject jObj = new JSONObject().put("command",
					"ADHFieldCreate").put("terminalGUId",
					getStatus().getTerminalGuid());

			JSONObject fieldObject = new JSONObject();
			fieldObject.put("customerPk", customerNumber);
			fieldObject.put("name", fieldName);

			// The reference point's coordinates go in as numbers.
			JSONObject refPoint = new JSONObject();
			refPoint.put("latitude", latitude);
			refPoint.put("longitude", longitude);
			fieldObject.put("refPoint1", refPoint);

			// Polygon points are sent as eight-decimal strings from decimalFormat. The "points"
			// key is left out when the list is null.
			if (points != null) {
				JSONArray pointArray = new JSONArray();

				for (PartfieldPoint partfieldPoint : points) {
					String latitudeString = decimalFormat
							.format(partfieldPoint.getLatitude());
					String longitudeString = decimalFormat
							.format(partfieldPoint.getLongitude());
					JSONObject pointObject = new JSONObject();
					pointObject.put("latitude", latitudeString);
					pointObject.put("longitude", longitudeString);
					pointArray.put(pointObject);
				}

				fieldObject.put("points", pointArray);
			}

			jObj.put("object", fieldObject);
			return jObj.toString();
		} catch (Exception e) {
			android.util.Log.e(TAG, TAG
					+ " createAdHocFieldEventJson() Exception-Error: ", e);
		}
		return null;
	}

	public static String createAdHocTaskEventJson(String tasksetId,
			AdHocTask adHocTask, AdHocField selectedField) {
		try {
			JSONObject jObj = new JSONObject().put("command",
					"ADHOrderCreate").put("terminalGUId",
					getStatus().getTerminalGuid());

			JSONObject orderObject = new JSONObject();

			JSONObject jobObject = new JSONObject();

			// The task must have a customer and a measure. A missing one throws a
			// NullPointerException, which the broad handler turns into a null result.
			jobObject.put("customerPk", adHocTask.getCustomer()
					.getCustomerPk());
			jobObject.put("partFieldId", selectedField.getPartFieldId());
			jobObject.put("jobStatus", 1);

			orderObject.put("job", jobObject);

			orderObject.put("vehicleId", null);

			orderObject.put("measureId", adHocTask.getMeasure().getId());
			// "orderName" takes the task set id passed in, while "id" takes the task set id from
			// AppStatus; jobStatus is always 1.
			orderObject.put("orderName", tasksetId);
			orderObject.put("release", true);
			orderObject.put("planDate", null);
			orderObject.put("id", AppStatus.getInstance().getTaskSetId());

			jObj.put("object", orderObject);
			return jObj.toString();
		} catch (Exception e) {
			android.util.Log.e(TAG, TAG
					+ " createAdHocTaskEventJson() Exception-Error: ", e);
		}
		return null;
	}

	public static String createAdHocMeasureListEventJson() {
		try {
			// Request with only command and terminal GUID.
			JSONObject jObj = new JSONObject().put("command",
					"ADHMeasureList").put("terminalGUId",
					getStatus().getTerminalGuid());

			return jObj.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createAdHocMeasureListEventJson() Exception-Error: ", e);
		}

		return null;
	}

	public static String createAdHocFieldListEventJson(String customerNumber) {
		try {

			JSONObject jObj = new JSONObject().put("command",
					"ADHFieldList").put("terminalGUId",
					getStatus().getTerminalGuid());

			// The customer number goes in an "object" under customerPk.
			JSONObject object = new JSONObject();
			object.put("customerPk", customerNumber);

			jObj.put("object", object);

			return jObj.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createAdHocMeasureListEventJson() Exception-Error: ", e);
		}

		return null;
	}

	public static String createGetVehicleDataJSON() {
		try {
			JSONObject jObj = new JSONObject();
			
			// Request with only command and terminal GUID.
			jObj.put(	"command", 		"GetVehicleData");
			jObj.put(	"terminalGUId", getStatus().getTerminalGuid());

			return jObj.toString();
			
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG+ " createGetVehicleDataJSON() Exception-Error: ", e);
		}
		return null;
	}

	/** partly updates the vehicle data: only the given name and comment are sent */
	public static String createUpdateVehicleDataJSON(String vehicleName,
			String vehicleComment) {
		try {
			JSONObject vehicleObj = new JSONObject();
			// Only fields that are not null are written, so passing both as null sends an empty
			// object.
			if(vehicleName != null) {
				vehicleObj.put("vehicleName", 	vehicleName);
			}
			if(vehicleComment != null) {
				vehicleObj.put("comment", 		vehicleComment);
			}
			
			JSONObject jObj = new JSONObject();
			jObj.put(	"command", 		"UpdateVehicle");
			jObj.put(	"terminalGUId", getStatus().getTerminalGuid());
			jObj.put(	"object", 		vehicleObj);

			return jObj.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG + " createUpdateVehicleJSON() Exception-Error: ", e);
		}

		return null;
	}

	public static String createSaveDeliveryNoteEventJson(String customerId,
			String addressId, DeliveryNoteAppDTO deliveryNote) {
		try {
			JSONObject jObj = new JSONObject().put("command",
					"SaveDeliveryNote").put("terminalGUId",
					getStatus().getTerminalGuid());

			/** Zusammenbau des "values"-JSON fuer muster 1 */
			JSONArray valuesArray = new JSONArray();

			// Values order: customer id, address id.
			valuesArray.put(customerId);
			valuesArray.put(addressId);

			jObj.put("values", valuesArray);

			Gson g = new Gson();
			// Gson turns the DTO into text, which is parsed back into a JSONObject so that single
			// keys can be removed before embedding.
			String json = g.toJson(deliveryNote);

			JSONObject object = new JSONObject(json);
			// the destination is not sent
			object.remove("destination");

			jObj.put("object", object);

			return jObj.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createAdHocMeasureListEventJson() Exception-Error: ", e);
		}

		return null;
	}

	public static String createDeactivateDeliveryNoteEventJson(String pks) {
		try {
			JSONObject jObj = new JSONObject().put("command",
					"SaveDeliveryNote").put("terminalGUId",
					getStatus().getTerminalGuid());

			/** Zusammenbau des "values"-JSON fuer muster 1 */
			JSONArray valuesArray = new JSONArray(pks);

			jObj.put("values", valuesArray);

			return jObj.toString();
		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createAdHocMeasureListEventJson() Exception-Error: ", e);
		}

		return null;
	}

	public static String createGetDeliveryNotesAddressesJSON() {

		try {
			JSONObject jObj = new JSONObject();

			jObj.put(	"command", 		"GetDeliveryNotesAddresses");
			jObj.put(	"terminalGUId", getStatus().getTerminalGuid());

			return jObj.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createGetDeliveryNotesAddressesJSON() Exception-Error: ", e);
		}

		return null;
	}

	public static String createCreateMailOrderJSON(
			final String partUniqueId, final String measureUniqueId, 
			final String partFieldIdRef, final String vehicleId) {

		try {
			JSONObject jObj = new JSONObject().put("command",
					"CreateMailOrder").put("terminalGUId",
					getStatus().getTerminalGuid());

			/** Zusammenbau des "values"-JSON fuer muster 1 */
			JSONArray valuesArray = new JSONArray();

			valuesArray.put(partUniqueId);
			valuesArray.put(measureUniqueId);
			
			// The vehicle id is appended only after a partfield reference. So the array has two,
			// three or four entries, and a vehicle id without a partfield is dropped.
			if(partFieldIdRef != null && !partFieldIdRef.isEmpty()) {
				valuesArray.put(partFieldIdRef);
				if(vehicleId != null && !vehicleId.isEmpty()) {
					valuesArray.put(vehicleId);
				}
			}
			
			jObj.put("values", valuesArray);
			return jObj.toString();

		} catch (JSONException e) {
			android.util.Log.e(TAG, TAG
					+ " createAdHocMeasureListEventJson() Exception-Error: ", e);
		}

		return null;
	}

	private static void putValuesIntoArray(JSONArray jArray, String latitude,
			String longitude, String formattedDate, String formattedDateTime,
			String ptype) {
		// Fixed five-entry order shared by both branches of the position builder: latitude,
		// longitude, date, time, fix flag.
		jArray.put(latitude);
		jArray.put(longitude);
		jArray.put(formattedDate);
		jArray.put(formattedDateTime);
		jArray.put(ptype);
	}

	private static String getFormattedDate(final Date date) {
		// A new formatter on each call, so no instance is shared between callers. It uses the
		// device's default time zone, and day 5 of month 9 starts the result with "0509", followed
		// by the four-digit year.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");

		return sdf.format(date);
	}

	private static String getFormattedTime(Date date) {

		// At 14:05:09 in a +0200 zone this gives "140509 UTC+0200", which addColonToTimeString
		// turns into "140509 UTC+02:00".
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmss 'UTC'Z");

		String timeString = sdf.format(date);

		return addColonToTimeString(timeString);
	}

	private static String getFormattedDateTime(Date date) {

		// Date and time digits run together, followed by the zone, such as "…140509 UTC+02:00"
		// after the colon is inserted.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss 'UTC'Z");

		String dateTimeString = sdf.format(date);

		return addColonToTimeString(dateTimeString);
	}

	private static String addColonToTimeString(String timeString) {
		// insert a ':' before the last two characters, e.g. "+0200" -> "+02:00"
		if (timeString != null && timeString.length() > 3) {
			// The check on length keeps null and very short input unchanged. For a "-0530" zone
			// the result ends in "-05:30".
			return timeString.substring(0, timeString.length() - 2) + ":"
					+ timeString.substring(timeString.length() - 2,
							timeString.length());
		}

		return timeString;
	}

	public static String getTimeZone() {
		// Returns a fixed label; it is not derived from the device zone that the formatters above
		// use.
		return "UTC+02:00";
	}

}
