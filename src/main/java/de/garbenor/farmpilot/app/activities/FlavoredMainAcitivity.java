/*
 * Drives the main screen's member timeline: it binds the timeline views, fetches data from the
 * server, and sorts fleet members into arriving and leaving lists shown in a two-column grid. A
 * refresh, started by the button or a swipe, sends a distance-matrix event and, only when its
 * status string holds a quoted 0, a member-position event, then broadcasts the positions within
 * the app package. updateTimeLine reads the tracked vehicles and fills the header and the adapter.
 * initTimeLine must run before the refresh and update methods, which use the views and adapter it
 * assigns. A receiver registered in onStart and removed in onDestroy redraws the list whenever a
 * message is sent or received.
 */
package de.garbenor.farmpilot.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.members.Direction;
import de.garbenor.farmpilot.app.members.NewTrackedVehicle;
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler;
import de.garbenor.farmpilot.app.members.VehicleInfo;
import de.garbenor.farmpilot.app.members.messaging.MemberMessagingHandler;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.utils.DateUtil;
import de.garbenor.farmpilot.app.utils.JSONUtils;
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Subclass of MainActivity that supplies the timeline behaviour through overridden hooks;
 * mapFragment and getInstance come from MainActivity.
 */
public class FlavoredMainAcitivity extends MainActivity {

    private TextView    nextVehicleName;
    private TextView    nextVehicleTimeLeft;

    private RecyclerView membersTimeline;
    private TimeLineRecyclerViewAdapter timeLineAdapter;
    private SwipeRefreshLayout timeLineSwipeRefresh;
    private TextView timelineRefreshError;
    private TextView lastTimelineUpdateStatus;
    /**
     * Stamped on every updateTimeLine call, even when the label text is not rewritten.
     */
    private Date lastTimelineUpdate;

    @Override
    protected void onDestroy() {
        // Undoes the registration from onStart; clearing the field means the null check in onStart
        // would register afresh.
        unregisterReceiver(newMessageReceiver);
        newMessageReceiver = null;

        super.onDestroy();
    }

