/*
 * Replacement of the Farmpilot backend for local runs: the task set history, day tours, the
 * location history of the work on a field, and access ways and piles the terminals draw.
 */
package de.garbenor.farmpilot.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.garbenor.farmpilot.server.ServerState.Run;
import de.garbenor.farmpilot.server.ServerState.Session;
import de.garbenor.farmpilot.server.ServerState.TaskSet;
import de.garbenor.farmpilot.server.ServerState.Vehicle;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static de.garbenor.farmpilot.server.CommandHandler.text;

public class TaskSetCommands {

    /** PointType values of ways (access, exit, access and exit) and piles (planned, real). */
    private static final List<String> WAY_TYPES = Arrays.asList("2", "3", "42");
    private static final List<String> PILE_TYPES = Arrays.asList("4", "5");

    private final ServerState state;
    /** adhoc-measures.txt rows: clientId, pk, id, name. */
    private final List<String[]> measures;
    private int created;

    public TaskSetCommands(ServerState state) throws java.io.IOException {
        this.state = state;
        measures = state.readTable("adhoc-measures.txt");
    }

    /** Answers the command; false when it is none of these. */
    public boolean handle(String command, Session session, JsonObject event, JsonArray values, Reply reply) {
        switch (command) {
            case "Gettasksethistorylist":
                historyList(session, reply);
                return true;
            case "Settourlist":
                setTour(session, values, event.get("data"), reply);
                return true;
            case "Gettourlist":
                getTour(session, values, reply);
                return true;
            case "Acknowledgetourlist":
                TaskSet taskSet = taskSet(session, values);
                if (taskSet != null && values.size() > 1 && taskSet.tourReceivers.containsKey(text(values.get(1)))) {
                    taskSet.tourReceivers.get(text(values.get(1))).remove(session.vehicle);
                }
                reply.code("0");
                return true;
            case "GetJobsForPeriod":
                jobsOnField(session, text(values.get(0)), reply);
                return true;
            case "Setdriveroute":
                ways(session, values, event.get("data"), reply);
                return true;
            case "SetpilerouteV2":
                piles(session, values, event.get("object"), reply);
                return true;
            case "ADHCustomerList":
            case "ADHCustomerCreate":
            case "ADHFieldList":
            case "ADHFieldCreate":
            case "ADHMeasureList":
            case "ADHOrderCreate":
                adHoc(command, session, event.get("object"), reply);
                return true;
            default:
                return false;
        }
    }

    /** 170 while a day tour waits for this terminal. */
    public void notices(Session session, Reply reply) {
        TaskSet taskSet = session.taskSetId == null ? null : state.taskSets.get(session.taskSetId);
        if (taskSet != null) {
            for (Set<Vehicle> receivers : taskSet.tourReceivers.values()) {
                if (receivers.contains(session.vehicle)) {
                    reply.code("170");
                    return;
                }
            }
        }
    }

    private TaskSet taskSet(Session session, JsonArray values) {
        TaskSet taskSet = values.size() > 0 ? state.taskSets.get(text(values.get(0))) : null;
        return taskSet != null && taskSet.clientId.equals(session.clientId) ? taskSet : null;
    }

    // ---- history ----

    /** resultList: the client's task sets with their task counts per status (Gettasksethistoryitem loads one). */
    private void historyList(Session session, Reply reply) {
        for (TaskSet taskSet : state.taskSets.values()) {
            if (!taskSet.clientId.equals(session.clientId)) {
                continue;
            }
            Map<String, Integer> counts = new TreeMap<>();
            double area = 0;
            for (String idRef : taskSet.xml.taskIds()) {
                counts.merge(taskSet.xml.attribute(idRef, TaskSetXml.STATUS_ATTR), 1, Integer::sum);
                Element field = taskSet.xml.element("PFD", taskSet.xml.attribute(idRef, "E"));
                if (field != null && !field.getAttribute("D").isEmpty()) {
                    area += Double.parseDouble(field.getAttribute("D"));
                }
            }
            JsonObject json = new JsonObject();
            JsonObject countJson = new JsonObject();
            counts.forEach(countJson::addProperty);
            json.add("countTaskStatus", countJson);
            json.addProperty("jobDescriptionPk", Integer.parseInt(taskSet.id));
            String name = taskSet.xml.info("tasksetname");
            json.addProperty("jobDescriptionName", name == null ? taskSet.id : name);
            String date = taskSet.xml.info("tasksetOrderDate");
            json.addProperty("defTime", date == null ? 0 : Long.parseLong(date));
            json.addProperty("jobDescriptionTotalJobCount", taskSet.xml.taskIds().size());
            json.addProperty("jobDescriptionTotalPartFieldSize", (int) Math.round(area));
            json.addProperty("jobDescriptionStatus", taskSet.finished ? "FINISHED" : "ACTIVE");
            reply.result(json);
        }
        reply.code("0");
    }

