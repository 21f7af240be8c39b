/*
 * Replacement of the Farmpilot backend for local runs: answers each command the app sends from
 * the server's state and the request, in the reply form the app's evaluators read.
 */
package de.garbenor.farmpilot.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.garbenor.farmpilot.server.ServerState.Session;
import de.garbenor.farmpilot.server.ServerState.TaskSet;
import de.garbenor.farmpilot.server.ServerState.User;
import de.garbenor.farmpilot.server.ServerState.Vehicle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Status codes used: "0" done, "1" wrong credentials, "3" unknown terminal guid (access denied),
 * "8" request not understood, "17" access denied, "151" guest without settlement; with pings the
 * notices 100 (task set to download), 101 (messages waiting), 102 (vehicle data changed), 103/104
 * (slave/master), 105 (the master's task states changed), 109 (a partner started, paused or
 * stopped a task), 110 (incremental update waiting), 140 (geofence form waiting), 160 (SPC state
 * changed), 170 (day tour waiting), 190 (bale counts of the task set), 22 (guest access expired) and 40 (app too old). Commands not
 * answered here go to MoreCommands and TaskSetCommands.
 */
public class CommandHandler {

    /** Speed assumed for the time to the master: 30 km/h in m/s. */
    private static final double SPEED_TO_MASTER = 30 / 3.6;

    /** A terminal not heard for this long counts as disconnected (the app pings every 60 s). */
    private static final long ONLINE_MS = 3 * 60 * 1000;

    private final ServerState state;
    private final MoreCommands more;
    private final TaskSetCommands tasks;

    public CommandHandler(ServerState state, MoreCommands more, TaskSetCommands tasks) {
        this.state = state;
        this.more = more;
        this.tasks = tasks;
    }

