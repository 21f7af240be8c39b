/*
 * Holds the views of one received-message row and fills them from a Message record. Bind shows the
 * separator when asked and shows each date only when it is set. It also writes the sender and
 * message text, and shows the location icon only when the message has a latitude.
 */
package de.garbenor.farmpilot.app.messages;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Message;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewHolderReceived {
    @BindView(R.id.direction)
    protected ImageView direction;
    @BindView(R.id.location)
    protected ImageView location;
    @BindView(R.id.receivedTitle)
    protected TextView receivedTitle;
    @BindView(R.id.receivedDate)
    protected TextView receivedDate;
    @BindView(R.id.creationTitle)
    protected TextView creationTitle;
    @BindView(R.id.creationDate)
    protected TextView creationDate;
    @BindView(R.id.sender)
    protected TextView sender;

    @BindView(androidx.constraintlayout.widget.R.id.message)
    protected TextView message;

    @BindView(R.id.seperator)
    protected View seperator;

    protected View root;

    public ViewHolderReceived(View root) {
        ButterKnife.bind(this, root);
        this.root = root;
    }

    /**
     * Some views are reached through the holder stored in the item's tag and others through this
     * instance. When called from MessagesAdapter.getView, both holders are bound to the same item
     * view, so they refer to the same widgets.
     */
    public void Bind(View item, boolean seperator, Message messageRecord) {
        ViewHolderReceived holder = (ViewHolderReceived) item.getTag();
        if (seperator == true) {
            holder.seperator.setVisibility(View.VISIBLE);
        } else {
            holder.seperator.setVisibility(View.GONE);
        }

        // A null or zero creation date counts as absent, and both its title and value are hidden.
        // Otherwise the value is shown as day.month.year hours:minutes.
        if (messageRecord.getCreationDate() == null || messageRecord.getCreationDate() == 0) {
            creationTitle.setVisibility(View.GONE);
            creationDate.setVisibility(View.GONE);
        } else {
            creationTitle.setVisibility(View.VISIBLE);
            creationDate.setVisibility(View.VISIBLE);
            creationDate.setText(buildReadableDate(messageRecord.getCreationDate()));
        }

        // A received date follows the same rule: null or zero hides the title and value together.
        if (messageRecord.getReceivedDate() == null || messageRecord.getReceivedDate() == 0) {
            receivedTitle.setVisibility(View.GONE);
            receivedDate.setVisibility(View.GONE);
        } else {
            receivedTitle.setVisibility(View.VISIBLE);
            receivedDate.setVisibility(View.VISIBLE);
            receivedDate.setText(buildReadableDate(messageRecord.getReceivedDate()));
        }

        holder.sender.setText(messageRecord.getSender());
        holder.message.setText(messageRecord.getMessage());

        // Only the presence of a latitude decides the icon; the longitude is not checked.
        if(messageRecord.getLatitude()==null){
            holder.location.setVisibility(View.GONE);
        }else{
            holder.location.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Formats in the device's default time zone, since SimpleDateFormat is built here without one.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    private String buildReadableDate(long timeInMs) {
        Date date = new Date(timeInMs);
        return dateFormat.format(date);
    }
}