    // ---- day tours ----

    /**
     * values [taskSetId, "[\"TSK1\",...]"], data [[vehicle ids]] (without data: the vehicles that
     * follow the sender): those terminals get 170 until they acknowledge the tour.
     */
    private void setTour(Session session, JsonArray values, JsonElement data, Reply reply) {
        TaskSet taskSet = taskSet(session, values);
        if (taskSet == null || values.size() < 2) {
            reply.fail("8");
            return;
        }
        List<String> tasks = new ArrayList<>();
        for (JsonElement id : JsonParser.parseString(text(values.get(1))).getAsJsonArray()) {
            tasks.add(text(id));
        }
        Set<Vehicle> receivers = new HashSet<>();
        if (data != null && data.isJsonArray() && data.getAsJsonArray().size() > 0) {
            for (JsonElement id : data.getAsJsonArray().get(0).getAsJsonArray()) {
                Vehicle vehicle = state.findVehicle(text(id));
                if (vehicle != null && vehicle.clientId.equals(session.clientId)) {
                    receivers.add(vehicle);
                }
            }
        } else {
            for (Session other : state.sessions.values()) {
                if (other.master == session.vehicle) {
                    receivers.add(other.vehicle);
                }
            }
        }
        String pk = String.valueOf(taskSet.tours.size() + 1);
        taskSet.tours.put(pk, tasks);
        taskSet.tourReceivers.put(pk, receivers);
        reply.code("0");
    }

    /** resultList [{tourPk: [task ids]}]: the newest tour this terminal has not acknowledged. */
    private void getTour(Session session, JsonArray values, Reply reply) {
        TaskSet taskSet = taskSet(session, values);
        reply.code("0");
        if (taskSet == null) {
            return;
        }
        String newest = null;
        for (Map.Entry<String, Set<Vehicle>> entry : taskSet.tourReceivers.entrySet()) {
            if (entry.getValue().contains(session.vehicle)) {
                newest = entry.getKey();
            }
        }
        if (newest != null) {
            JsonObject tour = new JsonObject();
            JsonArray tasks = new JsonArray();
            taskSet.tours.get(newest).forEach(tasks::add);
            tour.add(newest, tasks);
            reply.result(tour);
        }
    }

    // ---- location history ----

    /** values [part field id]: resultList = the work on the field's tasks, one entry per run. */
    private void jobsOnField(Session session, String partfieldIdRef, Reply reply) {
        for (TaskSet taskSet : state.taskSets.values()) {
            Element field = taskSet.clientId.equals(session.clientId) ? taskSet.xml.element("PFD", partfieldIdRef) : null;
            if (field == null) {
                continue;
            }
            for (Run run : taskSet.runs) {
                if (partfieldIdRef.equals(taskSet.xml.attribute(run.taskIdRef, "E"))) {
                    JsonObject json = new JsonObject();
                    json.addProperty("partFieldName", field.getAttribute("C"));
                    json.addProperty("partFieldId", partfieldIdRef);
                    json.addProperty("jobPk", run.jobPk);
                    json.addProperty("terminalGUId", run.vehicle.guid);
                    json.addProperty("vehicleId", run.vehicle.listId());
                    json.addProperty("jobStartTime", run.start);
                    json.addProperty("jobEndTime", run.end == 0 ? System.currentTimeMillis() : run.end);
                    json.addProperty("vehicleName", run.vehicle.name);
                    reply.result(json);
                }
            }
        }
        reply.code("0");
    }

    /**
     * GetHistoryByJob [jobPk], terminalGUId = the guid of the vehicle that did the work:
     * resultList = its positions during that run.
     */
    public void historyByJob(String vehicleGuid, JsonArray values, Reply reply) {
        String jobPk = values.size() > 0 ? text(values.get(0)) : null;
        for (TaskSet taskSet : state.taskSets.values()) {
            for (Run run : taskSet.runs) {
                if (run.jobPk.equals(jobPk) && (vehicleGuid == null || vehicleGuid.equals(run.vehicle.guid))) {
                    long end = run.end == 0 ? Long.MAX_VALUE : run.end;
                    for (double[] position : run.vehicle.positions) {
                        if (position[2] >= run.start && position[2] <= end) {
                            JsonObject json = new JsonObject();
                            json.addProperty("setId", taskSet.id);
                            json.addProperty("jobId", run.taskIdRef);
                            json.addProperty("pointLatLong", position[0] + "," + position[1]);
                            json.addProperty("measurementTime", (long) position[2]);
                            reply.result(json);
                        }
                    }
                }
            }
        }
        reply.code("0");
    }

