/*
 * Warns about obstacles near the current position. A location listener receives fixes, and each
 * fix with an accuracy better than 50 m is checked against the obstacle points of the partfield
 * belonging to the task TaskHandler reports as running. Obstacles are reloaded from the database
 * only when the running task's partfield changes or the task ends. Each loaded obstacle is
 * broadcast at most once, when a fix comes closer than 100 m. The thread's own loop only keeps the
 * listener registered, polling once a second until it is canceled or interrupted or the service is
 * gone, and then removes the listener.
 */
package de.garbenor.farmpilot.app.service.periodic;

import android.location.Location;
import android.util.Log;

import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.service.FarmpilotService;
import de.garbenor.farmpilot.app.tasks.TaskHandler;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.fieldmap.location.LocationChangedListener;
import de.garbenor.farmpilot.fieldmap.location.LocationProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class    ObstacleThread extends Thread {
    private static final String LOGTAG = ObstacleThread.class.getName();
    /**
     * Fixes whose reported accuracy radius is 50 m or more are ignored.
     */
    private static final float MIN_ACCURACY = 50.0f;
    private static final float DISTANCE_TO_WARN = 100.0f;
    private LocationChangedListener locationChangedListener;
    private volatile boolean isCanceled = false;
    private WeakReference<FarmpilotService> weakServiceReference;
    /**
     * Maps each obstacle location to whether its warning was already sent; updateObstacles clears
     * and refills it.
     */
    private Map<Location, Boolean> obstacles = new HashMap<>();
    /**
     * Task whose partfield the current obstacle map was loaded for; null means the map is empty.
     */
    private Task currentTask = null;

    public ObstacleThread(FarmpilotService service)
    {
        super();
        this.weakServiceReference = new WeakReference<FarmpilotService>(service);
    }

    public void cancel() {
        this.isCanceled = true;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void run() {

        startListeningForLocationChanges();

        while (!isCanceled()) {

            FarmpilotService service = weakServiceReference.get();

            if (service == null)
                break;

            try {
                sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }

        // Unregisters the listener so that no more checks run once the loop has ended.
        LocationProvider.getInstance().removeLocationChangedListener(locationChangedListener);
        locationChangedListener = null;
    }

    private void startListeningForLocationChanges() {
        locationChangedListener = new LocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null && location.getAccuracy() < MIN_ACCURACY) {
                    ObstacleThread.this.checkObstacles(location);
                }
            }
        };

        LocationProvider.getInstance().addLocationChangedListener(locationChangedListener);
    }

    /**
     * Calls setCurrentTask, and so reloads obstacles, only on a change: a running task appeared,
     * vanished, or has a different partfield id. A new task on the same partfield keeps the map
     * and its sent flags.
     */
    private void updateRunngingTask() {
        Task runningTask = TaskHandler.getInstance().getRunningTask();
        if(runningTask==null){
            if(currentTask!=null) {
                // runningTask is null in this branch, so this clears the current task and empties
                // the obstacle map.
                setCurrentTask(runningTask);
            }
        }else{
            if(currentTask == null){
                setCurrentTask(runningTask);
            }else {
                if(!runningTask.getPartfieldIdRef().equals(currentTask.getPartfieldIdRef())){
                    setCurrentTask(runningTask);
                }
            }
        }
    }

    private void setCurrentTask(Task currentTask) {
        this.currentTask = currentTask;
        updateObstacles();
    }

    private void checkObstacles(Location location) {
        // The running task is polled on every accepted fix, so a task change takes effect at the
        // next fix.
        updateRunngingTask();
        if(obstacles.size()>0){
            List<Location> needWarningObstacleList = new ArrayList<>();
            for(Location obstacle : obstacles.keySet()){
                float distance = location.distanceTo(obstacle);
                if(distance < DISTANCE_TO_WARN) {
                    // Obstacles already warned about are only logged, not broadcast again.
                    if(obstacles.get(obstacle))
                        Log.d(LOGTAG, "Warning for Obstacle already broadcasted");
                    else{
                        sendObstacleWarningBroadCast(obstacle, distance);
                        needWarningObstacleList.add(obstacle);
                    }
                }
            }

            // Marks each newly warned obstacle so that later fixes within 100 m do not repeat the
            // broadcast until the map is reloaded.
            for(Location obstacle : needWarningObstacleList)
                obstacles.put(obstacle, true);
        }
    }

    private void updateObstacles() {
        obstacles.clear();
        if(currentTask!=null){
            Log.d(LOGTAG, "currentTask changed: "+currentTask.getPartfieldIdRef());
            // Only points whose code equals the OBSTACLE type value become entries, each using its
            // name as provider and its latitude and longitude; all of them start as not yet
            // warned.
            for(PartfieldPoint point : DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldPointDao().getPartfieldPoints(currentTask.getPartfieldIdRef())){
                if(point.getCode()==PointType.OBSTACLE.getValue()){
                    Location needToWarnLocation = new Location(point.getName());
                    needToWarnLocation.setLatitude(point.getLatitude());
                    needToWarnLocation.setLongitude(point.getLongitude());
                    obstacles.put(needToWarnLocation, false);
                }
            }
            Log.d(LOGTAG, "New Obstacles count:" + obstacles.size());
        }else{
            Log.d(LOGTAG, "currentTask set to null");
        }
    }

    /**
     * Only the distance goes into the broadcast; the obstacle location is just logged.
     */
    private void sendObstacleWarningBroadCast(Location location, float distance) {
        AppLocalBroadcaster.broadObstacleWarning(distance);
        Log.d(LOGTAG, "Sending Warning Broadcast for obstacle: " + location.toString());
    }
}