    public void handle(JsonObject event, Reply reply) {
        String command = text(event.get("command"));
        JsonArray values = event.has("values") && event.get("values").isJsonArray()
                ? event.getAsJsonArray("values") : new JsonArray();
        String guid = text(event.get("terminalGUId"));
        if (command == null) {
            reply.fail("8");
            return;
        }
        // Commands that come before a session exists, or that name a vehicle in terminalGUId.
        switch (command) {
            case "Register":
                register(values, reply);
                return;
            case "Getvehicletrackingdata":
                vehicleTrackingData(guid, reply);
                return;
            case "GetHistoryByJob":
                tasks.historyByJob(guid, values, reply);
                return;
            default:
                break;
        }
        Session session = guid == null ? null : state.sessions.get(guid);
        if (session == null) {
            reply.fail("3");
            return;
        }
        session.lastContact = System.currentTimeMillis();
        if (session.user != null && session.user.flags.contains("denied")) {
            // A denied account is told so with every reply, as with its Register.
            reply.fail("17");
            return;
        }
        switch (command) {
            case "ChangeVehicle":
                changeVehicle(session, values, reply);
                break;
            case "Registerformasteraccount":
                registerForMasterAccount(session, values, reply);
                break;
            case "Connect":
                connect(session, values, reply);
                break;
            case "Disconnect":
                session.vehicle.online = false;
                masterStatus(session, reply);
                break;
            case "PingApp":
                session.vehicle.online = true;
                masterStatus(session, reply);
                notices(session, reply);
                break;
            case "GetVehicleData":
                vehicleData(session, reply);
                break;
            case "UpdateVehicle":
                updateVehicle(session, event.get("object"), reply);
                break;
            case "Changemastervehicle":
                changeMaster(session, values, reply);
                break;
            case "PositionV2":
                position(session, values, reply);
                machineData(session.vehicle, event.get("data"));
                break;
            case "Setvehicleloadingstatus":
                session.vehicle.loadStatus = text(values.get(0));
                session.vehicle.loadStatusTime = System.currentTimeMillis();
                reply.code("0");
                break;
            case "Getmasterslavepositions":
                masterSlavePositions(session, reply);
                break;
            case "GetAllVehicleData":
                allVehicleData(session, event.get("object"), reply);
                break;
            case "Getallmember":
                for (Vehicle vehicle : state.vehiclesOfClient(session.clientId)) {
                    reply.result(vehicleInfo(vehicle));
                }
                reply.code("0");
                break;
            case "Getmastervehicles":
                for (Vehicle vehicle : state.vehiclesOfClient(session.clientId)) {
                    if (state.isMaster(vehicle)) {
                        reply.result(vehicleInfo(vehicle));
                    }
                }
                reply.code("0");
                break;
            case "Getapprovedvehiclepositions":
                approvedVehiclePositions(session, reply);
                break;
            case "Gettaskdata":
                taskData(session, state.taskSetOfClient(session.clientId), reply);
                break;
            case "Gettasksethistoryitem":
                TaskSet historyItem = state.taskSets.get(text(values.get(0)));
                taskData(session, historyItem != null && historyItem.clientId.equals(session.clientId)
                        ? historyItem : null, reply);
                break;
            case "Tasksetupdatestatus":
                taskSetUpdateStatus(session, values, reply);
                break;
            case "Gettasksetupdate":
                taskSetUpdate(session, values, reply);
                break;
            case "Finishtasksetupdate":
                TaskSet finished = ownTaskSet(session, values);
                if (finished != null) {
                    finished.finished = true;
                }
                reply.code("0");
                break;
            case "Taskstart":
                taskEvent(session, values, TaskSetXml.STATUS_ATTR, "2", reply);
                break;
            case "Taskpause":
                taskEvent(session, values, TaskSetXml.STATUS_ATTR, "3", reply);
                break;
            case "Taskstop":
                taskEvent(session, values, TaskSetXml.STATUS_ATTR, "4", reply);
                break;
            case "Taskclaim":
                taskEvent(session, values, TaskSetXml.CLAIM_ATTR, session.vehicle.listId(), reply);
                break;
            case "Taskunclaim":
                taskEvent(session, values, TaskSetXml.CLAIM_ATTR, "0", reply);
                break;
            case "getCompleteMasterStatusList":
                masterStatusList(session, reply);
                break;
            case "Getprocesschaintaskdatastatus":
                processChainStatus(session, ownTaskSet(session, values), reply);
                break;
            case "LoadingFinished":
                taskEvent(session, values, "P0_nzIsLoadingFinished", "true", reply);
                break;
            case "SetVehicleSubstitute":
                substitute(session, values, reply);
                break;
            case "Getdistancematrix":
                // resultList [true]: the distances of the fleet were worked out anew (they are
                // computed with every Getmasterslavepositions).
                reply.code("0").result(new com.google.gson.JsonPrimitive(
                        session.master != null || state.isMaster(session.vehicle)));
                break;
            case "Slaveworkstate":
                session.workState = values.get(0).getAsInt();
                reply.code("0");
                break;
            case "Setcomment":
                comment(session, values, reply);
                break;
            default:
                if (!more.handle(command, session, event, values, reply)
                        && !tasks.handle(command, session, event, values, reply)) {
                    System.err.println("Replacement server: unknown command " + command);
                    reply.fail("8");
                }
                break;
        }
        if (!"PingApp".equals(command) && session.user != null && session.user.flags.contains("expired")) {
            // An expired guest is told so with every reply (pings carry it with their notices).
            reply.code("22");
        }
    }

    // ---- login ----

    /** values: [terminalId, username, password, "appVersion", "model"] */
    private void register(JsonArray values, Reply reply) {
        User user = state.users.get(text(values.get(1)));
        if (user == null || !user.password.equals(text(values.get(2)))) {
            reply.fail("1");
            return;
        }
        if (user.flags.contains("nosettlement")) {
            reply.fail("151");
            return;
        }
        Vehicle vehicle = state.vehicleForTerminal(text(values.get(0)), user.clientId);
        state.sessions.remove(vehicle.guid);
        Session session = state.newSession(user, user.clientId, vehicle, null);
        session.appVersion = unquote(text(values.get(3)));
        session.model = unquote(text(values.get(4)));
        reply.code(user.flags.contains("denied") ? "17" : "0").event(session.guid);
    }

