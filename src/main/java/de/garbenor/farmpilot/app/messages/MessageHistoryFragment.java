/*
 * Shows the stored message history in a dialog-capable fragment and lets the user open a message,
 * delete all messages or start a new message to chosen vehicles. The list is read from the
 * device-memory message DAO into a MessagesAdapter on every onResume. It is read again whenever a
 * "message.sended" or "message.recived" broadcast arrives while the fragment is resumed. Starting
 * a new message sends a member request to the server, and the success callback builds a recipient
 * chooser whose buttons pass VehicleInfo lists to MemberMessagingHandler. When the fragment stops,
 * every unread message is marked read and the main activity's new-message hint is refreshed.
 */
package de.garbenor.farmpilot.app.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedMessageDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Message;
import de.garbenor.farmpilot.app.members.NewTrackedVehicle;
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler;
import de.garbenor.farmpilot.app.members.VehicleInfo;
import de.garbenor.farmpilot.app.members.VehicleUtils;
import de.garbenor.farmpilot.app.members.messaging.MemberMessagingHandler;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.JSONUtils;
import de.garbenor.farmpilot.app.utils.YesNoDialogClickListener;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageHistoryFragment extends DialogFragment {

    public static final String TAG = "MessageHistoryFragment";

    /**
     * These views are filled by ButterKnife.bind in onCreateView and are null before that call.
     */
    @BindView(R.id.newMessageButton)
    ImageView newMessageButton;
    @BindView(R.id.messageList)
    ListView messageList;
    @BindView(R.id.deleteAllMessagesButton)
    Button deleteAllMessagesButton;

    private MessagesAdapter adapter;

    /**
     * Non-null exactly while the receiver is registered with MainActivity, so onResume never
     * registers it twice and onPause unregisters it only once.
     */
    private NewMessageReciver newMessageReciver;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is not shown as a dialog. When it does exist, the
        // title feature is removed here, before any content is added to the window, because
        // requestFeature only takes effect at that stage.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.message_history_fragment, container, false);
        // Binding must come before the init calls below, because they set listeners on the bound
        // views.
        ButterKnife.bind(this, view);
        initNewButton();
        initDeleteButton();
        initMessageList();
        return view;
    }

    private void initMessageList() {
        // Starts with an empty list; the stored messages are loaded in onResume, which runs after
        // the view is created.
        adapter = new MessagesAdapter(MainActivity.getInstance(), new ArrayList<>());
        messageList.setAdapter(adapter);
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null for an out-of-range position. MessageLib.displayMessage
                // does nothing if there is no MainActivity instance or the message is already open
                // in a visible MessageFragment.
                MessageLib.displayMessage(adapter.getItem(position));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so messages stored while the fragment was paused appear, since
        // the receiver is only registered between onResume and onPause.
        updateAdapterData();
        MainActivity.getInstance().updateNewMessageHint();
        if (newMessageReciver == null) {
            newMessageReciver = new NewMessageReciver();
            IntentFilter filter = new IntentFilter("message.sended");
            filter.addAction("message.recived");
            MainActivity.getInstance().registerReceiver(newMessageReciver, filter);
        }
    }

    private void updateAdapterData() {
        List<Message> messageDaoList = DaoFactoryDeviceMemoryXml
                .getInstanceProductive()
                .getExtendedMessageDao()
                .getAllMessages();
        // setData replaces the adapter's list and recalculates the unread separator position.
        adapter.setData(messageDaoList);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (newMessageReciver != null) {
            MainActivity.getInstance().unregisterReceiver(newMessageReciver);
            // Resetting to null lets the next onResume create and register a fresh receiver.
            newMessageReciver = null;
        }
    }

    private void initNewButton() {
        newMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAllVehiclesForMessaging();

            }
        });
    }

    private void initDeleteButton() {
        deleteAllMessagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createYesNoDialogForDeletingMessages();
            }
        });
    }


    private void createYesNoDialogForDeletingMessages() {
        String textYes = getString(R.string.alertYes);
        String textNo = getString(R.string.alertNo);
        String title = getString(R.string.messaging_delete_messages_title);
        String msg = getString(R.string.messaging_delete_messages_message);
        DialogUtil.showYesNoDialog(MainActivity.getInstance(), title, msg, textYes, textNo, new YesNoDialogClickListener() {
            @Override
            public void onYesPressed(DialogInterface dialog) {
                // All stored messages are deleted first and the list is then reloaded, so the
                // history shows empty before the dialog closes.
                DaoFactoryDeviceMemoryXml.getInstanceProductive()
                        .getExtendedMessageDao()
                        .deleteAll();
                updateAdapterData();
                dialog.dismiss();
            }

            @Override
            public void onNoPressed(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Builds the recipient chooser from the server's vehicle list. The list holds a checkbox per
     * vehicle and three buttons: send to all listed entries, send to fleet members found in that
     * list, or send to the checked entries.
     */
    private void generateVehicleDialogForMessaging(final List<VehicleInfo> vehicleList) {

        // Hides the loading dialog before the chooser is shown.
        AppLocalBroadcaster.broadcastHideLoadingStatusDialogIntent();

        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(MainActivity.getInstance());

        builder.setTitle(R.string.terminal_choose_title);

        builder.setDismissButtonDisplayed(true);
        boolean[] selected;

        // Only the "no terminal" message and the dismiss button are shown. From
        // requestAllVehiclesForMessaging the list always holds the fixed entry, so this case is
        // not reached from that path.
        if (vehicleList.size() == 0) {
            builder.setMessage(R.string.terminal_choose_no_terminal);
        } else {

            String[] vehicleNames = new String[vehicleList.size()];

            for (int i = 0; i < vehicleList.size(); i++) {
                vehicleNames[i] = vehicleList.get(i).vehicleName;
            }

            // All entries start unchecked. The listener keeps this array in step with the
            // checkboxes, and the OK button reads it by the same index as vehicleList.
            selected = new boolean[vehicleList.size()];
            builder.setMultiChoiceItems(vehicleNames, selected,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            selected[which] = isChecked;
                        }
                    }
            );


            // Sends to every entry of vehicleList, including the fixed entry at index 0.
            builder.addButton(R.string.messaging_send_all, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MemberMessagingHandler.displayMemberMessagingDialog(vehicleList);
                    dialog.dismiss();
                }

            });
            NewVehicleTrackingHandler handler = NewVehicleTrackingHandler.getInstance();

            // The fleet member map is read once, when the dialog is built, not when the button is
            // pressed.
            final HashMap fleetMembes = handler.getFleetMembersWithoutOwn();
            builder.addButton(R.string.fleet_members, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {


                    if (fleetMembes != null && fleetMembes.size() > 0) {
                        //Get the list with the fleet members
                        List<VehicleInfo> list = new ArrayList<>();

                        // Each fleet member is matched to the server list by name to get its id.
                        // Members whose name is not in vehicleList are dropped. For example,
                        // members "A" and "B" with only "A" listed give a one-entry recipient
                        // list.
                        for (Object key : fleetMembes.keySet()) {
                            NewTrackedVehicle stat = (NewTrackedVehicle) fleetMembes.get(key);
                            VehicleInfo vehicleInfo = new VehicleInfo();
                            vehicleInfo.vehicleName = stat.getName();
                            vehicleInfo.vehicleId = getVehicleIdForName(vehicleList, stat.getName());
                            if (vehicleInfo.vehicleId != null) {
                                list.add(vehicleInfo);
                            }
                        }

                        MemberMessagingHandler.displayMemberMessagingDialog(list);
                    } else {
                        // Shown when the map is null or empty; no messaging dialog opens in that
                        // case.
                        Toast.makeText(getContext(), getString(R.string.no_fleet_members), Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
            });


            builder.addButton(R.string.alertOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Collects the checked entries in list order: with selected = {true, false,
                    // true}, entries 0 and 2 become the recipients. With none checked, the
                    // messaging dialog gets an empty list.
                    List<VehicleInfo> list = new ArrayList<>();
                    for (int i = 0; i < vehicleList.size(); i++) {
                        if (selected[i]) {
                            list.add(vehicleList.get(i));
                        }
                    }
                    MemberMessagingHandler.displayMemberMessagingDialog(list);
                    dialog.dismiss();
                }
            });
        }


        builder.createWithAdaptiveSize().show();


    }

    /**
     * Returns the id of the first entry whose name equals the given name exactly, so with
     * duplicate names the earliest entry wins. Returns null when no entry matches.
     */
    private String getVehicleIdForName(List<VehicleInfo> list, String name) {
        for (VehicleInfo vehicleInfo : list) {
            if (vehicleInfo.vehicleName.equals(name)) {
                return vehicleInfo.vehicleId;
            }
        }
        return null;
    }

    /**
     * Builds the fixed entry with id "ADMIN" and name "DISPONENT" that heads every recipient list
     * built from a server response.
     */
    private VehicleInfo getFakeVehicleForDisponent() {
        VehicleInfo info = new VehicleInfo();
        info.vehicleId = "ADMIN";
        info.vehicleName = "DISPONENT";

        return info;
    }

    /**
     * Starts the flow behind the new-message button. The get-all-members event is sent through
     * ServerConnector.sendEventAndBlockUi, and the chooser dialog is only built inside onSuccess.
     */
    public void requestAllVehiclesForMessaging() {

        ServerConnector.OnResultRecivedListener listener = new ServerConnector.OnResultRecivedListener() {
            @Override
            public void onSuccess(String id, String exitcode, String eventResult) {


                // The fixed entry is added first, so it always sits at index 0 and its checkbox is
                // the first one.
                ArrayList<VehicleInfo> vehicleList = new ArrayList<>();
                vehicleList.add(getFakeVehicleForDisponent());
                // Parses the server's result string into vehicle entries, passing false as the
                // second argument.
                List<VehicleInfo> list = VehicleUtils.getVehicleListFromEventResultList(eventResult, false);


                vehicleList.addAll(list);
                generateVehicleDialogForMessaging(vehicleList);
            }

            @Override
            public void onFailure(String id, String exitcode, String eventResult) {

            }
        };

        ServerConnector.sendEventAndBlockUi(JSONUtils.createGetAllMemberEventJson(), listener, MainActivity.getInstance(), 20 * 1000L, true);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Anything still unread when the fragment stops is treated as seen. Each message is saved
        // one by one, and the hint is refreshed only after all of them are updated.
        ExtendedMessageDao messageDao = DaoFactoryDeviceMemoryXml
                .getInstanceProductive()
                .getExtendedMessageDao();
        for (Message message : messageDao.getAllUnreadMessages()) {
            message.setIsRead(true);
            messageDao.updateMessage(message);
        }
        MainActivity.getInstance().updateNewMessageHint();
    }

    /**
     * Any broadcast matching the filter set up in onResume reloads the full message list from the
     * DAO.
     */
    private class NewMessageReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateAdapterData();
        }
    }
}
