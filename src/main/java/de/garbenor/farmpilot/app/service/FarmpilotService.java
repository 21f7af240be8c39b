/*
 * Runs a long-lived foreground Android service that owns the server request queue, the handler
 * that works it off on a background looper, a set of periodic worker threads and the in-app
 * broadcast receivers that steer them. onCreate builds the shared connection status and the queue
 * first, because the response evaluater and the queue handler receive both in their constructors;
 * then it registers receivers and starts the threads. onDestroy undoes this in roughly reverse
 * order and closes the queue's database last. Broadcasts drive user and vehicle changes,
 * queue-guard unlocks, status re-publishing and a deferred shutdown. shutdownService only sets a
 * flag and swaps the notification text; the queue-empty callback stops the service while that flag
 * is set.
 */
package de.garbenor.farmpilot.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.FlavoredMainAcitivity;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.login.LoginSwitchType;
import de.garbenor.farmpilot.app.service.database.ServerRequest;
import de.garbenor.farmpilot.app.service.database.ServerRequestQueue;
import de.garbenor.farmpilot.app.service.elsa.ElsaMessageHandler;
import de.garbenor.farmpilot.app.service.evaluation.IncUpdateEvaluater;
import de.garbenor.farmpilot.app.service.evaluation.ResponseEvaluater;
import de.garbenor.farmpilot.app.service.periodic.DataUpdateThread;
import de.garbenor.farmpilot.app.service.periodic.DeliveryNotesAdressesUpdateThread;
import de.garbenor.farmpilot.app.service.periodic.ObstacleThread;
import de.garbenor.farmpilot.app.service.periodic.PositionUpdateThread;
import de.garbenor.farmpilot.app.service.periodic.RopaUpdateThread;
import de.garbenor.farmpilot.app.service.periodic.ServerPingSender;
import de.garbenor.farmpilot.app.utils.NotificationUtils;
import de.garbenor.farmpilot.app.utils.SoundUtil;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.ChangeUserResult;

import java.lang.ref.WeakReference;

public class FarmpilotService extends Service {

    /**
     * Tag for the Log calls in onDestroy and in the nested receivers.
     */
    private final static String LOGTAG = "FarmpilotService";

    /** Identification string of the service. */
    public final static String SERVICE_ID = "de.garbenor.farmpilot.service.farmpilot";
    /** ID of the notification for this service */
    private final static int FARMPILOT_SERVICE_NOTIFICAION_ID = 178;
    /** ID of the notification for simply displaying a given status to the user */
    private final static int FARMPILOT_NOTIFICATION_UPDATE = 2;

    /**
     * Looper of the background HandlerThread created in onCreate; quitting it ends that thread's
     * message loop, which onDestroy does before anything else.
     */
    private Looper serviceLooper;
    /**
     * Runs on serviceLooper. Every enqueue, Elsa message, pending account change and reconnect in
     * this class goes through this handler.
     */
    private ServerRequestQueueHandler serverRequestQueueHandler;

    /**
     * Database-backed queue (see disconnectFromDb). It is shared with the handler and the
     * ResponseEvaluater, its count feeds getRequestQueueSize, and its emptiness decides whether an
     * account change reconnects at once.
     */
    private ServerRequestQueue serverRequestQueue;
    private NetworkConnectionIntentReceiver connectionIntentReceiver;
    private SendFarmpilotEventIntentReceiver sendFarmpilotEventReceiver;
    private UnlockQueueGuardReceiver unlockQueueGuardReceiver;
    private RequestConnectionStatusReceiver requestConnectionStatusReceiver;
    private ChangeUserReceiver changeUserReceiver;
    private ServerPingSender serverPingSender;
    private ObstacleThread obstacleThread;
    private PositionUpdateThread positionUpdateThread;
    private DataUpdateThread dataUpdateThread;
    private DeliveryNotesAdressesUpdateThread deliveryNotesAdressesUpdateThread;
    private RopaUpdateThread ropaUpdateThread;
    private ElsaMessageHandler elsaMessageHandler;
    /**
     * Single status holder shared by the handler and the ResponseEvaluater; setConnectionStatus
     * and getConnectionStatus only forward to it.
     */
    private ConnectionStatusProperty connectionStatusProperty;
    private ShuttingDownReceiver shuttingDownReceiver;
    /**
     * Written only by shutdownService and by the cancel-shutdown broadcast, and read in the
     * queue-empty callback passed to the handler.
     */
    private boolean shuttingDown = false; // service stops once the request queue is empty

