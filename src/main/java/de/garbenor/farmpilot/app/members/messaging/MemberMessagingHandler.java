package de.garbenor.farmpilot.app.members.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedMessageDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Message;
import de.garbenor.farmpilot.app.members.VehicleInfo;
import de.garbenor.farmpilot.app.members.VehicleUtils;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.utils.JSONUtils;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector;
import de.garbenor.farmpilot.fieldmap.location.LocationProvider;

import java.util.ArrayList;
import java.util.List;

public final class MemberMessagingHandler {

    /**
     * Shows the compose dialog for the given recipients. An empty list shows only a hint and the
     * cancel button.
     */
    public static void displayMemberMessagingDialog(final List<VehicleInfo> vehicleList) {
        AppLocalBroadcaster.broadcastHideLoadingStatusDialogIntent(); // Close loading dialog first.

        final FarmpilotDialogBuilder dialog = new FarmpilotDialogBuilder(MainActivity.getInstance());
    
        final View messageView = ((Activity) MainActivity.getInstance()).getLayoutInflater().inflate(R.layout
        .member_message_send_dialog, null);
        final EditText userInput = (EditText) messageView.findViewById(R.id.messageBody);
        final CheckBox sendPosition = (CheckBox) messageView.findViewById(R.id.positionCheckBox);
        final android.widget.TextView textErrorGPS = (TextView) messageView.findViewById(R.id.errorGPS);
        
        dialog.addButton(R.string.alertCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        // With no recipients, no input view and no OK button are added.
        if (vehicleList.size() == 0) {
            dialog.setMessage(R.string.messaging_no_terminal_selected);
        }
        else {
            dialog.setTitle(R.string.messaging_title);
            // Build the hint string from the list of connected client names (unsorted)
            String vehicleNames = "";
            for (VehicleInfo vehicle : vehicleList) {
                vehicleNames += vehicle.vehicleName + " | ";
            }
            // because the last " | " is too much, delete it
            final String finalVehicleNames = vehicleNames.substring(0, vehicleNames.length() - 3);

            userInput.setHint(MainActivity.getInstance().getString(R.string.messaging_message_to) + finalVehicleNames);
            dialog.setView(messageView);
            dialog.setIsMessageWritingDialog(true);
            
            //Buttons
            dialog.addButton(R.string.alertOk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    sendMessage(userInput.getText().toString(), sendPosition.isChecked(), finalVehicleNames, vehicleList);
                    dialog.dismiss();
                }
            });
        }

        dialog.createWithAdaptiveSize().show();


        // The OK button is looked up by its label text, so this must match the label given to
        // addButton above.
        final Button button = dialog.getButton(MainActivity.getInstance().getString(R.string.alertOk));