    /**
     * initialize the TimeLine
     */
    @Override
    void initTimeLine() {
        nextVehicleName = findViewById(R.id.nextVehicleName);
        nextVehicleTimeLeft = findViewById(R.id.nextVehicleTimeLeft);
        membersTimeline = findViewById(R.id.membersTimeline);
        timeLineSwipeRefresh = findViewById(R.id.membersTimelineSwipeRefresh);
        timelineRefreshError = findViewById(R.id.membersTimeLineRefreshError);
        lastTimelineUpdateStatus = findViewById(R.id.lastTimelineUpdateStatus);

        findViewById(R.id.drawer_list_second).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.refreshMembersTimelineButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshTimeLine();
            }
        });

        timeLineSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onRefreshTimeLine();
            }
        });

        // A tap on a timeline card opens the message dialog for that one vehicle.
        timeLineAdapter = new TimeLineRecyclerViewAdapter(this, new TimeLineRecyclerViewAdapter.OnItemClickedCallback() {
            @Override
            public void onItemClicked(VehicleInfo vehicleInfo) {
                onTimeLineItemClicked(vehicleInfo);
            }
        });

        // Two cards per row in the timeline grid.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        membersTimeline.setLayoutManager(layoutManager);
        membersTimeline.setAdapter(timeLineAdapter);
    }


    /**
     * Will be called when the User clicked on an Item in the TimeLine.
     * @param vehicleInfo The Information about the clicked vehicle.
     */
    private void onTimeLineItemClicked(final VehicleInfo vehicleInfo){
        FarmpilotDialogBuilder farmpilotDialogBuilder = new FarmpilotDialogBuilder(this);
        // The last entry opens a free-text dialog and the other two are sent as fixed texts, so
        // the order here decides which branch each tap takes.
        final String items[] = {getString(R.string.message_drive_to_started_field),
                getString(R.string.message_drive_to_claimed_field),
                getString(R.string.message_custom)};
        // The messaging handler takes a list of recipients, so the single clicked vehicle is
        // wrapped in one.
        final List<VehicleInfo> vehicleInfoList = new ArrayList<>();
        vehicleInfoList.add(vehicleInfo);

        farmpilotDialogBuilder.setTitle(R.string.message_dialog_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With three items, which == 2 opens the custom dialog, while which == 0
                        // or 1 sends items[0] or items[1] as the message text.
                        if(which == items.length-1){
                            MemberMessagingHandler.displayMemberMessagingDialog(vehicleInfoList);
                        } else {
                            MemberMessagingHandler.sendMessage(items[which],
                                    false, vehicleInfo.vehicleName,
                                    vehicleInfoList);
                        }
                    }
                })
                .addButton(R.string.fp_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Refreshes the TimeLine and updates the markers on the map.
     */
    public void onResume() {
        // Both guards cover onResume running before the adapter or map fragment has been assigned;
        // super.onResume runs after the refresh.
        if(timeLineAdapter != null) {
            timeLineAdapter.refreshVisibleMember();
            timeLineAdapter.notifyDataSetChanged();
        }
        if(mapFragment != null) {
            mapFragment.updateVehiclesOnMainMap();
            mapFragment.updateVehiclesOnOverviewMap();
        }
        super.onResume();
    }

    /**
     * Only redraws the data already held by the adapter; it does not reload anything from the
     * server.
     */
    private class NewMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(timeLineAdapter != null) {
                timeLineAdapter.notifyDataSetChanged();
            }
        }
    }

    private NewMessageReceiver newMessageReceiver;

    @Override
    public void onStart() {
        super.onStart();
        // The field stays set until onDestroy, so repeated onStart calls do not register a second
        // receiver.
        if(newMessageReceiver == null) {
            newMessageReceiver = new NewMessageReceiver();
            IntentFilter intents = new IntentFilter("message.sended");
            intents.addAction("message.recived");
            this.registerReceiver(newMessageReceiver, intents);
        }
    }

    /**
     * Requests the distance matrix and the member positions from the Server and updates the TimeLine.
     */
    @Override
    public void onRefreshTimeLine() {
        // The spinner spans both requests and is cleared by the inner success handler or by
        // onRefreshTimeLineFailed on each failure path.
        timeLineSwipeRefresh.setRefreshing(true);
        ServerConnector.sendEvent(JSONUtils.createGetDistanceMatrixEventJSON(), new ServerConnector.OnResultRecivedListener() {
            @Override
            public void onSuccess(String statusCodes, String result, String resultList) {
                // Success is read from the raw status string containing a quoted 0; any other
                // content counts as a failed refresh.
                if (statusCodes.contains("\"0\"")) {
                    // Whether the last-updated label should change is taken from the
                    // distance-matrix reply and carried into the later broadcast.
                    final boolean updateLabel = resultList.contains("true");

                    // Member positions are requested only after the distance matrix succeeded, so
                    // the two server calls always run in this order.
                    ServerConnector.sendEvent(
                            JSONUtils.createGetmemberpositionEventJSON(),
                            new ServerConnector.OnResultRecivedListener() {
                                @Override
                                public void onSuccess(String statusCodes, String result, String resultList) {
                                    if (statusCodes.contains("\"0\"")) {
                                        sendMemberpositionReceivedIntent(statusCodes, result, resultList, updateLabel);
                                    } else {
                                        Log.w(getClass().getName(), "StatusCode not 0.");
                                        onRefreshTimeLineFailed();
                                    }
                                    timeLineSwipeRefresh.setRefreshing(false);
                                }

                                @Override
                                public void onFailure(String statusCodes, String result, String resultList) {
                                    Log.w(getClass().getName(), "getMemberPositions failed!");
                                    onRefreshTimeLineFailed();
                                }
                            }, MainActivity.getInstance(), ServerConnector.DEFAULT_TIME_TO_RETRY_MS);
                } else {
                    onRefreshTimeLineFailed();
                }
            }

            @Override
            public void onFailure(String statusCodes, String result, String resultList) {
                onRefreshTimeLineFailed();
            }
        }, MainActivity.getInstance(), ServerConnector.DEFAULT_TIME_TO_RETRY_MS);
    }

    /**
     * Will be called if the Server Request failed.
     */
    public void onRefreshTimeLineFailed(){
        timeLineSwipeRefresh.setRefreshing(false);
        // The error text appears only when the list is empty; an existing list stays visible with
        // its old data, and updateTimeLine hides the text again.
        if(timeLineAdapter.getItemCount() <= 0) {
            timelineRefreshError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the TimeLine with the arriving and leaving members.
     */
    @Override
    public void updateTimeLine() {
        updateTimeLine(false);
    }

    @Override
    public void updateTimeLine(boolean updateLabel) {
        // For a non-master device its own vehicle is added to this map so it shows on the timeline
        // as well; members flagged as master are skipped in the loop below.
        HashMap<String, NewTrackedVehicle> members = NewVehicleTrackingHandler.getInstance().getFleetMembersWithoutOwn();

        if(!AppStatus.getInstance().isMaster() &&
                NewVehicleTrackingHandler.getInstance().getOwnVehicle() != null){
            members.put(NewVehicleTrackingHandler.getInstance().getOwnVehicle().getName(),
                        NewVehicleTrackingHandler.getInstance().getOwnVehicle());
        }

        List<NewTrackedVehicle> arrivings = new ArrayList<>();
        List<NewTrackedVehicle> leavings = new ArrayList<>();

        for (String memberName : members.keySet()){
            NewTrackedVehicle member = members.get(memberName);
            if(!member.isMaster()){
                // Vehicles with a negative duration are left out, while a duration of zero is
                // kept.
                if(member.getDurationIsSec() >= 0) {
                    if (member.getDirection() == Direction.ARRIVING) {
                        arrivings.add(member);
                    } else if (member.getDirection() == Direction.LEAVING) {
                        leavings.add(member);
                    } else {
                        Log.d(getClass().getName(), "Unknown Direction Member will not be displayed in Timeline");
                    }
                }
            }
        }

        // Sorts by ascending duration, so 300, 120 and 600 seconds become 120, 300, 600 and the
        // soonest vehicle comes first; equal durations compare as 0.
        Comparator<NewTrackedVehicle> newVehicleComparator = new Comparator<NewTrackedVehicle>() {
            @Override
            public int compare(NewTrackedVehicle o1, NewTrackedVehicle o2) {
                if(o1.getDurationIsSec() == o2.getDurationIsSec()) {
                    return 0;
                } else if(o1.getDurationIsSec() > o2.getDurationIsSec()){
                    return 1;
                } else {
                    return -1;
                }
            }
        };

        Collections.sort(arrivings, newVehicleComparator);
        Collections.sort(leavings, newVehicleComparator);

        // After sorting, the header shows the arriving vehicle with the shortest duration; with no
        // arriving vehicles it shows a placeholder text and --:--.
        if(arrivings.size() > 0){
            NewTrackedVehicle firstVehicle = arrivings.get(0);
            nextVehicleName.setText(firstVehicle.getName());
            nextVehicleTimeLeft.setText(firstVehicle.getDurationAsString());
        } else {
            nextVehicleName.setText(getString(R.string.no_arriving_vehicles));
            nextVehicleTimeLeft.setText("--:--");
        }

        timeLineAdapter.setMembers(arrivings, leavings);
        timeLineAdapter.notifyDataSetChanged();

        lastTimelineUpdate = Calendar.getInstance().getTime();
        // The plain updateTimeLine passes false, so only callers that request it rewrite the
        // label.
        if(updateLabel) {

            String smartDate = DateUtil.Companion.getSmartDate(this, lastTimelineUpdate, true);
            lastTimelineUpdateStatus.setText(getString(R.string.timeline_last_updated) + " " + smartDate);
        }
        timelineRefreshError.setVisibility(View.GONE);
    }

    //Broadcasts the received member positions
    private void sendMemberpositionReceivedIntent(String statusCode, String result, String resultList, boolean updateLabel){
        // The extras carry the server reply unchanged, plus a timeline-update flag and the label
        // flag taken from the distance-matrix reply.
        Intent intent = new Intent();
        intent.setAction("farmpilot.getmemberposition.received.intent");
        intent.putExtra("eventSuccess", true);
        intent.putExtra("statusCodes", statusCode);
        intent.putExtra("eventResult", result);
        intent.putExtra("resultList", resultList);
        intent.putExtra("farmpilot.update.timeline", true);
        intent.putExtra("farmpilot.update.timeline.last.update", updateLabel);
        // Restricting the package keeps the broadcast inside this app.
        intent.setPackage("de.garbenor.farmpilot.app");

        // With no MainActivity instance the positions are dropped and nothing is broadcast.
        if(MainActivity.getInstance() != null){
            MainActivity.getInstance().sendBroadcast(intent);
        }
    }
}