    /** values: [guid of the chosen vehicle]; the terminal goes on with that guid. */
    private void changeVehicle(Session session, JsonArray values, Reply reply) {
        String newGuid = text(values.get(0));
        Vehicle target = newGuid == null ? null : state.findVehicle(newGuid);
        if (target == null || !target.clientId.equals(session.clientId)) {
            reply.fail("8");
            return;
        }
        state.sessions.remove(session.guid);
        session.vehicle.online = false;
        Session moved = state.newSession(session.user, session.clientId, target, newGuid);
        moved.appVersion = session.appVersion;
        moved.model = session.model;
        reply.code("0").event(newGuid);
    }

    /** values: [id of the vehicle to follow, own terminal id]: the terminal joins that fleet. */
    private void registerForMasterAccount(Session session, JsonArray values, Reply reply) {
        Vehicle target = state.findVehicle(text(values.get(0)));
        if (target == null) {
            reply.fail("8");
            return;
        }
        state.sessions.remove(session.guid);
        Vehicle own = state.vehicleForTerminal(text(values.get(1)), target.clientId);
        Session joined = state.newSession(target.clientId.equals(session.clientId) ? session.user : null,
                target.clientId, own, null);
        joined.master = target == own ? null : target;
        joined.appVersion = session.appVersion;
        joined.model = session.model;
        reply.code("0").event(joined.guid);
    }

    /** eventResult [guid, update interval s, recording interval s], resultList [backend settings]. */
    private void connect(Session session, JsonArray values, Reply reply) {
        session.vehicle.online = true;
        if (values.size() > 1) {
            session.appVersion = unquote(text(values.get(0)));
            session.model = unquote(text(values.get(1)));
        }
        JsonObject settings = state.remoteSettings;
        reply.code("0").event(session.guid, settings.get("updateIntervalSeconds").getAsLong(),
                settings.get("recordingIntervalSeconds").getAsLong());
        if (settings.has("backendSettings")) {
            reply.result(settings.get("backendSettings"));
        }
    }

    /** eventResult [{master, masterName, masterStatus}]: read by the ping evaluation. */
    private void masterStatus(Session session, Reply reply) {
        JsonObject master = new JsonObject();
        Vehicle vehicle = session.master;
        master.addProperty("master", vehicle == null ? "" : vehicle.listId());
        master.addProperty("masterName", vehicle == null ? "" : vehicle.name);
        master.addProperty("masterStatus", vehicle != null && commStatus(vehicle) == 1 ? "ONLINE" : "OFFLINE");
        reply.code("0").event(master);
    }

    /** The status codes a ping carries: what the terminal should fetch or know. */
    private void notices(Session session, Reply reply) {
        if (session.master != null) {
            reply.code("103");
        } else if (state.isMaster(session.vehicle)) {
            reply.code("104");
        }
        TaskSet taskSet = state.taskSetOfClient(session.clientId);
        if (taskSet != null && !taskSet.id.equals(session.taskSetId)) {
            reply.code("100");
        }
        TaskSet own = session.taskSetId == null ? null : state.taskSets.get(session.taskSetId);
        if (own != null && session.downloadAcknowledged && own.change > session.knownChange) {
            reply.code("110");
        }
        more.notices(session, reply);
        tasks.notices(session, reply);
        for (String code : session.oneTimeCodes) {
            reply.code(code);
        }
        session.oneTimeCodes.clear();
        if (session.user != null && session.user.flags.contains("expired")) {
            reply.code("22");
        }
        String minimum = state.remoteSettings.has("minAppVersion")
                ? state.remoteSettings.get("minAppVersion").getAsString() : "";
        if (session.appVersion != null && compareVersions(session.appVersion, minimum) < 0) {
            reply.code("40");
        }
    }

    // ---- vehicles ----

    private void vehicleData(Session session, Reply reply) {
        JsonObject data = new JsonObject();
        data.addProperty("vehicleName", session.vehicle.name);
        data.addProperty("comment", session.vehicle.comment);
        reply.code("0").result(data);
    }