    /**
     * Initialize everything.
     */
    @Override
    public void onCreate() {

        // Runs before any other setup, so the service holds its foreground notification under
        // FARMPILOT_SERVICE_NOTIFICAION_ID. updateFarmpilotServiceNotification later replaces that
        // notification in place.
        createNotificationAndStartForegroundService();
        connectionStatusProperty = new ConnectionStatusProperty(this);
        serverRequestQueue = new ServerRequestQueue(getApplicationContext());
        // Needs both the status property and the queue, so those two lines must come before this
        // one.
        ResponseEvaluater responseEvaluater = new ResponseEvaluater(connectionStatusProperty, serverRequestQueue);

// Start up the thread running the service.  Note that we create a
// separate thread because the service normally runs in the process's
// main thread, which we don't want to block.  We also make it
// background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper is called, because HandlerThread only
        // creates its looper once it runs.
        thread.start();

// Get the HandlerThread's Looper and use it for our Handler
        if(serviceLooper != null) serviceLooper.quit();
        // The handler is bound to this looper, so queued requests are processed off the main
        // thread.
        serviceLooper = thread.getLooper();
        // The callback is the only place that stops the service. When the queue empties during
        // normal work, isShuttingDown is false and nothing happens, so an empty queue alone never
        // ends the service.
        serverRequestQueueHandler = new ServerRequestQueueHandler(serviceLooper, serverRequestQueue, connectionStatusProperty, responseEvaluater, new QueueEmptyCallBack() {
            @Override
            void onQueueIsEmpty() {
                if(isShuttingDown()){
                    Log.i(getClass().getName(),"Shutting down was successfull, Queue is empty");
                    // stopSelf leads the system to call onDestroy, which quits the looper and
                    // releases receivers, threads and the database connection.
                    stopSelf();
                }
            }
        });
        // Elsa intents that arrive through onStartCommand are turned into work for the same queue
        // handler.
        elsaMessageHandler = new ElsaMessageHandler(serverRequestQueueHandler);

// Initialize own connection status
        setConnectionStatus(FarmpilotConnectionStatus.INITIAL);
        // Connect to the service's event sources
        initConnectionChangeReceiver();
        // The receivers are registered before the threads start, so broadcasts sent by early
        // thread work already find a listener.
        initConnectionToActivity();
        initServerPinging();
        // Run all periodic updates
        serverPingSender.startPinging();
        // Each start method below creates a new thread only when the field is null or the old
        // thread was canceled, so a repeated call does not start duplicates.
        startPositioningThread();
        startObstacleThread();
        startDataUpdateThread();
        startRopaAliveThread();
        startDeliveryNotesAddressesUpdateThread();

        // Check for persisted, unprocessed small updates
        if (AppStatus.getInstance().isUnprocessedIncrementalUpdate()) {
            // An incremental update that was persisted but not merged (flag kept in AppStatus) is
            // merged now. The null argument makes the evaluater work from that persisted state
            // rather than from a fresh response.
            IncUpdateEvaluater.parseAndMergeIncrementalUpdate(null);
        }
    }


