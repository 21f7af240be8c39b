/*
 * Fills one row for a sent message, using views that ButterKnife binds into the annotated fields
 * when the holder is constructed. Bind works on the holder stored as the view's tag rather than on
 * this instance, so the caller must construct the holder on the row view and set it as that view's
 * tag first. Bind then sets the receiver line, date, sender, text and location icon from a
 * Message.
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

/**
 * Holds data for one sent message.
 */
public class ViewHolderSend
{

    @BindView(R.id.direction)
    protected ImageView direction;

    @BindView(R.id.location)
    protected ImageView location;

    @BindView(R.id.date)
    protected TextView date;

    @BindView(R.id.sender)
    protected TextView sender;


    @BindView(androidx.constraintlayout.widget.R.id.message)
    protected TextView message;

    @BindView(R.id.receiver)
    protected TextView receiver;

    @BindView(R.id.receiverIndicator)
    protected ImageView receiverIndicator;


    /**
     * Formats as day.month.year hours:minutes on a 24-hour clock, in the default locale and time
     * zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    protected View root;


    public ViewHolderSend(View root)
    {
        // Assigns every annotated field from the children of root; a missing or wrongly typed view
        // makes this call throw.
        ButterKnife.bind(this, root);
        this.root = root;
    }

    public void Bind(final View view, final Message newMessage)
    {
        // A row view with no tag gives a NullPointerException here, and a tag of another type
        // gives a ClassCastException.
        final ViewHolderSend viewHolderSend = (ViewHolderSend) view.getTag();
        // A null or empty receiver sets both the receiver text and its indicator to GONE, so the
        // row takes no space for them.
        if (newMessage.getReceiver() != null && newMessage.getReceiver().length() > 0)
        {
            viewHolderSend.receiverIndicator.setVisibility(View.VISIBLE);
            viewHolderSend.receiver.setVisibility(View.VISIBLE);
            viewHolderSend.receiver.setText(newMessage.getReceiver());
        }
        else
        {
            viewHolderSend.receiverIndicator.setVisibility(View.GONE);
            viewHolderSend.receiver.setVisibility(View.GONE);
        }

        viewHolderSend.date.setText(buildReadableDate(newMessage.getCreationDate()));
        viewHolderSend.sender.setText(newMessage.getSender());
        viewHolderSend.message.setText(newMessage.getMessage());

        // Only latitude decides whether the location icon shows; a non-null latitude is enough.
        if(newMessage.getLatitude() == null)
            viewHolderSend.location.setVisibility(View.GONE);
        else
            viewHolderSend.location.setVisibility(View.VISIBLE);
    }
    /**
     * The timestamp is taken as milliseconds since the epoch, as Date expects.
     */
    private String buildReadableDate(long timestamp)
    {
        Date date = new Date(timestamp);
        return dateFormat.format(date);
    }
}
