/*
 * A request read back from the events table, carrying its row key so the queue can later delete
 * that exact row.
 */
package de.garbenor.farmpilot.app.service.database;

public class ServerRequestFromQueue extends ServerRequest {

    /**
     * ID from DB (if request is from queue)
     */
    public  long queueId = Long.MIN_VALUE;

    public ServerRequestFromQueue()
    {

    }


    public ServerRequestFromQueue(String resultIntent, String eventJSON,long queueId) {
        super(resultIntent,eventJSON);
        this.queueId = queueId;
    }

    @Override
    public String toString() {
        // Appends the row key, so logged requests show which stored row they came from.
        return  super.toString() + " ID: "+queueId;
    }
}