    // ---- ad hoc customers, fields and tasks ----

    /**
     * Customers and fields come from (and go into) the task set the terminal works on; a created
     * order is a new task in it, which every terminal on the set gets as an update. Status codes:
     * 180 customer id taken, 9 the field already has a task of that name.
     */
    private void adHoc(String command, Session session, JsonElement object, Reply reply) {
        JsonObject o = object != null && object.isJsonObject() ? object.getAsJsonObject() : new JsonObject();
        TaskSet taskSet = session.taskSetId != null && state.taskSets.containsKey(session.taskSetId)
                ? state.taskSets.get(session.taskSetId) : state.taskSetOfClient(session.clientId);
        if (taskSet == null || !taskSet.clientId.equals(session.clientId)) {
            reply.fail("8");
            return;
        }
        TaskSetXml xml = taskSet.xml;
        reply.code("0");
        switch (command) {
            case "ADHCustomerList":
                for (Element customer : xml.all("CTR")) {
                    reply.result(customer(customer));
                }
                break;
            case "ADHCustomerCreate":
                String id = text(o.get("id"));
                if (xml.element("CTR", id) != null) {
                    reply.statusCodes.clear();
                    reply.code("180");
                } else {
                    reply.result(customer(xml.add("CTR", "A", id, "B", text(o.get("name")))));
                }
                break;
            case "ADHFieldList":
                for (Element field : xml.all("PFD")) {
                    if (field.getAttribute("E").equals(text(o.get("customerPk")))) {
                        reply.result(field(field));
                    }
                }
                break;
            case "ADHFieldCreate":
                reply.result(field(createField(xml, o)));
                break;
            case "ADHMeasureList":
                for (String[] m : measures) {
                    if (m[0].equals(session.clientId)) {
                        JsonObject json = new JsonObject();
                        json.addProperty("name", m[3]);
                        json.addProperty("pk", m[1]);
                        json.addProperty("id", m[2]);
                        reply.result(json);
                    }
                }
                break;
            default:
                createTask(session, taskSet, o, reply);
                break;
        }
    }

    private static JsonObject customer(Element customer) {
        JsonObject json = new JsonObject();
        String first = customer.getAttribute("C");
        json.addProperty("name", (first.isEmpty() ? "" : first + " ") + customer.getAttribute("B"));
        json.addProperty("id", customer.getAttribute("A"));
        json.addProperty("customerPk", customer.getAttribute("A"));
        json.addProperty("fieldCreationPossible", true);
        return json;
    }

    /** {name, partFieldId, refPoint1 {latitude, longitude}, points [...], checked false}. */
    private static JsonObject field(Element field) {
        JsonObject json = new JsonObject();
        json.addProperty("name", field.getAttribute("C"));
        json.addProperty("partFieldId", field.getAttribute("A"));
        JsonArray points = new JsonArray();
        JsonObject reference = null;
        NodeList all = field.getElementsByTagName("PNT");
        for (int i = 0; i < all.getLength(); i++) {
            Element point = (Element) all.item(i);
            JsonObject json2 = new JsonObject();
            json2.addProperty("latitude", Double.parseDouble(point.getAttribute("C")));
            json2.addProperty("longitude", Double.parseDouble(point.getAttribute("D")));
            if ("10".equals(point.getAttribute("A")) && reference == null) {
                reference = json2;
            } else if ("LSG".equals(((Element) point.getParentNode()).getTagName())
                    && "PLN".equals(((Element) point.getParentNode().getParentNode()).getTagName())) {
                points.add(json2);
            }
        }
        json.add("refPoint1", reference != null ? reference : points.size() > 0 ? points.get(0) : null);
        json.add("points", points);
        json.addProperty("checked", false);
        return json;
    }

    /** object {customerPk, name, refPoint1 {latitude, longitude}, points [{latitude, longitude}]}. */
    private Element createField(TaskSetXml xml, JsonObject o) {
        String customerPk = text(o.get("customerPk"));
        String farm = null;
        for (Element candidate : xml.all("FRM")) {
            if (farm == null && candidate.getAttribute("I").equals(customerPk)) {
                farm = candidate.getAttribute("A");
            }
        }
        Element field = xml.add("PFD", "A", "PFD-ADH-" + ++created, "C", text(o.get("name")), "E", customerPk, "F", farm);
        JsonObject reference = o.getAsJsonObject("refPoint1");
        xml.addChild(field, "PNT", "A", "10", "C", text(reference.get("latitude")), "D", text(reference.get("longitude")));
        if (o.has("points") && o.getAsJsonArray("points").size() > 2) {
            Element ring = xml.addChild(xml.addChild(field, "PLN", "A", "1"), "LSG", "A", "1");
            for (JsonElement point : o.getAsJsonArray("points")) {
                xml.addChild(ring, "PNT", "A", "2", "C", text(point.getAsJsonObject().get("latitude")),
                        "D", text(point.getAsJsonObject().get("longitude")));
            }
        }
        return field;
    }