        // Sets the initial state from the checkbox's default. OK stays disabled while a position
        // is requested but no last known location exists.
        if (sendPosition.isChecked() && LocationProvider.getInstance().getLastKnownLocation() == null) {
            button.setEnabled(false);
            textErrorGPS.setVisibility(View.VISIBLE);
        }
        sendPosition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The location is only re-checked when the box is toggled. A fix that arrives
                // later does not re-enable OK by itself.
                if (isChecked && LocationProvider.getInstance().getLastKnownLocation() == null) {
                    button.setEnabled(false);
                    textErrorGPS.setVisibility(View.VISIBLE);
                }
                else {
                    button.setEnabled(true);
                    textErrorGPS.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Writes the message to the database and sends it to given vehicles.
     *
     * @param messageText String containing the text to send
     * @param sendPosition boolean whether to send the current position or not
     * @param receiverString the receiver string
     * @param vehicleList to vehicles that should receive the message
     *
     */
    public static void sendMessage(String messageText, boolean sendPosition, String receiverString, List<VehicleInfo>
    vehicleList) {

        //Write to db
        Message dbMessage = new Message();
        // The database keeps the plain text and stores the coordinates in separate fields. Only
        // the transmitted text gets the position marker appended.
        dbMessage.setMessage(messageText);
        Location currentLocation = LocationProvider.getInstance().getLastKnownLocation();
        // If a position is wanted but no location is known, the message is stored and sent without
        // one and without notice.
        if (sendPosition && currentLocation != null) {
            dbMessage.setLatitude(currentLocation.getLatitude());
            dbMessage.setLongitude(currentLocation.getLongitude());
            // Example: "Hi" at 52.1, 8.2 is sent as "Hi\n#!#position= [52.1,8.2]".
            messageText += "\n#!#position= [" + currentLocation
                    .getLatitude() + "," + currentLocation.getLongitude() + "]";
        }
        dbMessage.setDirection(ExtendedMessageDao.DIRECTION_SENDED);
        dbMessage.setSender(AppStatus.getInstance().getTerminalName());
        dbMessage.setCreationDate(System.currentTimeMillis());
        dbMessage.setReceiver(receiverString);
        // A receiver id is stored only for a single recipient. Several recipients are recorded
        // only through the joined name string.
        if (vehicleList.size() == 1) {
            dbMessage.setReceiverId(vehicleList.get(0).vehicleId);
        }
        // The message is stored before it is sent, so it stays in the database whatever the send
        // outcome.
        DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedMessageDao().addMessage(dbMessage);
    
    
        //Send
        sendMessageToVehicles(messageText, vehicleList);
    }



    /**
     * Sends a message to given vehicles that are connected to the server.
     *
     * @param messageText String containing the text to send
     * @param vehicleList to vehicles that should receive the message
     *
     */
    private static void sendMessageToVehicles(String messageText, List<VehicleInfo> vehicleList) {
        // The toast is shown before dispatch, and no send result is awaited here.
        Toast.makeText(MainActivity.getInstance(), R.string.messaging_in_progress_message, Toast.LENGTH_LONG).show();
        
        AppToServiceBroadcaster.sendMessages(messageText, vehicleList);
        
        AppLocalBroadcaster.broadcastMessageSended();
    }

    /**
     * Request variant: it has no send-all button, uses the request title and button, and sends a
     * request message instead of opening the compose dialog.
     */
    private static void generateVehicleDialogForRequestVehicle(final List<VehicleInfo> vehicleList, Context context) {
        generateVehicleDialogForMessaging(vehicleList, false, getString(R.string.request_vehicle_dialog_button_request),
                getString(R.string.request_vehicle_dialog_title), true, context);
    }

    /**
     * Messaging variant: it has a send-all button, and the chosen vehicles go on to the compose
     * dialog.
     */
    private static void generateVehicleDialogForMessaging(final List<VehicleInfo> vehicleList, Context context) {
        generateVehicleDialogForMessaging(vehicleList, true, getString(R.string.alertOk),
                getString(R.string.terminal_choose_title), false, context);
    }

    /**
     * Dialog window were one or multiple terminals can be selected.
     *
     * @param vehicleList contains the vehicleInfo objects for the vehicles connected to the server
     * @param sendAllButton boolean whether to show sendAllButton or not
     * @param buttonText title for the positive alert action
     * @param title of the dialog
     * @param isRequestVehicle whether the selected vehicles get a request message instead of the messaging dialog
     * @param context the application context
     */
    private static void generateVehicleDialogForMessaging(final List<VehicleInfo> vehicleList, boolean
    sendAllButton, String buttonText, String title, final boolean isRequestVehicle, Context context) {
        AppLocalBroadcaster.broadcastHideLoadingStatusDialogIntent();
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(MainActivity.getInstance());
        builder.setTitle(title);
        builder.setDismissButtonDisplayed(true);

        if (vehicleList.size() == 0) {
            builder.setMessage(R.string.terminal_choose_no_terminal);
        }
        else {
            // Convert the ArrayList to an array because the MultiChoiceItems dialog only supports arrays
            String[] vehicleArray = new String[vehicleList.size()];
            for (int i = 0; i < vehicleList.size(); i++) {
                vehicleArray[i] = vehicleList.get(i).vehicleName;
            }
            // All entries start unchecked. Indices line up with vehicleList, which the OK handler
            // relies on.
            final boolean[] vehiclesChecked = new boolean[vehicleList.size()];
            builder.setMultiChoiceItems(vehicleArray, vehiclesChecked,
                                         new DialogInterface.OnMultiChoiceClickListener() {
                                             @Override
                                             public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                                 vehiclesChecked[which] = isChecked;
                                             }
                                         });
            //Buttons
            builder.addButton(buttonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    List<VehicleInfo> checkedVehicles = new ArrayList<>();
                    for (int j = 0; j < vehicleList.size(); j++) {
                        if (vehiclesChecked[j]) {
                            checkedVehicles.add(vehicleList.get(j));
                        }
                    }
                    if (isRequestVehicle) {
                        // A request with nothing checked does nothing. In messaging mode, an empty
                        // selection opens the compose dialog, which then shows the "no terminal
                        // selected" hint.
                        if (checkedVehicles.isEmpty()) {
                            return;
                        }
                        List<VehicleInfo> matchedVehicles = new ArrayList<>();
                        String fianlVehicleNames = "";
                        for (VehicleInfo vehicle : checkedVehicles) {
                            fianlVehicleNames += vehicle.vehicleName + " | ";
                            matchedVehicles.add(vehicle);
                        }
                        // Strips the trailing " | ". The list is non-empty here because of the
                        // check above.
                        fianlVehicleNames = fianlVehicleNames.substring(0, fianlVehicleNames.length() - 3);
                        // Send a request message
                        sendMessage(getString(R.string.request_vehicle_message), true, fianlVehicleNames,
                                    matchedVehicles);
                    }
                    else {
                        displayMemberMessagingDialog(checkedVehicles);
                    }
                }
            });

