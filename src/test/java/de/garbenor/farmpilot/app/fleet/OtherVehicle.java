package de.garbenor.farmpilot.app.fleet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.server.ServerState;

/**
 * A second vehicle of the driver's client (T-TRACTOR-1 of vehicles.txt, user chief) that talks to
 * the replacement server as another terminal would.
 */
public class OtherVehicle {

    public static final String TERMINAL = "T-TRACTOR-1";
    public final String guid;

    public OtherVehicle() throws Exception {
        this(null);
    }

    /** Logs in; with a master id, joins that vehicle's fleet as its slave (Registerformasteraccount). */
    public OtherVehicle(String masterId) throws Exception {
        JsonObject reply = send("Register", null, values(TERMINAL, "chief", "boss", "\"x\"", "\"y\""), null);
        String id = reply.getAsJsonArray("eventResult").get(0).getAsString();
        if (masterId != null) {
            id = send("Registerformasteraccount", id, values(masterId, TERMINAL), null)
                    .getAsJsonArray("eventResult").get(0).getAsString();
        }
        guid = id;
        send("Connect", guid, values("\"x\"", "\"y\""), null);
    }

    /** The list id ("terminal-client") of the vehicle the app drives. */
    public static String appVehicleId() throws Exception {
        return AppHost.server().getState().sessions.get(AppStatus.getInstance().getTerminalGuid()).vehicle.listId();
    }

    public static ServerState.Vehicle vehicle() throws Exception {
        return AppHost.server().getState().findVehicle(TERMINAL);
    }

    public void sendMessage(String text, String toVehicleId) throws Exception {
        JsonArray to = new JsonArray();
        to.add(values(toVehicleId));
        send("Sendmessage", guid, values(text), to);
    }

    /** Sends a GPS position of this vehicle (PositionV2 with a fix). */
    public void moveTo(double lat, double lon) throws Exception {
        java.text.SimpleDateFormat date = new java.text.SimpleDateFormat("ddMMyyyy");
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("HHmmss");
        date.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        time.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        java.util.Date now = new java.util.Date();
        send("PositionV2", guid, values(String.valueOf(lat), String.valueOf(lon), date.format(now),
                time.format(now) + " UTC+00:00", "1", "\"x\"", "\"y\"", "5"), null);
    }

    /** The messages waiting for this vehicle (Getmessage): rows [id, from, text, date]. */
    public JsonArray messages() throws Exception {
        return send("Getmessage", guid, new JsonArray(), null).getAsJsonArray("resultList");
    }

    static JsonArray values(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) array.add(value);
        return array;
    }

    static JsonObject send(String command, String guid, JsonArray values, JsonArray data) throws Exception {
        JsonObject event = new JsonObject();
        event.addProperty("command", command);
        if (guid != null) event.addProperty("terminalGUId", guid);
        event.add("values", values);
        if (data != null) event.add("data", data);
        return JsonParser.parseString(AppHost.server().answer(event.toString())).getAsJsonObject();
    }

    /** The messages waiting for the vehicle on the server, as JSON text. */
    static String received(OtherVehicle other) {
        try {
            return other.messages().toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
