/*
 * Shows one received Message as a cancelable dialog at the top of the screen, without dimming,
 * built on FarmpilotDialogFragment. getInstance stores the message. onCreateView inflates a custom
 * layout, fills in the sender title, body, send and receive dates and an optional position
 * section, registers an OK button, and only then calls the parent, which turns this setup into the
 * dialog. OK marks the message read, saves it and closes the dialog, and callers can ask whether a
 * given message is shown or close the dialog.
 */
package de.garbenor.farmpilot.app.messages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Message;
import de.garbenor.farmpilot.app.utils.NavigationUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageFragment extends FarmpilotDialogFragment {

    private Message message;
    private DialogButton posButton;

    public static MessageFragment getInstance(Message message) {
        MessageFragment result = new MessageFragment();
        result.message = message;
        return result;
    }

    public Message getMessage() {
        return message;
    }

    /**
     * Returns false before the dialog exists and after it has stopped showing.
     */
    public boolean isDisplayed() {
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * Expects onCreateView to have registered the OK button. time is in milliseconds and is shown
     * as truncated whole seconds, so 4999 shows (4).
     */
    public void displayAutoCloseMessage(int time) {
        if ( posButton.getView() != null ) {
            posButton.getView().setText(MyApplicationContext.getInstance().getResources().getString(R.string.alertOk) + " (" + time/1000 + ")");
        }
    }

    /**
     * Two null messages count as the same and a single null does not; otherwise only the ids are
     * compared.
     */
    public boolean containsMessage(Message msg) {
        if ( message == null && msg == null ) {
            return true;
        }
        if ( message == null || msg == null ) {
            return false;
        }
        else {
            return msg.get_id() != message.get_id() ? false : true;
        }
    }

    public void close() {
        if ( isDisplayed() ) {
            // cancel also dismisses the dialog, so onDismiss and any dismiss listener still run.
            this.getDialog().cancel();
        }
    }
    private void initPositiveButton() {
        posButton = addButton(R.string.alertOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The read state is saved before the dialog closes, and clearClosedMessages runs
                // last, once this dialog is no longer showing.
                message.setIsRead(true);
                DaoFactoryDeviceMemoryXml daoFactory = DaoFactoryDeviceMemoryXml.getInstanceProductive();
                daoFactory.getExtendedMessageDao().updateMessage(message);
                getDialog().cancel();
                MessageLib.clearClosedMessages();
            }
        });
    }

    private void initLocationDisplay(View customContentView) {

        // Only latitude decides whether the position section appears; longitude is displayed as it
        // is.
        boolean isPositionDataExisting = message.getLatitude() != null;

        View posFrame = (View) customContentView.findViewById(R.id.message_position_frame);

        if ( isPositionDataExisting ) {
            posFrame.setVisibility(View.VISIBLE);

            TextView tvLatitude = (TextView) customContentView.findViewById(R.id.message_position_lat);
            tvLatitude.setText("latitude:" + message.getLatitude());

            TextView tvLongitude = (TextView) customContentView.findViewById(R.id.message_position_long);
            tvLongitude.setText("longitude:" + message.getLongitude());

            // One listener serves both the whole frame and its navigate button. It starts
            // navigation to the message's coordinates and passes the message text along.
            View.OnClickListener locationClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationUtil.navigateByLatLng(
                            MyApplicationContext.getInstance(),
                            NavigationUtil.GOOGLE_NAV,
                            NavigationUtil.GOOGLE_KEY,
                            message.getLatitude(),
                            message.getLongitude(),
                            message.getMessage(),
                            null);
                }
            };
            posFrame.setOnClickListener(locationClickListener);

            View tvNavigate = (View) posFrame.findViewById(R.id.navigationButton);
            tvNavigate.setOnClickListener(locationClickListener);
        }
        else {
            posFrame.setVisibility(View.GONE);
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These are set before super.onCreateView, which reads the unobtrusive flag, the custom
        // view, the title and the buttons while building the dialog.
        setUnObstrusiveDisplayed(true);
        setCancelable(true);

        // Inflated with no parent because the parent fragment adds it to its own container.
        View rootView = inflater.inflate(R.layout.member_message_receive_dialog, null, false);
        setView(rootView);
        initContent(rootView);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initContent(View customContentView) {
        setTitle(
                MyApplicationContext.getInstance().getResources().getString(R.string.alertMessageTitle)
                        + " "
                        + message.getSender());
        initPositiveButton();
        initLocationDisplay(customContentView);
        initSendReceiveDateView(customContentView);

        TextView messageBody = (TextView) customContentView.findViewById(R.id.messageBody);
        messageBody.setText(message.getMessage());
    }

    private void initSendReceiveDateView(View customContentView) {
        // The pattern is day.month.year with 24-hour time, in the default locale and time zone.
        // Both dates are passed to Date as epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        TextView sendDateTextView = customContentView.findViewById(R.id.send_date);
        TextView receiveDateTextView = customContentView.findViewById(R.id.receive_date);

        sendDateTextView.setText(sdf.format(new Date(message.getCreationDate())));
        receiveDateTextView.setText(sdf.format(new Date(message.getReceivedDate())));
    }
}
