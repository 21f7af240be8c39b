package de.garbenor.farmpilot.app.service.database;

/**
 * This Classe defines the request from the server to queue. Request in
 * ServerQueue are organized in this format
 *
 *
 */
public class ServerRequest {


    /**
     * Long.MIN_VALUE marks a request that has no stored row yet. toString leaves this field out.
     */
    public long queueId = Long.MIN_VALUE;

    /**
     * intent. this intent will be broadcast, when server send response
     */
    public String resultIntentName;
    /**
     * Data String
     */
    public String eventJson;


    public ServerRequest()
    {

    }

    /**
     * ServerRequestQueue.add throws when either of these values is null, so both must be set
     * before queuing.
     */
    public ServerRequest(String resultIntent, String eventJSON)
    {
        this.resultIntentName = resultIntent;
        this.eventJson = eventJSON;
    }


    public ServerRequest(String resultIntent, String eventJSON,long queueId) {
        this(resultIntent,eventJSON);
        this.queueId = queueId;
    }

    @Override
    public String toString() {
        return "Intent: "+resultIntentName+", Event json:"+eventJson;
    }
}