    /** object {vehicleName?, comment?}; other terminals on the same vehicle are told (102). */
    private void updateVehicle(Session session, JsonElement object, Reply reply) {
        if (object == null || !object.isJsonObject()) {
            reply.fail("8");
            return;
        }
        JsonObject data = object.getAsJsonObject();
        if (data.has("vehicleName")) {
            session.vehicle.name = text(data.get("vehicleName"));
        }
        if (data.has("comment")) {
            session.vehicle.comment = text(data.get("comment"));
        }
        for (Session other : state.sessions.values()) {
            if (other != session && other.vehicle == session.vehicle) {
                other.oneTimeCodes.add("102");
            }
        }
        reply.code("0");
    }

    /**
     * values [guid of the vehicle this device stands in for]: "0" when it may, "3" when the vehicle
     * is unknown to the client, "20" while the vehicle's own terminal is connected.
     */
    private void substitute(Session session, JsonArray values, Reply reply) {
        Vehicle target = state.findVehicle(text(values.get(0)));
        if (target == null || !target.clientId.equals(session.clientId) || target == session.vehicle) {
            reply.code("3");
        } else if (commStatus(target) == 1) {
            reply.code("20");
        } else {
            reply.code("0");
        }
    }

    /** values: [vehicle id of the new master]; answered like GetVehicleData. */
    private void changeMaster(Session session, JsonArray values, Reply reply) {
        Vehicle target = state.findVehicle(text(values.get(0)));
        if (target == null || !target.clientId.equals(session.clientId)) {
            reply.fail("8");
            return;
        }
        session.master = target == session.vehicle ? null : target;
        if (session.master != null && session.taskSetId != null) {
            session.oneTimeCodes.add("105");
        }
        // The app removes its task set for the switch, so the set is offered (100) again.
        session.taskSetId = null;
        vehicleData(session, reply);
    }

    /** values: [lat, lon, ddMMyyyy, "HHmmss UTC+hh:mm", fix "1"/"0", "version", "model", accuracy] */
    private void position(Session session, JsonArray values, Reply reply) {
        if (values.size() > 4 && "1".equals(text(values.get(4)))) {
            Vehicle vehicle = session.vehicle;
            vehicle.lat = Double.parseDouble(text(values.get(0)));
            vehicle.lon = Double.parseDouble(text(values.get(1)));
            vehicle.positionTime = time(text(values.get(2)), text(values.get(3)));
            String accuracy = values.size() > 7 ? text(values.get(7)) : null;
            vehicle.accuracy = accuracy == null ? null : Integer.valueOf(accuracy);
            vehicle.positions.add(new double[]{vehicle.lat, vehicle.lon, vehicle.positionTime});
            more.position(session);
        }
        reply.code("0");
    }

    /** PositionV2 "data": [[element, offset, DDI, value], ...], the machine values of the vehicle. */
    private void machineData(Vehicle vehicle, com.google.gson.JsonElement data) {
        if (data == null || !data.isJsonArray()) return;
        for (com.google.gson.JsonElement entry : data.getAsJsonArray()) {
            JsonArray ddi = entry.getAsJsonArray();
            vehicle.machineData.put(text(ddi.get(2)), text(ddi.get(3)));
        }
    }