    /**
     * Give the farmpilotService a notification, so we can set it to foreground mode,
     * bumping up its priority and making it brave against task killers
     */
    private void createNotificationAndStartForegroundService() {
        // Default texts; the shutdown path swaps them for the shutdown strings and the cancel path
        // restores these.
        String farmpilotBackgroundServiceTitle= getString(R.string.service_notification_title_default);
        String farmpilotBackgroundServiceMessage = getString(R.string.service_notification_text_default);
        startForeground(FARMPILOT_SERVICE_NOTIFICAION_ID, createFarmpilotServiceNotification(farmpilotBackgroundServiceTitle,farmpilotBackgroundServiceMessage));
    }

    private Notification createFarmpilotServiceNotification(String farmpilotBackgroundServiceTitle,String farmpilotBackgroundServiceMessage) {
        Intent notificationIntent = new Intent(this, FlavoredMainAcitivity.class);
        // Tapping the notification opens FlavoredMainAcitivity. Request code and flags are both 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // The channel id comes from NotificationUtils, so the channel setup lives there and not in
        // this class.
        String channelName = NotificationUtils.getChannel(this);
        Notification notification = new NotificationCompat.Builder(this, channelName)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.ic_launcher_trans)
                .setContentTitle(farmpilotBackgroundServiceTitle)
                .setContentText(farmpilotBackgroundServiceMessage)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(farmpilotBackgroundServiceMessage))
                .build();
        return notification;
    }
    /**
     * Posting under the same ID as startForeground replaces the visible foreground notification
     * and does not add a second one; shutdown and cancel-shutdown both use this method.
     */
    private void updateFarmpilotServiceNotification(String farmpilotBackgroundServiceTitle,String farmpilotBackgroundServiceMessage){
        Notification notification = createFarmpilotServiceNotification(farmpilotBackgroundServiceTitle,farmpilotBackgroundServiceMessage);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationManager.notify(FARMPILOT_SERVICE_NOTIFICAION_ID, notification);
    }
    /**
     * Called by the system via context.startService().
     * If the service is only started via bindService(), this method will not be called.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only Elsa intents are acted on. Any other start intent just leaves the already created
        // service running.
        if(ElsaMessageHandler.isElsaMessage(intent)){
            elsaMessageHandler.handleMessageFromElsaApp(intent);
        }
        // Restart the service when killed by the system
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so bindService yields no binder; other code reaches this service through
        // broadcasts instead.
        return null;
    }

    /**
     * Called by the system via context.stopService().
     * Should disconnect all receivers and threads.
     */
    @Override
    public void onDestroy() {
        // The looper is quit before the handler is told to stop, so no further queued messages are
        // dispatched on the background thread.
        serviceLooper.quit();
        serverRequestQueueHandler.stop();
        Log.w(LOGTAG, "farmpilot service has stopped.");

        disconnectConnectionChangeReceiver();
        stopServerPinging();
        stopPositioningThread();
        stopObstacleThread();
        stopDataUpdateThread();
        stopRopaAliveThread();
        // Canceled directly because there is no stop helper for this thread.
        deliveryNotesAdressesUpdateThread.cancel();
        disconnectFromActivity();
        // Runs after the handler, receivers and threads are stopped, because they can still touch
        // the queue until then.
        disconnectServerRequestQueue();

        // Release the sound resources
        SoundUtil.getInstance().releaseMediaPlayer();

        super.onDestroy();
    }

    /**
     * Wraps type and payload in a new ServerRequest and hands it to the handler; it does not write
     * to the queue itself.
     */
    public void enqueueServerRequest(String requestType, String requestData) {
        serverRequestQueueHandler.enqueueServerRequest(new ServerRequest(requestType, requestData));
    }

    public void enqueueServerRequest(ServerRequest request) {
        serverRequestQueueHandler.enqueueServerRequest(request);
    }

    /**
     *
     * @return the current connection status
     */
    public FarmpilotConnectionStatus getConnectionStatus(){
        return connectionStatusProperty.getConnectionStatus();
    }

    public boolean isConnected(){
        return FarmpilotConnectionStatus.isConnected(getConnectionStatus());
    }
    /**
     * Returns 0 before onCreate has built the queue, instead of failing.
     */
    public int getRequestQueueSize()
    {
        if(serverRequestQueue == null){
            return 0;
        }
        return  serverRequestQueue.getCount();
    }

    // ----------------------- CONNECTION CHANGE RECEIVER ------------------------------------------

    private void initServerPinging() {
        // The null check keeps the receiver from being registered twice. RECEIVER_NOT_EXPORTED
        // means only broadcasts from this app reach "farmpilot.ping".
        if(serverPingSender == null) {
            serverPingSender = new ServerPingSender(this);
            ContextCompat.registerReceiver(this, serverPingSender, new IntentFilter("farmpilot.ping"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void stopServerPinging() {
        if(serverPingSender != null) {
            // The field is cleared so that a later initServerPinging registers a fresh receiver.
            unregisterReceiver(serverPingSender);
            serverPingSender = null;
        }
    }

    private void initConnectionChangeReceiver() {
        if(connectionIntentReceiver == null) {
            connectionIntentReceiver = new NetworkConnectionIntentReceiver(this);
            // Listens for the system connectivity broadcast, so it is registered with plain
            // registerReceiver rather than the not-exported variant used for the app's own
            // actions.
            registerReceiver(connectionIntentReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private void disconnectConnectionChangeReceiver() {
        if(connectionIntentReceiver != null) {
            unregisterReceiver(connectionIntentReceiver);
            connectionIntentReceiver = null;
        }
    }

    // ---------------------------------------- ACTIVITY --------------------------------------

    private void initConnectionToActivity() {
        // Preferences file named by SERVICE_ID, private to the app; it is handed to the event
        // receiver, which keeps its own state there.
        SharedPreferences sharedPreferences = getSharedPreferences(
                FarmpilotService.SERVICE_ID, Context.MODE_PRIVATE);
        sendFarmpilotEventReceiver = new SendFarmpilotEventIntentReceiver(this, sharedPreferences);
        ContextCompat.registerReceiver(this, sendFarmpilotEventReceiver, new IntentFilter("farmpilot.send.event.intent"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        unlockQueueGuardReceiver = new UnlockQueueGuardReceiver(this);
        // Action string used exactly as the senders of the unlock signal spell it.
        ContextCompat.registerReceiver(this, unlockQueueGuardReceiver, new IntentFilter("quue.guard.unlock.signal"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        requestConnectionStatusReceiver = new RequestConnectionStatusReceiver(this);
        ContextCompat.registerReceiver(this, requestConnectionStatusReceiver, new IntentFilter("farmpilot.status.request.intent"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        changeUserReceiver = new ChangeUserReceiver(this);
        // One receiver handles four actions and picks the path by action name in
        // ChangeUserReceiver.onReceive.
        IntentFilter changeUserIntentfilter = new IntentFilter("farmpilot.change.user.intent");
        changeUserIntentfilter.addAction("farmpilot.change.user.by.vehicle.radar.intent");
        changeUserIntentfilter.addAction("farmpilot.cancel.change.user.intent");
        changeUserIntentfilter.addAction("farmpilot.change.vehicle.intent");
        ContextCompat.registerReceiver(this, changeUserReceiver, changeUserIntentfilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        shuttingDownReceiver = new ShuttingDownReceiver(this);
        // Start and cancel of the deferred shutdown share one receiver.
        IntentFilter shuttingDownIntentFilter = new IntentFilter("farmpilot.service.shutdown.intent");
        shuttingDownIntentFilter.addAction("cancel.farmpilot.service.shutdown.intent");
        ContextCompat.registerReceiver(this, shuttingDownReceiver, shuttingDownIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Each receiver is unregistered only if set and then nulled, so a second call does not
     * unregister the same receiver twice.
     */
    private void disconnectFromActivity() {
        if(sendFarmpilotEventReceiver != null) {
            unregisterReceiver(sendFarmpilotEventReceiver);
            sendFarmpilotEventReceiver = null;
        }
        if(unlockQueueGuardReceiver != null) {
            unregisterReceiver(unlockQueueGuardReceiver);
            unlockQueueGuardReceiver = null;
        }
        if(requestConnectionStatusReceiver != null) {
            unregisterReceiver(requestConnectionStatusReceiver);
            requestConnectionStatusReceiver = null;
        }
        if(changeUserReceiver != null) {
            unregisterReceiver(changeUserReceiver);
            changeUserReceiver = null;
        }
        if(shuttingDownReceiver != null) {
            unregisterReceiver(shuttingDownReceiver);
            shuttingDownReceiver = null;
        }
    }

    // ---------------------------------------- RUNNABLE OBJECTS -------------------------------
    private void startObstacleThread() {
        // A thread that exists and is not canceled is left running; a canceled one is replaced by
        // a new instance, because a started Java thread cannot be started again.
        if(obstacleThread == null || obstacleThread.isCanceled()) {
            obstacleThread = new ObstacleThread(this);
            obstacleThread.start();
        }
    }

    private void stopObstacleThread() {
        obstacleThread.cancel();
    }

    private void startPositioningThread() {
        if(positionUpdateThread == null || positionUpdateThread.isCanceled()) {
            positionUpdateThread = new PositionUpdateThread(this);
            positionUpdateThread.start();
        }
    }

    private void stopPositioningThread() {
        positionUpdateThread.cancel();
    }

    private void startRopaAliveThread() {
        if(ropaUpdateThread == null || ropaUpdateThread.isCanceled()) {
            ropaUpdateThread = new RopaUpdateThread(this);
            ropaUpdateThread.start();
        }
    }

    private void stopRopaAliveThread() {
        ropaUpdateThread.cancel();
    }

    private void startDataUpdateThread() {
        if(dataUpdateThread == null || dataUpdateThread.isCanceled()) {
            dataUpdateThread = new DataUpdateThread(this);
            dataUpdateThread.start();
        }
    }

    private void startDeliveryNotesAddressesUpdateThread() {
        if(deliveryNotesAdressesUpdateThread == null || deliveryNotesAdressesUpdateThread.isCanceled()) {
            // Unlike the other periodic threads, this one is built without a reference to the
            // service.
            deliveryNotesAdressesUpdateThread = new DeliveryNotesAdressesUpdateThread();
            deliveryNotesAdressesUpdateThread.start();
        }
    }

    private void stopDataUpdateThread() {
        dataUpdateThread.cancel();
    }

    private void disconnectServerRequestQueue() {
        serverRequestQueue.disconnectFromDb();
    }

    // ----------------------------------------------- toolkit ------------------------------------

    public void setConnectionStatus(FarmpilotConnectionStatus connectionStatus){
        connectionStatusProperty.setConnectionStatus(connectionStatus);
    }


    /**
     * Hands the event string from UnlockQueueGuardReceiver to the queue, which decides what the
     * guard releases.
     */
    public void unlockQueueGuard(String event) {
        serverRequestQueue.unlockGuard(event);
    }

    // --------------------------------------------- nested classes ----------------------------------------------------------------

    public class RequestConnectionStatusReceiver extends BroadcastReceiver {

        /**
         * Weak reference, so the registered receiver alone does not keep the service reachable.
         */
        private WeakReference<FarmpilotService> weakServiceReference;

        public RequestConnectionStatusReceiver(FarmpilotService farmpilotService) {
            this.weakServiceReference = new WeakReference<>(farmpilotService);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            FarmpilotService farmpilotService = weakServiceReference.get();
            // Writes the current status back unchanged. The requester is answered through whatever
            // ConnectionStatusProperty does on a set, not by a reply from here.
            farmpilotService.setConnectionStatus(farmpilotService.getConnectionStatus());
        }
    }

    public class ShuttingDownReceiver  extends BroadcastReceiver{
        private WeakReference<FarmpilotService> weakServiceReference;

        public ShuttingDownReceiver(FarmpilotService farmpilotService){
            this.weakServiceReference = new WeakReference<>(farmpilotService);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            FarmpilotService farmpilotService = weakServiceReference.get();
            if(farmpilotService == null){
                Log.e(LOGTAG, "Canceled changing ShuttingDown service was dead ");

                return;
            }

            // A broadcast without an action is logged and ignored, since the switch below needs
            // one.
            String unlockQueueGuardAction = intent.getAction();
            if(unlockQueueGuardAction == null){
                Log.e(LOGTAG, "Canceled changing ShuttingDown action was not specified");

                return;
            }
            switch(unlockQueueGuardAction){
                // Clears the shutdown flag so the queue-empty callback no longer stops the
                // service, and puts the default notification texts back.
                case "cancel.farmpilot.service.shutdown.intent":
                    farmpilotService.setShuttingDown(false);
                    String farmpilotBackgroundServiceTitle= getString(R.string.service_notification_title_default);
                    String farmpilotBackgroundServiceMessage = getString(R.string.service_notification_text_default);
                    updateFarmpilotServiceNotification(farmpilotBackgroundServiceTitle,farmpilotBackgroundServiceMessage);
                    break;
                case "farmpilot.service.shutdown.intent":
                    // Called through the enclosing service instance of this inner class, not
                    // through the weak reference.
                    shutdownService();
                    break;
            }

        }
    }

    public class ChangeUserReceiver extends BroadcastReceiver {

        private WeakReference<FarmpilotService> weakServiceReference;

        public ChangeUserReceiver(FarmpilotService farmpilotService){
            this.weakServiceReference = new WeakReference<>(farmpilotService);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            FarmpilotService farmpilotService = weakServiceReference.get();
            if(farmpilotService == null){
                Log.e(LOGTAG, "Canceled changing user because service was dead ");
                // When the service is gone, the UI is still given a result, NO_NETWORK, so it is
                // not left waiting.
                AppLocalBroadcaster.broadcastChangeUserResult(ChangeUserResult.NO_NETWORK);
                return;
            }

            String changeUserAction = intent.getAction();
            if(changeUserAction == null){
                Log.e(LOGTAG, "Canceled changing. Useraction was not specified");
                return;
            }

            Bundle eventInformation = intent.getExtras();
            if(eventInformation == null){
                Log.e(LOGTAG, "Canceled changing. Eventbundle was null");
                return;
            }
            // terminalId is optional and falls back to the physical terminal ID. terminalGuid is
            // used only by the vehicle-change action and may be null.
            String targetTerminalId = eventInformation.getString("terminalId");
            String targetLsvId = eventInformation.getString("terminalGuid");
            if(targetTerminalId == null){
                targetTerminalId = AppStatus.getInstance().getPhysicalTerminalId();
                Log.e(LOGTAG, "user change without explicit terminal id. Falling back to physical terminalId");
            }

            switch(changeUserAction){
                case "farmpilot.change.user.intent":
                    UserCredentials newUserCredentials = new UserCredentials();
                    newUserCredentials.setUsername(eventInformation.getString("username"));
                    newUserCredentials.setPassword(eventInformation.getString("password"));
                    // The pending login is always stored. It reconnects at once only when the
                    // queue is empty, no connect is running and both username and password are
                    // set. With, for example, 3 requests queued, only the stored pending change
                    // remains in the handler.
                    serverRequestQueueHandler.setPendingAccountChangeUserLogin(newUserCredentials, targetTerminalId);
                    if(serverRequestQueue.isEmpty()&&!serverRequestQueueHandler.isConnecting() && newUserCredentials.getUsername()!= null && newUserCredentials.getPassword()!= null) {
                        serverRequestQueueHandler.reconnectToServer(new PendingAccountChange(LoginSwitchType.CHANGE_USER, targetTerminalId, newUserCredentials, null, null));
                    }
                    break;
                case "farmpilot.change.user.by.vehicle.radar.intent":
                    String targetVehicleguid= eventInformation.getString("targetVehicleId");
                    serverRequestQueueHandler.setPendingAccountChangeVehicleRadar(targetVehicleguid, targetTerminalId);
                    // Same gate as the user change, except that the target vehicle ID must be
                    // non-null instead of the credentials.
                    if(serverRequestQueue.isEmpty()&&!serverRequestQueueHandler.isConnecting() && targetVehicleguid!= null) {
                        serverRequestQueueHandler.reconnectToServer(new PendingAccountChange(LoginSwitchType.VEHICLE_RADAR, targetTerminalId, null, targetVehicleguid, null));
                    }
                    break;
                case "farmpilot.change.vehicle.intent":
                    serverRequestQueueHandler.setPendingAccountChangeVehicleChange(targetTerminalId, targetLsvId);
                    // Only the queue and connecting checks apply here; targetLsvId is passed on
                    // even if it is null.
                    if(serverRequestQueue.isEmpty()&&!serverRequestQueueHandler.isConnecting()) {
                        serverRequestQueueHandler.reconnectToServer(new PendingAccountChange(LoginSwitchType.CHANGE_VEHICLE, targetTerminalId, null, null, targetLsvId));
                    }
                    break;
                case "farmpilot.cancel.change.user.intent":
                    // Drops whichever pending change was stored, so no later reconnect uses it.
                    serverRequestQueueHandler.resetPendingAccountChange();
                    break;
                default:
                    break;
            }

        }



    }

    public class UnlockQueueGuardReceiver extends BroadcastReceiver {

        private WeakReference<FarmpilotService> weakServiceReference;

        public UnlockQueueGuardReceiver(FarmpilotService farmpilotService){
            this.weakServiceReference = new WeakReference<>(farmpilotService);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The event is read before the service check so that the drop message can name it.
            String unlockQueueGuardEvent = extractEvent(intent);
            FarmpilotService farmpilotService = weakServiceReference.get();
            if(farmpilotService != null) {
                farmpilotService.unlockQueueGuard(unlockQueueGuardEvent);
            } else {
                Log.e(LOGTAG, "Dropped unlock signal '"+unlockQueueGuardEvent+"'because service was dead ");
            }
        }

        private String extractEvent(Intent intent) {
            Bundle unlockquueGuard = intent.getExtras();
            // Reads the payload under the key "quue.guard.unlock.payload", spelled exactly as the
            // senders use it.
            return unlockquueGuard.getString("quue.guard.unlock.payload");

        }
    }


    public boolean isShuttingDown() {
        return shuttingDown;
    }
    public void setShuttingDown(boolean shuttingDown) {
        this.shuttingDown = shuttingDown;
    }

    /**
     * Does not stop anything directly. Stopping waits for the queue-empty callback set up in
     * onCreate, so requests still queued are worked off first, and the cancel broadcast can undo
     * it in the meantime.
     */
    public void shutdownService(){
        // Mark the service as shutting down; it stops itself once the request queue is empty
        setShuttingDown(true);

        String shuttingTitle = getString(R.string.service_notification_title_shutdown);
        String shuttingText = getString(R.string.service_notification_text_shutdown);
        updateFarmpilotServiceNotification(shuttingTitle, shuttingText);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task starts the same deferred shutdown as the shutdown broadcast,
        // rather than an immediate stop.
        shutdownService();
    }

    /* Displays a message in the status bar notification area */
    public static void displayStatusBarNotification(String title, String message) {
        // Static and built on the application context, so it can be called without a service
        // instance.
        Context context = MyApplicationContext.getInstance();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);

        // Built without a channel id, unlike the foreground notification.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(23)
                .setLights(Color.MAGENTA, 1000, 1000);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and refreshes it on each
        // call; tapping opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);

        Notification notification = mBuilder.build();

        // The fixed ID 2 means each call replaces the previous status notification instead of
        // adding another one.
        notificationManager.notify(FARMPILOT_NOTIFICATION_UPDATE, notification);
    }

} // End of farmpilotservice
