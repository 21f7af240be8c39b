/*
 * Wraps a greenDAO MessageDao with queries that list, count and look up messages. It also offers a
 * static parser that turns raw text of the form "sender: body", optionally followed by a final
 * position line, into an unsaved Message. Each query method builds a fresh QueryBuilder, so the
 * only shared state is the dao reference.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Message;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.MessageDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtendedMessageDao {

	public final static int DIRECTION_RECIVED = 0;
	public final static int DIRECTION_SENDED = 1;

	private final static String MESSAGE_POSITION_MARKER = "\n#!#position=";
	private final static String LOCATION_PATTERN = "^\\n#!#position= \\[(\\-?\\d+\\.\\d+)\\,(\\-?\\d+\\.\\d+)\\]$";

	public MessageDao dao;

	public ExtendedMessageDao(MessageDao dao) {
		this.dao = dao;
	}

	public List<Message> getAllMessages() {
		final QueryBuilder<Message> queryBuilder = dao.queryBuilder();
		// Rows without a received date sort by their creation date instead, so both kinds
		// interleave newest first.
		final String sortOrderSQL = "IFNULL(" + MessageDao.Properties.ReceivedDate.columnName + ", "
				+ MessageDao.Properties.CreationDate.columnName + ") DESC";
		queryBuilder.orderRaw(sortOrderSQL);
		return queryBuilder.list();
	}

	public List<Message> getAllUnreadMessages() {
		final QueryBuilder<Message> queryBuilder = dao.queryBuilder();
		queryBuilder.where(MessageDao.Properties.IsRead.eq(0));
		// SQLite sorts NULL lowest, so unread rows with no received date come last in this
		// descending order.
		queryBuilder.orderDesc(MessageDao.Properties.ReceivedDate);
		return queryBuilder.list();
	}

	public boolean hasUnreadMessages() {
		final QueryBuilder<Message> queryBuilder = dao.queryBuilder();
		queryBuilder.where(MessageDao.Properties.IsRead.eq(0));
		return queryBuilder.count() > 0;
	}

	/**
	 * @return {@link Message} if found else, null.
	 */
	public Message getMessageById(long _id) {
		final QueryBuilder<Message> queryBuilder = dao.queryBuilder();
		queryBuilder.where(MessageDao.Properties._id.eq(_id));
		return queryBuilder.unique();
	}

	public Message getLastMessageSendTo(String receiver) {
		final QueryBuilder<Message> queryBuilder = dao.queryBuilder();
		queryBuilder.where(MessageDao.Properties.ReceiverId.eq(receiver));
		queryBuilder.orderDesc(MessageDao.Properties.CreationDate);
		// The limit keeps unique() from failing when several messages share the receiver; with no
		// match the result is null.
		return queryBuilder.limit(1).unique();
	}

	public long getCount() {
		return dao.queryBuilder().count();
	}

	public long addMessage(Message message) {
		// Returns the row id; an existing key is overwritten, exactly as in updateMessage.
		return dao.insertOrReplace(message);
	}

	public void updateMessage(Message message) {
		dao.insertOrReplace(message);
	}

	public void delete(Message message) {
		dao.delete(message);
	}

	public void deleteAll() {
		dao.deleteAll();
	}

	/**
	 * Example: "Driver: hi\n#!#position= [52.1,8.3]" gives sender "Driver", text "hi", latitude
	 * 52.1 and longitude 8.3. Any exception, such as a null input or a missing ": ", is logged and
	 * the partly filled Message is still returned.
	 */
	public static Message buildMessage(String message) {
		final Message msg = new Message();
		msg.setMessage(message);
		try {
			if (message.contains(MESSAGE_POSITION_MARKER)) {
				// Splits at the last newline, so the marker must start the final line; whatever
				// follows that newline is removed from the text even when it fails the pattern.
				final int positionPartStart = message.lastIndexOf("\n");
				msg.setMessage(message.substring(0, positionPartStart));
				final String positionPart = message.substring(positionPartStart);

				final Pattern P = Pattern.compile(LOCATION_PATTERN);
				final Matcher m = P.matcher(positionPart);

				// The anchored pattern needs a space after "=", square brackets and a decimal
				// point in both numbers; "[52,8]" sets no location.
				if (m.find()) {
					try {
						msg.setLatitude(Double.parseDouble(m.group(1)));
						msg.setLongitude(Double.parseDouble(m.group(2)));
					} catch (Exception e) {
						Log.e(ExtendedMessageDao.class.getName(), "Failed to parse location", e);
					}
				}
			}

			// Without ": " indexOf gives -1 and substring throws, which leaves the sender unset.
			final int senderPos = msg.getMessage().indexOf(": ");
			msg.setSender(msg.getMessage().substring(0, senderPos));
			msg.setMessage(msg.getMessage().substring(senderPos + 2));
		} catch (Exception e) {
			Log.e(ExtendedMessageDao.class.getName(), "Failed to parse message", e);
		}
		return msg;
	}

}
