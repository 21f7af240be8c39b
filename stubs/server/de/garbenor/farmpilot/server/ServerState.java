/*
 * Replacement of the Farmpilot backend for local runs (tests and manual runs on 127.0.0.1): the
 * in-memory state of the server, seeded from the start-data files in stubs/server/data.
 */
package de.garbenor.farmpilot.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Users, vehicles (terminals), sessions (terminal guids) and task sets. Every access goes through
 * the owning server's lock (the handlers are synchronized on this object).
 */
public class ServerState {

    /** One line of users.txt: username;password;clientId;flags. */
    public static class User {
        public String name;
        public String password;
        public String clientId;
        /** guest, expired (guest access over: code 22), nosettlement (code 151), denied (code 17). */
        public Set<String> flags = new HashSet<>();
    }

    /** One line of vehicles.txt, or a terminal that registered for the first time. */
    public static class Vehicle {
        /** Terminal id without the client suffix, as the app sends it at Register. */
        public String terminalId;
        public String clientId;
        public String name;
        public String comment = "";
        /** Set in vehicles.txt: the vehicle leads a fleet (vehicle radar, master choice). */
        public boolean masterVehicle;
        /** Guid of the session that currently drives this vehicle, null before the first login. */
        public String guid;
        public boolean online;
        public double lat;
        public double lon;
        public long positionTime;
        public Integer accuracy;
        public String loadStatus = "-";
        public long loadStatusTime;
        /** Every position the app sent (PositionV2), oldest first: {lat, lon, time}. */
        public List<double[]> positions = new ArrayList<>();
        /** The last machine value per DDI sent with PositionV2 (ROPA terminal data). */
        public java.util.Map<String, String> machineData = new java.util.HashMap<>();

        /** The id the lists carry: the terminal id with "-" + clientId appended. */
        public String listId() {
            return terminalId + "-" + clientId;
        }

        public boolean hasPosition() {
            return lat != 0 || lon != 0;
        }
    }

    /** A terminal guid handed out at Register / Registerformasteraccount. */
    public static class Session {
        public String guid;
        public User user;
        public String clientId;
        public Vehicle vehicle;
        /** The vehicle this terminal follows as a slave, null when it follows none. */
        public Vehicle master;
        public String appVersion;
        public String model;
        /** Task set this terminal downloaded with Gettaskdata, and the change number it knows. */
        public String taskSetId;
        public int knownChange;
        public boolean downloadAcknowledged;
        /** The last incremental update handed out: its id and the change number it brings. */
        public String pendingUpdateId;
        public int pendingUpdateChange;
        /** Side of the master this slave works on (Slaveworkstate: 1 or 2), -1 when not set. */
        public int workState = -1;
        /** Status codes to send once with the next ping (e.g. 102, 105). */
        public Set<String> oneTimeCodes = new HashSet<>();
        public long lastContact;
    }

    /** A task set, its ISO-XML and the task states the terminals reported since the start. */
    public static class TaskSet {
        public String id;
        public String clientId;
        public TaskSetXml xml;
        public boolean finished;
        /** Change counter: raised by each task event; each task remembers the change it got. */
        public int change;
        public Map<String, Integer> taskChange = new LinkedHashMap<>();
        /** Every stretch of work on a task (Taskstart to Taskpause/Taskstop), oldest first. */
        public List<Run> runs = new ArrayList<>();
        /** Day tours (Settourlist): tour pk -> task ids in order, and who is to receive each. */
        public Map<String, List<String>> tours = new LinkedHashMap<>();
        public Map<String, Set<Vehicle>> tourReceivers = new LinkedHashMap<>();
        /** Id of a task that is running or paused -> list id of the vehicle working on it. */
        public Map<String, String> runningBy = new LinkedHashMap<>();
    }

    /** One stretch of work of a vehicle on a task; end 0 while it runs. */
    public static class Run {
        public String jobPk;
        public String taskIdRef;
        public Vehicle vehicle;
        public long start;
        public long end;
    }

    public final Path dataDir;
    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Vehicle> vehicles = new ArrayList<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    public final Map<String, TaskSet> taskSets = new LinkedHashMap<>();
    /** remote-settings.json: intervals, minimum app version and the backend settings object. */
    public JsonObject remoteSettings;

