/*
 * Restricts the buffered task query to tasks whose center lies in a map bounding box. Each request
 * stores the box, then goes through the base class's countdown and background query, which calls
 * the overridden getTasksFromDb.
 */
package de.garbenor.farmpilot.app.tasks;

import com.google.android.m4b.maps.model.LatLngBounds;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.search.LatLngBoundingBox;

import java.util.List;

/**
 * Liefert die Tasks, deren Mittelpunkt in der zuletzt übergebenen Bounding Box liegt.
 **/
public class BufferedTasksBoundingBoxQuery extends BufferedTasksQuery {

    LatLngBounds boundingBoxNextQuery;


    /**
     * Uses the fixed key -1, so a newer request replaces a still-waiting callback from this
     * method. The box read in the background is whichever one was stored last.
     */
    public synchronized void getAllTasksUsingCurrentFilter(OnQueryFinished callbackfinished, LatLngBounds boundingBox) {
        this.boundingBoxNextQuery = boundingBox;
        super.getAllTasksUsingCurrentFilter(callbackfinished, -1);
    }

    @Override
    protected List<Task> getTasksFromDb() {
        LatLngBoundingBox boundingBoxSearch = new LatLngBoundingBox(boundingBoxNextQuery);

        return TaskSetHandler.getInstance().getTaskWithCenterInBounds(boundingBoxSearch);
    }

}