            if (sendAllButton) {
                builder.addButton(R.string.messaging_send_all, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Send-all uses the whole list and ignores the checkboxes.
                        displayMemberMessagingDialog(vehicleList);
                    }
                });
            }
        }
        builder.createWithAdaptiveSize().show();
    }

    /**
     * Requests all vehicles from the server and shows the vehicle selection dialog for messaging or requesting a
     * vehicle.
     *
     * @param isRequestVehicle whether the selected vehicles get a request message instead of the messaging dialog
     * @param context the application context
     */
    public static void requestAllVehiclesForMessaging(final boolean isRequestVehicle, final Context context) {
        ServerConnector.OnResultRecivedListener listener = new ServerConnector.OnResultRecivedListener() {
            @Override
            public void onSuccess(String communicationDataId, String command, String resultList) {
                // Masters are excluded from the selectable vehicles.
                List<VehicleInfo> vehicleList = VehicleUtils.getVehicleListFromEventResultList(resultList, false);
                if (isRequestVehicle) {
                    generateVehicleDialogForRequestVehicle(vehicleList, context);
                }
                else {
                    generateVehicleDialogForMessaging(vehicleList, context);
                }

            }

            @Override
            public void onFailure(String communicationDataId, String command, String errorMessage) {
                // Failures such as event timeouts are ignored
            }
        };
        
        // Asks for member vehicles only, unlike the master switch, which asks for masters and
        // members.
        ServerConnector.sendEventAndBlockUi(JSONUtils.createGetAllMemberEventJson(), listener, MainActivity
                .getInstance(), ServerConnector.DEFAULT_TIME_TO_RETRY_MS, true);
    }

    /**
     * Returns a string from the referred string ID.
     *
     * @param id Reference of string
     * @return Referred string
     */
    private static String getString(int id) {
        // Resolves through the MainActivity instance, so it needs that activity to exist.
        return MainActivity.getInstance().getString(id);
    }
}