    /**
     * object {job {customerPk, partFieldId, jobStatus}, measureId, orderName, id (task set)}:
     * resultList [{taskId}].
     */
    private void createTask(Session session, TaskSet taskSet, JsonObject o, Reply reply) {
        JsonObject job = o.getAsJsonObject("job");
        String fieldId = text(job.get("partFieldId"));
        Element field = taskSet.xml.element("PFD", fieldId);
        // the task is named after the ordered measure (orderName is the task set's name)
        String name = text(o.get("orderName"));
        for (String[] m : measures) {
            if (m[0].equals(session.clientId) && m[2].equals(text(o.get("measureId")))) {
                name = m[3];
            }
        }
        if (field == null) {
            reply.fail("8");
            return;
        }
        for (String idRef : taskSet.xml.tasksOnField(fieldId)) {
            if (name != null && name.equals(taskSet.xml.attribute(idRef, "B"))) {
                reply.statusCodes.clear();
                reply.code("9");
                return;
            }
        }
        String idRef = "TSK-ADH-" + ++created;
        String status = job.has("jobStatus") ? text(job.get("jobStatus")) : "1";
        taskSet.xml.add("TSK", "A", idRef, "B", name, "C", text(job.get("customerPk")), "D", field.getAttribute("F"),
                "E", fieldId, "G", status);
        // Every terminal on the set, the ordering one too, gets the new task as an update.
        taskSet.change++;
        taskSet.taskChange.put(idRef, taskSet.change);
        JsonObject result = new JsonObject();
        result.addProperty("taskId", idRef);
        reply.result(result);
    }

    // ---- ways and piles ----

    /** values [taskSetId, taskIdRef], data [[ACCESS | EXIT | UNKOWN, "lat, lon", ...], ...]. */
    private void ways(Session session, JsonArray values, JsonElement data, Reply reply) {
        List<List<String>> lines = new ArrayList<>();
        if (data != null && data.isJsonArray()) {
            for (JsonElement way : data.getAsJsonArray()) {
                JsonArray entries = way.getAsJsonArray();
                String type = text(entries.get(0));
                List<String> line = new ArrayList<>();
                line.add("ACCESS".equals(type) ? "2" : "EXIT".equals(type) ? "3" : "42");
                line.add(null);
                for (int i = 1; i < entries.size(); i++) {
                    line.add(text(entries.get(i)));
                }
                lines.add(line);
            }
        }
        changeField(session, values, WAY_TYPES, Arrays.asList("3"), lines, reply);
    }

    /** values [taskSetId, taskIdRef], object [{name, start: "lat,lon", end?: "lat,lon"}, ...]. */
    private void piles(Session session, JsonArray values, JsonElement object, Reply reply) {
        List<List<String>> lines = new ArrayList<>();
        if (object != null && object.isJsonArray()) {
            for (JsonElement pile : object.getAsJsonArray()) {
                JsonObject json = pile.getAsJsonObject();
                List<String> line = new ArrayList<>();
                line.add("5");
                line.add(text(json.get("name")));
                if (json.has("start")) {
                    line.add(text(json.get("start")));
                }
                if (json.has("end")) {
                    line.add(text(json.get("end")));
                }
                lines.add(line);
            }
        }
        changeField(session, values, PILE_TYPES, Arrays.asList("4"), lines, reply);
    }

    /** Replaces those lines of the task's field; every task on the field goes out as an update. */
    private void changeField(Session session, JsonArray values, List<String> types, List<String> pointTypes,
                             List<List<String>> lines, Reply reply) {
        TaskSet taskSet = taskSet(session, values);
        String fieldId = taskSet == null || values.size() < 2 ? null : taskSet.xml.attribute(text(values.get(1)), "E");
        Element field = fieldId == null ? null : taskSet.xml.element("PFD", fieldId);
        if (field == null) {
            reply.fail("8");
            return;
        }
        taskSet.xml.replaceLines(field, types, pointTypes, lines);
        taskSet.change++;
        for (String idRef : taskSet.xml.tasksOnField(fieldId)) {
            taskSet.taskChange.put(idRef, taskSet.change);
        }
        if (session.knownChange == taskSet.change - 1) {
            session.knownChange = taskSet.change;
        }
        reply.code("0");
    }
}