    /** The vehicles working on the same task set as this terminal, with their master relation. */
    private void masterSlavePositions(Session session, Reply reply) {
        Vehicle master = session.master != null ? session.master
                : state.isMaster(session.vehicle) ? session.vehicle : null;
        for (Vehicle vehicle : state.vehiclesOfClient(session.clientId)) {
            Session other = state.sessionOf(vehicle);
            boolean inFleet = vehicle == master
                    || (other != null && master != null && other.master == master)
                    || (other != null && session.taskSetId != null && session.taskSetId.equals(other.taskSetId));
            if (!inFleet) {
                continue;
            }
            JsonObject json = new JsonObject();
            json.addProperty("id", vehicle.listId());
            json.addProperty("name", vehicle.name);
            json.addProperty("latLong", vehicle.lat + "," + vehicle.lon);
            json.addProperty("commStatus", commStatus(vehicle));
            if (vehicle.accuracy == null) {
                json.add("gpsAcc", com.google.gson.JsonNull.INSTANCE);
            } else {
                json.addProperty("gpsAcc", vehicle.accuracy);
            }
            json.addProperty("workState", vehicle == master ? 0 : other != null && other.master == master && master != null
                    ? (other.workState > 0 ? other.workState : 1) : -1);
            int toMaster = master == null || !master.hasPosition() || !vehicle.hasPosition()
                    ? -1 : (int) distance(vehicle.lat, vehicle.lon, master.lat, master.lon);
            json.addProperty("distToMas", String.valueOf(toMaster));
            json.addProperty("durToMas", toMaster < 0 ? 0 : (int) (toMaster / SPEED_TO_MASTER));
            json.addProperty("dirToMas", String.valueOf(direction(vehicle, master)));
            json.addProperty("distToRef", distanceTo(vehicle, session.vehicle));
            json.addProperty("address", "");
            json.addProperty("loadStatus", vehicle.loadStatus);
            json.addProperty("loadStatusTime", String.valueOf(vehicle.loadStatusTime));
            json.addProperty("master", vehicle == master);
            json.addProperty("groupId", master == null ? vehicle.clientId : master.listId());
            json.addProperty("refVehicle", vehicle == session.vehicle);
            reply.result(json);
        }
        reply.code("0");
    }

    /** object {online, fpConnectedVehicles}: the client's vehicles with their last position. */
    private void allVehicleData(Session session, JsonElement object, Reply reply) {
        boolean onlineOnly = object != null && object.isJsonObject() && object.getAsJsonObject().has("online")
                && object.getAsJsonObject().get("online").getAsBoolean();
        for (Vehicle vehicle : state.vehiclesOfClient(session.clientId)) {
            if (onlineOnly && commStatus(vehicle) != 1) {
                continue;
            }
            JsonObject json = new JsonObject();
            json.addProperty("vehicleId", vehicle.listId());
            json.addProperty("communicationStatus", commStatusName(vehicle));
            json.addProperty("vehicleName", vehicle.name);
            json.addProperty("lastPositionLatLong", vehicle.hasPosition() ? vehicle.lat + "," + vehicle.lon : "");
            json.addProperty("lastPositionTime", vehicle.positionTime);
            json.addProperty("terminalGUId", vehicle.guid == null ? "NOT INNITIALIZED" : vehicle.guid);
            reply.result(json);
        }
        reply.code("0");
    }

    /** terminalGUId names the tracked vehicle: eventResult [id, lat, lon, status, task set?]. */
    private void vehicleTrackingData(String vehicleId, Reply reply) {
        Vehicle vehicle = vehicleId == null ? null : state.findVehicle(vehicleId);
        if (vehicle == null) {
            reply.code("0").event();
            return;
        }
        Session session = state.sessionOf(vehicle);
        TaskSet taskSet = session == null || session.taskSetId == null ? null : state.taskSets.get(session.taskSetId);
        if (taskSet != null) {
            reply.event(vehicle.listId(), vehicle.lat, vehicle.lon, commStatus(vehicle), taskSet.xml.full());
        } else {
            reply.event(vehicle.listId(), vehicle.lat, vehicle.lon, commStatus(vehicle));
        }
        reply.code("0");
    }

    /** The vehicle radar: every vehicle of the client with a position, masters marked. */
    private void approvedVehiclePositions(Session session, Reply reply) {
        for (Vehicle vehicle : state.vehiclesOfClient(session.clientId)) {
            if (!vehicle.hasPosition()) {
                continue;
            }
            Session other = state.sessionOf(vehicle);
            String running = runningTask(other);
            JsonObject json = new JsonObject();
            json.addProperty("id", vehicle.listId());
            json.addProperty("name", vehicle.name);
            json.addProperty("refVehicle", vehicle == session.vehicle);
            json.addProperty("groupId", vehicle.clientId);
            json.addProperty("latLong", vehicle.lat + "," + vehicle.lon);
            json.addProperty("latLongTime", vehicle.positionTime);
            json.addProperty("distToRef", distanceTo(vehicle, session.vehicle));
            json.addProperty("setId", other == null || other.taskSetId == null ? "" : other.taskSetId);
            json.addProperty("jobId", running == null ? "" : running);
            json.addProperty("jobName", running == null ? ""
                    : state.taskSets.get(other.taskSetId).xml.attribute(running, "B"));
            json.addProperty("address", "");
            json.addProperty("master", state.isMaster(vehicle));
            reply.result(json);
        }
        reply.code("0");
    }

