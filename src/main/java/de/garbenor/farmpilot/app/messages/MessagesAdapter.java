/*
 * Feeds the message history ListView with Message records and picks one of two row layouts from
 * each message's direction. Received rows are bound through ViewHolderReceived, which also shows
 * or hides the unread separator. Sent rows are bound through ViewHolderSend. The separator
 * position is recalculated from the unread count whenever the adapter is created or given new
 * data.
 */
package de.garbenor.farmpilot.app.messages;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedMessageDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessagesAdapter extends BaseAdapter {

    /**
     * ListView needs view types from 0 to getViewTypeCount() - 1, so these two values must stay
     * within 0 and 1.
     */
    public static final int VIEW_TYPE_LIST_ENTRY_SEND = 1;
    public static final int VIEW_TYPE_LIST_ENTRY_RECEIVED = 0;
    public static final int VIEW_TYPE_COUNT = 2;


    public static final String TAG = "de.garbenor.farmpilot.app.messages.MessagesAdapter";

    private List<Message> messageList;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * The Activity whose LayoutInflater we'd like
     * to use to instantiate our views
     */
    private Activity context = null;


    //Stores the index for the list item, which displays the seperator. If the value is -1, no seperator is shown
    public int seperatorIndex = -1;
    public boolean isSeperatorIndex = false;

    public MessagesAdapter(Activity context, List<Message> messageList) {
        this.context = context;
        // The list is kept as given, without a copy, and is read directly by getCount, getItem and
        // getView.
        this.messageList = messageList;
        calculateIndexForSeperator();

    }

    public void setData(List<Message> messageList) {
        this.messageList = messageList;
        notifyDataSetChanged();
        calculateIndexForSeperator();
    }

    /*
     * Sets the seperator index to the number of unread messages in the list minus one
     * */
    private void calculateIndexForSeperator() {
        // Counts from -1, so the result is the number of unread messages minus one. For example, 3
        // unread messages give 2, and the row at position 2 shows the separator. Messages whose
        // read flag is null are not counted, and with no unread messages the index stays -1, which
        // matches no row.
        seperatorIndex = -1;
        for (int i = 0; i < messageList.size(); i++) {
            Message message = messageList.get(i);
            if (message.getIsRead() != null && message.getIsRead() == false) {
                seperatorIndex++;
            }
        }
    }


    public View getView(int position, View convertView, ViewGroup parent) {


        View view = convertView;

        // A new row is inflated only when ListView has no recycled view to reuse. ListView
        // recycles views per view type, so a reused convertView already has the layout matching
        // getItemViewType(position).
        if (view == null) {

            LayoutInflater inflater = context.getLayoutInflater();


            if (getItemViewType(position) == VIEW_TYPE_LIST_ENTRY_RECEIVED) {
                view = inflater.inflate(R.layout.message_list_item_received, null);
                // Do some initialization
                ViewHolderReceived holder = new ViewHolderReceived(view);
                view.setTag(holder);
            } else {
                view = inflater.inflate(R.layout.message_list_item_send, null);
                // Do some initialization
                ViewHolderSend holder = new ViewHolderSend(view);
                view.setTag(holder);
            }

        }

        Message message = messageList.get(position);
        int type = getItemViewType(position);
        // The separator flag is passed only to received rows; the sent-row Bind call takes no such
        // flag.
        if (position == seperatorIndex) {
            isSeperatorIndex = true;
        } else {
            isSeperatorIndex = false;
        }

        switch (type) {
            case VIEW_TYPE_LIST_ENTRY_RECEIVED:

                ViewHolderReceived holder = new ViewHolderReceived(view);
                holder.Bind(view, isSeperatorIndex, message);

                break;
            case VIEW_TYPE_LIST_ENTRY_SEND:
                ViewHolderSend holder2 = new ViewHolderSend(view);
                holder2.Bind(view, message);
                break;
            default:
                Log.w(getClass().getName(), "Unknown View Type for position " + position);
        }


        return view;
    }

    private String buildReadableDate(long timeInMs) {
        Date date = new Date(timeInMs);
        return dateFormat.format(date);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {

        // Any direction other than the DAO's received constant is shown with the sent-row layout.
        if (messageList.get(position).getDirection() == ExtendedMessageDao.DIRECTION_RECIVED) {
            return VIEW_TYPE_LIST_ENTRY_RECEIVED;
        } else {
            return VIEW_TYPE_LIST_ENTRY_SEND;
        }
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Message getItem(int position) {
        // Out-of-range positions, including negative ones, return null instead of throwing.
        if (position < messageList.size() && position >= 0) {
            return messageList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across setData calls.
        return position;
    }


}