    public ServerState(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        for (String[] f : readTable("users.txt")) {
            User user = new User();
            user.name = f[0];
            user.password = f[1];
            user.clientId = f[2];
            if (f.length > 3 && !f[3].isEmpty()) {
                user.flags.addAll(Arrays.asList(f[3].split(",")));
            }
            users.put(user.name, user);
        }
        for (String[] f : readTable("vehicles.txt")) {
            Vehicle vehicle = new Vehicle();
            vehicle.terminalId = f[0];
            vehicle.clientId = f[1];
            vehicle.name = f[2];
            vehicle.comment = f[3];
            vehicle.masterVehicle = "yes".equals(f[4]);
            // A listed vehicle counts as logged in once before (disconnected), so it can be chosen.
            vehicle.guid = UUID.nameUUIDFromBytes(vehicle.listId().getBytes(StandardCharsets.UTF_8)).toString();
            if (f.length > 6) {
                vehicle.lat = Double.parseDouble(f[5]);
                vehicle.lon = Double.parseDouble(f[6]);
                vehicle.positionTime = System.currentTimeMillis();
            }
            vehicles.add(vehicle);
        }
        for (String[] f : readTable("tasksets.txt")) {
            TaskSet taskSet = new TaskSet();
            taskSet.id = f[0];
            taskSet.clientId = f[1];
            taskSet.xml = new TaskSetXml(dataDir.resolve(f[2]));
            taskSets.put(taskSet.id, taskSet);
        }
        remoteSettings = JsonParser.parseString(new String(Files.readAllBytes(dataDir.resolve("remote-settings.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Lines split at ';', without blank lines and lines starting with '#'. */
    List<String[]> readTable(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.split(";", -1));
            }
        }
        return rows;
    }

    /** A new session on the vehicle; guid null draws a new one. */
    public Session newSession(User user, String clientId, Vehicle vehicle, String guid) {
        Session session = new Session();
        session.guid = guid != null ? guid : UUID.randomUUID().toString();
        session.user = user;
        session.clientId = clientId;
        session.vehicle = vehicle;
        session.lastContact = System.currentTimeMillis();
        sessions.put(session.guid, session);
        vehicle.guid = session.guid;
        return session;
    }

    /** The vehicle of a client with this terminal id; a terminal not in vehicles.txt is added. */
    public Vehicle vehicleForTerminal(String terminalId, String clientId) {
        for (Vehicle vehicle : vehicles) {
            if (vehicle.terminalId.equals(terminalId) && vehicle.clientId.equals(clientId)) {
                return vehicle;
            }
        }
        Vehicle vehicle = new Vehicle();
        vehicle.terminalId = terminalId;
        vehicle.clientId = clientId;
        vehicle.name = terminalId;
        vehicles.add(vehicle);
        return vehicle;
    }

    /** A vehicle by list id ("T-1-C1"), terminal id, or the guid of its session. */
    public Vehicle findVehicle(String id) {
        for (Vehicle vehicle : vehicles) {
            if (vehicle.listId().equals(id) || vehicle.terminalId.equals(id) || id.equals(vehicle.guid)) {
                return vehicle;
            }
        }
        return null;
    }

    public List<Vehicle> vehiclesOfClient(String clientId) {
        List<Vehicle> list = new ArrayList<>();
        for (Vehicle vehicle : vehicles) {
            if (vehicle.clientId.equals(clientId)) {
                list.add(vehicle);
            }
        }
        return list;
    }

    /** The session that currently drives the vehicle, null when nobody is logged in on it. */
    public Session sessionOf(Vehicle vehicle) {
        return vehicle.guid == null ? null : sessions.get(vehicle.guid);
    }

    /** A vehicle is a master when vehicles.txt says so or when another terminal follows it. */
    public boolean isMaster(Vehicle vehicle) {
        if (vehicle.masterVehicle) {
            return true;
        }
        for (Session session : sessions.values()) {
            if (session.master == vehicle) {
                return true;
            }
        }
        return false;
    }

    /** The task set of a client (the first one listed in tasksets.txt), null when it has none. */
    public TaskSet taskSetOfClient(String clientId) {
        for (TaskSet taskSet : taskSets.values()) {
            if (taskSet.clientId.equals(clientId) && !taskSet.finished) {
                return taskSet;
            }
        }
        return null;
    }
}