    /** A vehicle in the form the app's VehicleInfo is read from. */
    private JsonObject vehicleInfo(Vehicle vehicle) {
        JsonObject json = new JsonObject();
        json.addProperty("vehicleId", vehicle.listId());
        json.addProperty("clientId", vehicle.clientId);
        json.addProperty("terminalGUId", vehicle.guid);
        json.addProperty("communicationStatus", commStatusName(vehicle));
        json.addProperty("vehicleName", vehicle.name);
        json.addProperty("gpsAccuracy", vehicle.accuracy == null ? 0 : vehicle.accuracy);
        if (vehicle.hasPosition()) {
            JsonObject location = new JsonObject();
            location.addProperty("latitude", vehicle.lat);
            location.addProperty("longitude", vehicle.lon);
            json.add("location", location);
        }
        return json;
    }

    /**
     * 1 connected (its terminal was heard within ONLINE_MS), 2 disconnected (it has a guid, but is
     * silent), 0 inactive (never logged in).
     */
    private int commStatus(Vehicle vehicle) {
        Session session = state.sessionOf(vehicle);
        if (session != null && vehicle.online && System.currentTimeMillis() - session.lastContact < ONLINE_MS) {
            return 1;
        }
        return vehicle.guid == null ? 0 : 2;
    }

    private String commStatusName(Vehicle vehicle) {
        return new String[]{"INACTIVE", "CONNECTED", "DISCONNECTED"}[commStatus(vehicle)];
    }

    /** 0 arriving (the last two positions come closer to the master), 1 leaving, -1 unknown. */
    private static int direction(Vehicle vehicle, Vehicle master) {
        int n = vehicle.positions.size();
        if (master == null || master == vehicle || !master.hasPosition() || n < 2) {
            return -1;
        }
        double[] before = vehicle.positions.get(n - 2);
        double[] now = vehicle.positions.get(n - 1);
        double was = distance(before[0], before[1], master.lat, master.lon);
        double is = distance(now[0], now[1], master.lat, master.lon);
        return is < was ? 0 : is > was ? 1 : -1;
    }

    private static int distanceTo(Vehicle vehicle, Vehicle reference) {
        return vehicle.hasPosition() && reference.hasPosition()
                ? (int) distance(vehicle.lat, vehicle.lon, reference.lat, reference.lon) : -1;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- task sets ----

    /** eventResult [taskSetId, ISO-XML]; the terminal now holds every change made so far. */
    private void taskData(Session session, TaskSet taskSet, Reply reply) {
        if (taskSet == null) {
            reply.succeeded = false;
            reply.code("0");
            return;
        }
        session.taskSetId = taskSet.id;
        session.knownChange = taskSet.change;
        session.downloadAcknowledged = false;
        session.pendingUpdateId = null;
        reply.code("0").event(taskSet.id, taskSet.xml.full(othersTasks(session, taskSet, "1")));
    }

    /**
     * The tasks another vehicle is running or has paused, each mapped to the given status. A
     * terminal sees them as not started (its own running task is the one it has RUNNING); that
     * another vehicle works on them it learns from Getprocesschaintaskdatastatus.
     */
    private static Map<String, String> othersTasks(Session session, TaskSet taskSet, String status) {
        Map<String, String> tasks = new HashMap<>();
        taskSet.runningBy.forEach((idRef, vehicle) -> {
            if (!vehicle.equals(session.vehicle.listId())) {
                tasks.put(idRef, status);
            }
        });
        return tasks;
    }

    /**
     * values [taskSetId, "0", "0"] acknowledges the download; with a fourth value, the update id,
     * it acknowledges that incremental update.
     */
    private void taskSetUpdateStatus(Session session, JsonArray values, Reply reply) {
        String taskSetId = text(values.get(0));
        if (taskSetId != null && taskSetId.equals(session.taskSetId)) {
            String updateId = values.size() > 3 ? text(values.get(3)) : null;
            if (values.size() <= 3) {
                session.downloadAcknowledged = true;
            } else if (updateId != null && updateId.equals(session.pendingUpdateId)) {
                session.knownChange = Math.max(session.knownChange, session.pendingUpdateChange);
                session.pendingUpdateId = null;
            }
        }
        reply.code("0");
    }

    /** resultList [updateId], eventResult [taskSetId, ISO-XML of the tasks changed since]. */
    private void taskSetUpdate(Session session, JsonArray values, Reply reply) {
        TaskSet taskSet = ownTaskSet(session, values);
        if (taskSet == null) {
            reply.fail("8");
            return;
        }
        List<String> changed = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : taskSet.taskChange.entrySet()) {
            if (entry.getValue() > session.knownChange) {
                changed.add(entry.getKey());
            }
        }
        session.pendingUpdateId = taskSet.id + "-" + taskSet.change;
        session.pendingUpdateChange = taskSet.change;
        reply.code("0").result(new com.google.gson.JsonPrimitive(session.pendingUpdateId));
        Map<String, String> others = othersTasks(session, taskSet, "1");
        // A slave gets its master's running tasks as running: it marks them as worked by its master.
        taskSet.runningBy.forEach((idRef, vehicle) -> {
            if (session.master != null && vehicle.equals(session.master.listId())
                    && "2".equals(taskSet.xml.attribute(idRef, TaskSetXml.STATUS_ATTR))) {
                others.put(idRef, "2");
            }
        });
        reply.event(taskSet.id, changed.isEmpty() ? "" : taskSet.xml.update(changed, others));
    }

