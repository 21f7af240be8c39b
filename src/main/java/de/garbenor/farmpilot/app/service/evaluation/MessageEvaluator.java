/*
 * Stores server messages as unread received messages addressed to this terminal, then broadcasts
 * that they were saved. The result list is a JSON array whose elements are themselves JSON arrays.
 * Element 2 of each goes to ExtendedMessageDao.buildMessage, and an optional element 3 carries the
 * creation time.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedMessageDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Message;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.ServiceToAppBroadcaster;

import org.json.JSONArray;

public class MessageEvaluator {


	private static final String LOGTAG = MessageEvaluator.class.getName();

	public synchronized static void evaluate(
			ServerResponseInformation responseInformation) {
		// Called before any parsing, so it happens even when the payload fails to parse.
		AppToServiceBroadcaster.informMessageReceived();


		String messages = responseInformation.resultList;
		try {
			JSONArray messagesArray = new JSONArray(messages);
			for (int i = 0; i < messagesArray.length(); i++) {
				JSONArray message = new JSONArray(messagesArray.getString(i));

				Message receivedMessage = ExtendedMessageDao
                        .buildMessage(message.getString(2));
				// Entries with fewer than four elements keep whatever creation date buildMessage
				// set.
				if (message.length() >= 4) {
					String creationDate = message.getString(3);
					Long longCreationDate = null;
					longCreationDate = getCreationDate(creationDate);
					
					receivedMessage.setCreationDate(longCreationDate);
				}
				receivedMessage.setReceivedDate(System.currentTimeMillis());
				// direction 0: received message
				receivedMessage.setDirection(ExtendedMessageDao.DIRECTION_RECIVED);
				receivedMessage.setIsRead(false);
				receivedMessage.setReceiver(AppStatus.getInstance()
						.getTerminalName());
				ExtendedMessageDao messageDao = DaoFactoryDeviceMemoryXml
                        .getInstanceProductive().getExtendedMessageDao();
				messageDao.addMessage(receivedMessage);
			}
			// Sent only after every message was stored. An exception midway keeps the messages
			// already added and skips this broadcast.
			ServiceToAppBroadcaster
					.broadcastSimpleIntent("message.recived");
		} catch (Exception e) {
			Log.e(LOGTAG, "failed to parse recived message " + responseInformation, e);
		}

	}

	/**
	 * Keeps only digits and dots before parsing: abc123 gives 123. By contrast, 12.5 keeps its
	 * dot, fails parseLong and gives null, as does input with no digits.
	 */
	private static Long getCreationDate(String creationDate) {
		Long longCreationDate;
		try {
			longCreationDate = Long.parseLong(creationDate.replaceAll(
                    "[^\\d.]", ""));
		} catch (Exception e) {
			longCreationDate = null;
		}
		return longCreationDate;
	}

}
