/*
 * Orders tasks by the straight-line distance from each task's center coordinates to a fixed
 * current location, nearest first.
 */
package de.garbenor.farmpilot.app.tasks;

import android.location.Location;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;

import java.util.Comparator;

public class TaskDistanceComparator implements Comparator<Task> {

    Location currentLocation;

    public TaskDistanceComparator(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    @Override
    public int compare(Task task1, Task task2) {

        // Without a location every pair compares equal, so a stable sort keeps the input order.
        if (currentLocation == null) {
            return 0;
        }

        Location task1Location = new Location("");
        task1Location.setLatitude(task1.getCenterLatitude());
        task1Location.setLongitude(task1.getCenterLongitude());
        float distance1 = task1Location.distanceTo(currentLocation);

        Location task2Location = new Location("");
        task2Location.setLatitude(task2.getCenterLatitude());
        task2Location.setLongitude(task2.getCenterLongitude());
        float distance2 = task2Location.distanceTo(currentLocation);

        // Example: if task1 is 300 m away and task2 is 1200 m away, this returns -1 and task1
        // sorts ahead; equal distances return 0.
        if (distance1 > distance2) {
            return 1;
        }
        if (distance1 < distance2) {
            return -1;
        }

        return 0;
    }
}