    /**
     * values [taskSetId, taskIdRef, ...]: sets the task's status or claim. The sender already has
     * the change; every other terminal on the task set gets it as an incremental update.
     */
    private void taskEvent(Session session, JsonArray values, String attribute, String value, Reply reply) {
        TaskSet taskSet = ownTaskSet(session, values);
        String idRef = values.size() > 1 ? text(values.get(1)) : null;
        // Taskstart [.., DATE, TIME] at 5 and 6; Taskpause/Taskstop [.., DATE, TIME] at 2 and 3.
        boolean start = "2".equals(value);
        int at = start ? 5 : 2;
        long when = values.size() > at + 1 ? time(text(values.get(at)), text(values.get(at + 1))) : System.currentTimeMillis();
        if (taskSet == null || idRef == null || !taskSet.xml.setAttribute(idRef, attribute, value)) {
            reply.fail("8");
            return;
        }
        if (TaskSetXml.STATUS_ATTR.equals(attribute)) {
            for (ServerState.Run run : taskSet.runs) {
                if (run.taskIdRef.equals(idRef) && run.end == 0) {
                    run.end = when;
                }
            }
            taskSet.runningBy.remove(idRef);
            if ("4".equals(value)) {
                more.taskFinished(taskSet, idRef, when);
            }
            if ("3".equals(value)) {
                taskSet.runningBy.put(idRef, session.vehicle.listId());
            }
            if (start) {
                taskSet.runningBy.put(idRef, session.vehicle.listId());
                ServerState.Run run = new ServerState.Run();
                run.jobPk = taskSet.id + "-" + idRef + "-" + (taskSet.runs.size() + 1);
                run.taskIdRef = idRef;
                run.vehicle = session.vehicle;
                run.start = when;
                taskSet.runs.add(run);
            }
        }
        taskSet.change++;
        taskSet.taskChange.put(idRef, taskSet.change);
        if (session.knownChange == taskSet.change - 1) {
            session.knownChange = taskSet.change;
        }
        // The terminals following this vehicle fetch the master's task states anew; the others
        // on the task set learn which tasks their partners work on (109).
        for (Session other : state.sessions.values()) {
            if (other.master == session.vehicle && other.taskSetId != null) {
                other.oneTimeCodes.add("105");
            } else if (other != session && TaskSetXml.STATUS_ATTR.equals(attribute) && taskSet.id.equals(other.taskSetId)) {
                other.oneTimeCodes.add("109");
            }
        }
        reply.code("0");
    }

