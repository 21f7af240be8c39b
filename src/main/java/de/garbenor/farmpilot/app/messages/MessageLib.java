package de.garbenor.farmpilot.app.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Static registry of open message dialogs. Each dialog closes itself automatically while the
 * vehicle is driving.
 */
public class MessageLib {

    public static final int MESSAGE_AUTO_CLOSE_DURATION_MS = 20 * 1000;
    public static final int MESSAGE_AUTO_CLOSE_CHECK_INTERVALL_MS = 1 * 1000;

    /**
     * clearClosedMessages replaces this list instead of removing from it. A loop over the old
     * list, as in closeAllMessages, therefore keeps working even if close() prunes it.
     */
    private static List<MessageFragment> displayedMessages = new ArrayList<>();

    public static void displayMessage(long messageId) {
        Message messageRecord = DaoFactoryDeviceMemoryXml
                .getInstanceProductive()
                .getExtendedMessageDao()
                .getMessageById(messageId);
        displayMessage(messageRecord);
    }

    /**
     * Returns true if the message is already displayed in an open MessageFragment. False otherwise
     */
    public static boolean isMessageDisplayed(Message message) {
        for (MessageFragment msgFragment : displayedMessages) {
            // A fragment counts only while it is still displayed, so a closed dialog for the same
            // message does not block showing it again.
            if (msgFragment.containsMessage(message) && msgFragment.isDisplayed()) {
                return true;
            }
        }
        return false;
    }

    public static void displayMessage(final Message message) {
        final MainActivity mainActivity = MainActivity.getInstance();
        // Without a MainActivity instance the message is silently not shown.
        if (mainActivity == null) return;
        clearClosedMessages();
        if (isMessageDisplayed(message)) {
            //Do not display anything if the message is already visible
            return;
        }

        MessageFragment messageFragment = MessageFragment.getInstance(message);

        // The record passed in is written back on every dismissal, however the dialog was closed.
        messageFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DaoFactoryDeviceMemoryXml.getInstanceProductive()
                        .getExtendedMessageDao()
                        .updateMessage(message);
            }
        });

        clearClosedMessages();
        displayedMessages.add(messageFragment);

        // Worked example while driving the whole time: checks run every 1 s with 20000, 19000,
        // ..., 1000 left, and the 21st check (0 left) closes the dialog, about 21 s after it was
        // shown.
        scheduleAutoCloseCheck(messageFragment, MESSAGE_AUTO_CLOSE_DURATION_MS);

        messageFragment.show(mainActivity.getSupportFragmentManager(), null);
    }

    private static void scheduleAutoCloseCheck(final MessageFragment messageDisplay, final int timeToAutoCloseMs) {
        // new Handler() binds to the calling thread's Looper, so displayMessage has to run on a
        // thread that has one, such as the main thread.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                // Stops the chain of checks once the dialog is closed, so no further runnables are
                // posted.
                if (!messageDisplay.isDisplayed()) {
                    //If the message was already closed, do not make any further checks
                    return;
                }
                MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity == null) {
                    return;
                }
                if (mainActivity.isDriving()) {
                    /*
                    * The vehicle is currently driving and we can autoclose the message after
                    * the timeout has expired
                    * */
                    if (timeToAutoCloseMs <= 0) {
                        /*
                        * The auto close timeout has expired - close the message now
                        * */
                        messageDisplay.close();
                    } else {
                        /*
                        * The message is still open, but we want to update the auto close timer
                        * */
                        messageDisplay.displayAutoCloseMessage(timeToAutoCloseMs);

                        /*
                        * Create a new timer that checks in a certain time again if we can close
                        * the message or not.
                        * */
                        scheduleAutoCloseCheck(messageDisplay, timeToAutoCloseMs - MESSAGE_AUTO_CLOSE_CHECK_INTERVALL_MS);
                    }
                } else {
                    /*
                    * The vehicle is currently stopped. If we have a long stop time (e.g. engine is turned off, the machine is parked in the shed),
                    * we must not auto close the message and wait for a manual confirmation from the user.
                    * The check is repeated with only one interval left, so the auto close is
                    * triggered as soon as the tractor starts to move.
                    * */
                    scheduleAutoCloseCheck(messageDisplay, MESSAGE_AUTO_CLOSE_CHECK_INTERVALL_MS);
                }
            }
        };
        handler.postDelayed(r, MESSAGE_AUTO_CLOSE_CHECK_INTERVALL_MS);
    }

    public static void clearClosedMessages() {
        List<MessageFragment> clearedDisplays = new ArrayList<>();
        for (MessageFragment messageDisplay : displayedMessages) {
            if (messageDisplay.isDisplayed()) {
                clearedDisplays.add(messageDisplay);
            }
        }
        displayedMessages = clearedDisplays;
    }

    /**
     * close() is called only on dialogs still displayed. Closed ones are then pruned from the
     * registry.
     */
    public static void closeAllMessages() {
        for (MessageFragment messageDisplay : displayedMessages) {
            if (messageDisplay.isDisplayed()) {
                messageDisplay.close();
            }
        }
        clearClosedMessages();
    }

    public static void displayAllUnreadMessages(Context context) {
        List<Message> messages = DaoFactoryDeviceMemoryXml
                .getInstanceProductive()
                .getExtendedMessageDao()
                .getAllUnreadMessages();
        // Each unread message gets its own dialog. Messages already open are skipped by
        // displayMessage.
        for (Message message : messages) {
            displayMessage(message);
        }
    }
}