    /**
     * values [taskSetId, taskIdRef, comment]: the task's comment (CAN C) for every terminal; the
     * reply is read like a ping reply.
     */
    private void comment(Session session, JsonArray values, Reply reply) {
        TaskSet taskSet = ownTaskSet(session, values);
        org.w3c.dom.Element task = taskSet == null || values.size() < 3 ? null : taskSet.xml.task(text(values.get(1)));
        if (task == null) {
            reply.fail("8");
            return;
        }
        taskSet.xml.setComment(task, text(values.get(2)));
        taskSet.change++;
        taskSet.taskChange.put(task.getAttribute("A"), taskSet.change);
        masterStatus(session, reply);
    }

    /** eventResult ["idRef:status", ...] of the task set the master (or this terminal) works on. */
    private void masterStatusList(Session session, Reply reply) {
        Session masterSession = session.master == null ? session : state.sessionOf(session.master);
        String taskSetId = masterSession != null && masterSession.taskSetId != null
                ? masterSession.taskSetId : session.taskSetId;
        TaskSet taskSet = taskSetId == null ? null : state.taskSets.get(taskSetId);
        JsonArray list = new JsonArray();
        if (taskSet != null) {
            for (String idRef : taskSet.xml.taskIds()) {
                list.add(idRef + ":" + taskSet.xml.attribute(idRef, TaskSetXml.STATUS_ATTR));
            }
        }
        reply.code("0").eventResult = list;
    }

    /**
     * resultList [[idRef, status], ...] of what the partners did: RUNNING for the tasks another
     * vehicle runs, and the finished and canceled tasks (the app writes every status it gets other
     * than RUNNING and PAUSED into its task, so tasks still open are left out).
     */
    private void processChainStatus(Session session, TaskSet taskSet, Reply reply) {
        if (taskSet != null) {
            for (String idRef : taskSet.xml.taskIds()) {
                String status = taskSet.xml.attribute(idRef, TaskSetXml.STATUS_ATTR);
                String vehicle = taskSet.runningBy.get(idRef);
                boolean partnerRuns = "2".equals(status) && vehicle != null && !vehicle.equals(session.vehicle.listId());
                if (partnerRuns || "4".equals(status) || "6".equals(status)) {
                    JsonArray row = new JsonArray();
                    row.add(idRef);
                    row.add(status);
                    reply.result(row);
                }
            }
        }
        reply.code("0");
    }

    /** The task set named in values[0], if it belongs to this terminal's client. */
    private TaskSet ownTaskSet(Session session, JsonArray values) {
        TaskSet taskSet = values.size() > 0 ? state.taskSets.get(text(values.get(0))) : null;
        return taskSet != null && taskSet.clientId.equals(session.clientId) ? taskSet : null;
    }

    /** The task the vehicle's terminal has running, null when none. */
    private String runningTask(Session session) {
        TaskSet taskSet = session == null || session.taskSetId == null ? null : state.taskSets.get(session.taskSetId);
        if (taskSet != null) {
            for (String idRef : taskSet.xml.taskIds()) {
                if ("2".equals(taskSet.xml.attribute(idRef, TaskSetXml.STATUS_ATTR))
                        && session.vehicle.listId().equals(taskSet.runningBy.get(idRef))) {
                    return idRef;
                }
            }
        }
        return null;
    }

    // ---- values ----

    static String text(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /** The app wraps version and model in literal double quotes. */
    static String unquote(String value) {
        return value == null ? null : value.replaceAll("^\"|\"$", "");
    }

    /** "ddMMyyyy" and "HHmmss UTC+hh:mm" as epoch milliseconds; now when they do not parse. */
    static long time(String date, String time) {
        try {
            String zone = time.substring(time.indexOf("UTC") + 3);
            SimpleDateFormat format = new SimpleDateFormat("ddMMyyyyHHmmssXXX");
            return format.parse(date + time.substring(0, 6) + zone).getTime();
        } catch (ParseException | RuntimeException e) {
            return System.currentTimeMillis();
        }
    }

    /** Compares dotted version numbers part by part; parts that are no numbers count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
