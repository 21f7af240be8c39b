/*
 * Replacement of the Farmpilot backend for local runs: messages, field additions (crop types,
 * keywords, districts), measure forms and geofences, working time, delivery notes, the SPC chain,
 * KML layers and attachments, answered from state seeded by the start-data files.
 */
package de.garbenor.farmpilot.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.garbenor.farmpilot.server.ServerState.Session;
import de.garbenor.farmpilot.server.ServerState.TaskSet;
import de.garbenor.farmpilot.server.ServerState.User;
import de.garbenor.farmpilot.server.ServerState.Vehicle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import static de.garbenor.farmpilot.server.CommandHandler.text;

public class MoreCommands {

    /** A message between vehicles; state 0 new, 1 handed out with Getmessage, 2 acknowledged. */
    static class Message {
        long id;
        Vehicle from;
        Vehicle to;
        String text;
        long created;
        int state;
    }

    /** A geofence from geofences.txt: a circle whose entry asks for a measure form. */
    static class Geofence {
        String id;
        String clientId;
        String name;
        String templateGuid;
        double lat;
        double lon;
        double radius;
    }

    /** An entry into a geofence that waits for its form (GetGeofenceMeasureData). */
    static class Violation {
        String id;
        Geofence geofence;
        Session session;
        String formXml;
    }

    /** A file attached to a task: from attachments.txt, or a photo a terminal sent (Saveimage). */
    static class Attachment {
        String taskSetId;
        String taskIdRef;
        String fileName;
        String title;
        double lat;
        double lon;
        long date;
        byte[] content;
    }

    private final ServerState state;
    /** bales.txt rows: taskSetId, taskIdRef, produced, in stack, loaded on truck. */
    private final List<String[]> bales;
    private final List<Message> messages = new ArrayList<>();
    private long nextId = 1;
    /** field-additions.json: part field id -> {crops, keywords, district}. */
    private final JsonObject fieldAdditions;
    /** MAT elements of measure-templates.xml by guid (B), in file order. */
    private final Map<String, Element> templates = new LinkedHashMap<>();
    private final List<Geofence> geofences = new ArrayList<>();
    private final List<Violation> violations = new ArrayList<>();
    /** Session guid + geofence id of the fences a terminal is inside now. */
    private final List<String> inside = new ArrayList<>();
    private final List<JsonObject> savedForms = new ArrayList<>();
    /** activities.txt rows: clientId, employeeId, employeeName, activityName, color, singleMode. */
    private final List<String[]> activities;
    /** Open working time per employee id: the Startworkingtime values. */
    private final Map<String, JsonArray> workingTime = new LinkedHashMap<>();
    private final List<JsonArray> workingTimeDone = new ArrayList<>();
    /** addresses.txt rows: clientId, addressPk, street, no, additional, zip, city, country code, country, status, print line. */
    private final List<String[]> addresses;
    /** clients.txt rows: clientId, company, contact name, street, zip, city, country code. */
    private final List<String[]> clients;
    /** The task set each session was last told (190) to fetch the bale counts of. */
    private final Map<Session, String> balesAnnounced = new java.util.HashMap<>();
    private final Map<String, JsonObject> deliveryNotes = new LinkedHashMap<>();
    /** spc.json: task set id -> {measures: [...], status: [{fieldId, measureId, handeled, planDate}]}. */
    private final JsonObject spc;
    /** kml.txt rows: clientId, name, description, file. */
    private final List<String[]> kmlLayers;
    private final List<Attachment> attachments = new ArrayList<>();
    /** Mails the terminals asked the server to send (CreateMailOrder); nothing is sent from here. */
    private final List<JsonArray> outbox = new ArrayList<>();
    /** Loading points reported from the loading app (LoadingPointFinished). */
    private final List<JsonArray> loadingPoints = new ArrayList<>();

    public MoreCommands(ServerState state) throws IOException {
        this.state = state;
        Path dir = state.dataDir;
        fieldAdditions = JsonParser.parseString(read(dir.resolve("field-additions.json"))).getAsJsonObject();
        spc = JsonParser.parseString(read(dir.resolve("spc.json"))).getAsJsonObject();
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(dir.resolve("measure-templates.xml").toFile());
            NodeList mats = document.getDocumentElement().getElementsByTagName("MAT");
            for (int i = 0; i < mats.getLength(); i++) {
                Element mat = (Element) mats.item(i);
                templates.put(mat.getAttribute("B"), mat);
            }
        } catch (Exception e) {
            throw new IOException("cannot read measure-templates.xml", e);
        }
        for (String[] f : state.readTable("geofences.txt")) {
            Geofence geofence = new Geofence();
            geofence.id = f[0];
            geofence.clientId = f[1];
            geofence.name = f[2];
            geofence.templateGuid = f[3];
            geofence.lat = Double.parseDouble(f[4]);
            geofence.lon = Double.parseDouble(f[5]);
            geofence.radius = Double.parseDouble(f[6]);
            geofences.add(geofence);
        }
        activities = state.readTable("activities.txt");
        addresses = state.readTable("addresses.txt");
        clients = state.readTable("clients.txt");
        kmlLayers = state.readTable("kml.txt");
        bales = state.readTable("bales.txt");
        // attachments.txt rows: taskSetId, taskIdRef, file, title, latitude, longitude.
        for (String[] a : state.readTable("attachments.txt")) {
            Path file = dir.resolve(a[2]);
            Attachment attachment = new Attachment();
            attachment.taskSetId = a[0];
            attachment.taskIdRef = a[1];
            attachment.fileName = file.getFileName().toString();
            attachment.title = a[3];
            attachment.lat = Double.parseDouble(a[4]);
            attachment.lon = Double.parseDouble(a[5]);
            attachment.date = file.toFile().lastModified();
            attachment.content = Files.readAllBytes(file);
            attachments.add(attachment);
        }
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** Answers the command; false when it is none of these. */
    public boolean handle(String command, Session session, JsonObject event, JsonArray values, Reply reply) {
        switch (command) {
            case "Sendmessage":
                sendMessage(session, values, event.get("data"), reply);
                return true;
            case "Getmessage":
                for (Message message : messages) {
                    if (message.to == session.vehicle && message.state < 2) {
                        message.state = 1;
                        JsonArray row = new JsonArray();
                        row.add(String.valueOf(message.id));
                        row.add(message.from.listId());
                        row.add(message.text);
                        row.add("/Date(" + message.created + ")/");
                        reply.result(row);
                    }
                }
                reply.code("0");
                return true;
            case "Messagestatus":
                for (Message message : messages) {
                    if (message.to == session.vehicle && message.state == 1) {
                        message.state = 2;
                    }
                }
                reply.code("0");
                return true;
            case "Isoxmladditions":
                fieldAdditions(values, event.get("data"), reply);
                return true;
            case "Getmeasuredata":
                StringBuilder xml = new StringBuilder("<MeasureTemplates>");
                for (Element mat : templates.values()) {
                    xml.append(write(mat));
                }
                reply.code("0").event(xml.append("</MeasureTemplates>").toString());
                return true;
            case "Savemeasuredata":
            case "SaveGeofenceMeasureData":
                saveForm(command, session, values, reply);
                return true;
            case "GetGeofenceMeasureData":
                geofenceForm(session, reply);
                return true;
            case "GetActivityXMLForAllUsers":
                activityXml(session, values, reply);
                return true;
            case "Startworkingtime":
            case "Stopworkingtime":
                workingTime(command, session, values, reply);
                return true;
            case "GetDeliveryNotesAddresses":
                for (String[] a : addresses) {
                    if (a[0].equals(session.clientId)) {
                        reply.result(address(a));
                    }
                }
                reply.code("0");
                return true;
            case "SaveDeliveryNote":
                saveDeliveryNote(session, values, event.get("object"), reply);
                return true;
            case "Getspkchainoverview":
            case "Getspkchainstatus":
            case "Getspkchainhistory":
            case "Setspkmeasuredata":
                spc(command, session, values, reply);
                return true;
            case "Getmaplayerlist":
                for (String[] layer : kmlLayers) {
                    if (layer[0].equals(session.clientId)) {
                        JsonObject json = new JsonObject();
                        json.addProperty("mapLayerName", layer[1]);
                        json.addProperty("mapLayerDescription", layer[2]);
                        json.addProperty("urlHash", hash(layer[3]));
                        reply.result(json);
                    }
                }
                reply.code("0");
                return true;
            case "GetNumberOfBalesInField":
                numberOfBales(session, text(values.get(0)), reply);
                return true;
            case "GetMeasureFileData":
                measureFileData(session, values, reply);
                return true;
            case "GetMeasureFile":
                measureFile(session, text(values.get(0)), reply);
                return true;
            case "Saveimage":
                saveImage(session, values, reply);
                return true;
            case "CreateMailOrder":
                outbox.add(values);
                reply.code("0");
                return true;
            case "LoadingPointFinished":
                loadingPoints.add(values);
                reply.code("0");
                return true;
            default:
                return false;
        }
    }

    /** Codes for the ping: 101 messages waiting, 140 a geofence form waiting. */
    public void notices(Session session, Reply reply) {
        for (Message message : messages) {
            if (message.to == session.vehicle && message.state == 0) {
                reply.code("101");
                break;
            }
        }
        for (Violation violation : violations) {
            if (violation.session == session && violation.formXml == null) {
                reply.code("140");
                break;
            }
        }
        // 190 once per downloaded task set that has bale counts, so that the terminal fetches them.
        if (session.taskSetId != null && session.downloadAcknowledged && !session.taskSetId.equals(balesAnnounced.get(session))
                && bales.stream().anyMatch(b -> b[0].equals(session.taskSetId))) {
            balesAnnounced.put(session, session.taskSetId);
            reply.code("190");
        }
    }

    // ---- messages ----

    /** values [text], data [[recipient vehicle ids..., own terminal id]]. */
    private void sendMessage(Session session, JsonArray values, JsonElement data, Reply reply) {
        String body = text(values.get(0));
        Vehicle from = session.vehicle;
        if (data != null && data.isJsonArray() && data.getAsJsonArray().size() > 0) {
            for (JsonElement id : data.getAsJsonArray().get(0).getAsJsonArray()) {
                Vehicle to = state.findVehicle(text(id));
                if (to != null && to != from && to.clientId.equals(session.clientId)) {
                    Message message = new Message();
                    message.id = nextId++;
                    message.from = from;
                    message.to = to;
                    message.text = from.name + ": " + body;
                    message.created = System.currentTimeMillis();
                    messages.add(message);
                }
            }
        }
        reply.code("0");
    }

    // ---- field additions ----

    /** values [Getcroptype | GetKeyword | GetDistrict], data [[part field ids]]: resultList [{id: ...}]. */
    private void fieldAdditions(JsonArray values, JsonElement data, Reply reply) {
        String key = "Getcroptype".equals(text(values.get(0))) ? "crops"
                : "GetKeyword".equals(text(values.get(0))) ? "keywords" : "district";
        JsonObject result = new JsonObject();
        if (data != null && data.isJsonArray() && data.getAsJsonArray().size() > 0) {
            for (JsonElement id : data.getAsJsonArray().get(0).getAsJsonArray()) {
                JsonObject field = fieldAdditions.has(text(id)) ? fieldAdditions.getAsJsonObject(text(id)) : null;
                if (field != null && field.has(key)) {
                    result.add(text(id), field.get(key));
                }
            }
        }
        reply.code("0").result(result);
    }

    // ---- measure forms and geofences ----

    /**
     * Savemeasuredata [templateGuid, formXml, null, taskSetId, taskIdRef, employeeId?];
     * SaveGeofenceMeasureData [geofenceId, formXml, violationId, taskSetId, taskIdRef, employeeId] (the order
     * of GetGeofenceMeasureData's eventResult);
     * it also settles the violation it names.
     */
    private void saveForm(String command, Session session, JsonArray values, Reply reply) {
        JsonObject form = new JsonObject();
        form.addProperty("command", command);
        form.addProperty("vehicle", session.vehicle.listId());
        form.add("values", values);
        savedForms.add(form);
        if ("SaveGeofenceMeasureData".equals(command)) {
            for (Violation violation : violations) {
                if (violation.session == session && (violation.id.equals(text(values.get(0)))
                        || (values.size() > 2 && violation.id.equals(text(values.get(2)))))) {
                    violation.formXml = text(values.get(1));
                }
            }
        }
        reply.code("0");
    }

    /** eventResult [geofence id, "<measureFormData>form</measureFormData>", violation id], or null. */
    private void geofenceForm(Session session, Reply reply) {
        reply.code("0");
        for (Violation violation : violations) {
            if (violation.session == session && violation.formXml == null) {
                Element mat = templates.get(violation.geofence.templateGuid);
                reply.event(violation.geofence.id,
                        "<measureFormData>" + (mat == null ? "" : write(mat)) + "</measureFormData>", violation.id);
                return;
            }
        }
        reply.eventResult = null;
    }

    /** Called with each position: entering a geofence of the client records a violation. */
    public void position(Session session) {
        Vehicle vehicle = session.vehicle;
        for (Geofence geofence : geofences) {
            if (!geofence.clientId.equals(session.clientId)) {
                continue;
            }
            String key = session.guid + "|" + geofence.id;
            boolean in = CommandHandler.distance(vehicle.lat, vehicle.lon, geofence.lat, geofence.lon) <= geofence.radius;
            if (in && !inside.contains(key)) {
                inside.add(key);
                Violation violation = new Violation();
                violation.id = "V" + nextId++;
                violation.geofence = geofence;
                violation.session = session;
                violations.add(violation);
            } else if (!in) {
                inside.remove(key);
            }
        }
    }

    // ---- working time ----

    /** values [user name, password]: eventResult [activity XML of the client's employees]. */
    private void activityXml(Session session, JsonArray values, Reply reply) {
        User user = state.users.get(text(values.get(0)));
        if (user == null || !user.password.equals(text(values.get(1))) || !user.clientId.equals(session.clientId)) {
            reply.fail("1");
            return;
        }
        StringBuilder xml = new StringBuilder("<activityXML>");
        String employee = null;
        for (String[] a : activities) {
            if (!a[0].equals(user.clientId)) {
                continue;
            }
            if (!a[1].equals(employee)) {
                if (employee != null) {
                    xml.append("</activityItems>");
                }
                employee = a[1];
                xml.append("<activityItems employeeId=\"").append(escape(a[1])).append("\" employeeName=\"")
                        .append(escape(a[2])).append("\">");
            }
            xml.append("<activityItem activityName=\"").append(escape(a[3])).append("\" activityColor=\"")
                    .append(a[4]).append("\" singleMode=\"").append(a[5]).append("\"/>");
        }
        if (employee != null) {
            xml.append("</activityItems>");
        }
        reply.code("0").event(xml.append("</activityXML>").toString());
    }

    /**
     * Startworkingtime [employeeId, activity, color, DATE, TIME, lat, lon, accuracy, comment] opens
     * the employee's record, Stopworkingtime [employeeId, DATE, TIME, comment, distance] closes it.
     */
    private void workingTime(String command, Session session, JsonArray values, Reply reply) {
        String employeeId = text(values.get(0));
        boolean known = false;
        for (String[] a : activities) {
            known |= a[0].equals(session.clientId) && a[1].equals(employeeId);
        }
        if (!known) {
            reply.fail("8");
            return;
        }
        if ("Startworkingtime".equals(command)) {
            workingTime.put(employeeId, values);
        } else {
            JsonArray record = new JsonArray();
            JsonArray start = workingTime.remove(employeeId);
            record.add(start == null ? JsonNull.INSTANCE : start);
            record.add(values);
            workingTimeDone.add(record);
        }
        reply.code("0");
    }

    // ---- delivery notes ----

    private static JsonObject address(String[] a) {
        JsonObject json = new JsonObject();
        json.addProperty("addressPk", a[1]);
        json.addProperty("streetName", a[2]);
        json.addProperty("streetNo", a[3]);
        json.addProperty("additionalAddress", a[4]);
        json.addProperty("zipCode", Integer.parseInt(a[5]));
        json.addProperty("city", a[6]);
        json.addProperty("countryCode", a[7]);
        json.addProperty("countryName", a[8]);
        json.addProperty("addressStatus", a[9]);
        json.addProperty("printLine1", a[10]);
        return json;
    }

    private static JsonObject addressDto(String contactName, String company, String street, String zipcode,
                                         String city, String countryCode) {
        JsonObject json = new JsonObject();
        json.addProperty("contactName", contactName);
        json.addProperty("company", company);
        json.addProperty("street", street);
        json.addProperty("zipcode", zipcode);
        json.addProperty("city", city);
        json.addProperty("countryCode", countryCode);
        return json;
    }

    /**
     * With an object: values [taskSetId, taskIdRef], object the note without its destination; the
     * reply's resultList[0] is the stored note with its id, time, destination (from the address),
     * client (the session's, from clients.txt) and customer (from the task set). Without one: values are note pks to deactivate.
     */
    private void saveDeliveryNote(Session session, JsonArray values, JsonElement object, Reply reply) {
        if (object == null || !object.isJsonObject()) {
            for (JsonElement pk : values) {
                JsonObject note = deliveryNotes.get(text(pk));
                if (note != null) {
                    note.addProperty("status", 0);
                }
            }
            reply.code("0");
            return;
        }
        JsonObject note = object.getAsJsonObject().deepCopy();
        String[] address = null;
        for (String[] a : addresses) {
            if (a[0].equals(session.clientId) && a[1].equals(text(note.get("addressPk")))) {
                address = a;
            }
        }
        if (address == null) {
            reply.fail("8");
            return;
        }
        String pk = "DN" + nextId++;
        note.addProperty("pk", pk);
        note.addProperty("status", 1);
        note.addProperty("defTime", System.currentTimeMillis());
        note.addProperty("deliveryNoteId", String.format(Locale.ROOT, "LS-%06d", deliveryNotes.size() + 1));
        note.add("destination", addressDto(address[10], address[4], address[2] + " " + address[3], address[5],
                address[6], address[7]));
        for (String[] c : clients) {
            if (c[0].equals(session.clientId)) {
                note.add("client", addressDto(c[2], c[1], c[3], c[4], c[5], c[6]));
            }
        }
        TaskSet taskSet = values.size() > 0 ? state.taskSets.get(text(values.get(0))) : null;
        Element customer = taskSet == null ? null : taskSet.xml.element("CTR", text(note.get("customerIdent")));
        if (customer != null) {
            note.add("customer", addressDto(customer.getAttribute("C") + " " + customer.getAttribute("B"),
                    customer.getAttribute("B"), customer.getAttribute("D"), customer.getAttribute("F"),
                    customer.getAttribute("G"), customer.getAttribute("I")));
        }
        deliveryNotes.put(pk, note);
        reply.code("0").result(note);
    }

    // ---- SPC chain ----

    /**
     * Getspkchainoverview [taskSetId]: the measures; Getspkchainstatus [taskSetId]: the state of
     * each field; Getspkchainhistory [taskSetId, fieldId or ""]: the same per field;
     * Setspkmeasuredata [taskSetId, taskIdRef, measureId, DATE, TIME] plans (with "" "" unplans) the
     * measure on the task's field (a measure neither planned nor handled leaves the status); the
     * other terminals on the task set hear of it (160).
     */
    private void spc(String command, Session session, JsonArray values, Reply reply) {
        String taskSetId = values.size() > 0 ? text(values.get(0)) : null;
        TaskSet taskSet = taskSetId == null ? null : state.taskSets.get(taskSetId);
        if (taskSet == null || !taskSet.clientId.equals(session.clientId) || !spc.has(taskSetId)) {
            reply.fail("8");
            return;
        }
        JsonObject chain = spc.getAsJsonObject(taskSetId);
        JsonArray status = chain.getAsJsonArray("status");
        reply.code("0");
        if ("Getspkchainoverview".equals(command)) {
            reply.resultList.addAll(chain.getAsJsonArray("measures"));
        } else if ("Getspkchainstatus".equals(command)) {
            reply.resultList.addAll(status);
        } else if ("Getspkchainhistory".equals(command)) {
            String fieldId = values.size() > 1 ? text(values.get(1)) : "";
            for (JsonElement entry : status) {
                if (fieldId == null || fieldId.isEmpty()
                        || fieldId.equals(text(entry.getAsJsonObject().get("fieldId")))) {
                    reply.result(entry);
                }
            }
        } else {
            String fieldId = taskSet.xml.attribute(text(values.get(1)), "E");
            String measureId = text(values.get(2));
            String date = values.size() > 4 ? text(values.get(3)) : "";
            if (fieldId == null || measureId == null) {
                reply.fail("8");
                return;
            }
            JsonObject entry = spcEntry(status, fieldId, measureId);
            if ((date == null || date.isEmpty()) && (!entry.has("handeled") || entry.get("handeled").isJsonNull())) {
                status.remove(entry);
            } else if (date == null || date.isEmpty()) {
                entry.add("planDate", JsonNull.INSTANCE);
            } else {
                entry.addProperty("planDate", CommandHandler.time(date, text(values.get(4))));
            }
            for (Session other : state.sessions.values()) {
                if (other != session && taskSetId.equals(other.taskSetId)) {
                    other.oneTimeCodes.add("160");
                }
            }
        }
    }

    /**
     * A task finished (Taskstop) in a task set with an SPC chain: the task set's own measure
     * (P0_INF spcMeasureId) counts as handled on the task's field from then on.
     */
    void taskFinished(TaskSet taskSet, String idRef, long when) {
        String measureId = taskSet.xml.info("spcMeasureId");
        String fieldId = taskSet.xml.attribute(idRef, "E");
        if (!spc.has(taskSet.id) || measureId == null || fieldId == null) {
            return;
        }
        spcEntry(spc.getAsJsonObject(taskSet.id).getAsJsonArray("status"), fieldId, measureId).addProperty("handeled", when);
    }

    /** The status entry of the measure on the field; a new one (neither handled nor planned) if none. */
    private static JsonObject spcEntry(JsonArray status, String fieldId, String measureId) {
        for (JsonElement e : status) {
            JsonObject o = e.getAsJsonObject();
            if (fieldId.equals(text(o.get("fieldId"))) && measureId.equals(text(o.get("measureId")))) {
                return o;
            }
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("fieldId", fieldId);
        entry.addProperty("measureId", measureId);
        entry.add("handeled", JsonNull.INSTANCE);
        entry.add("planDate", JsonNull.INSTANCE);
        status.add(entry);
        return entry;
    }

    // ---- KML and attachments ----

    /** The urlHash of a layer file: SHA-1 of its path and content. */
    private String hash(String file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(file.getBytes(StandardCharsets.UTF_8));
            digest.update(Files.readAllBytes(state.dataDir.resolve(file)));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The content of the KML layer with this urlHash (GET .../cml/<urlHash>), null if none. */
    public byte[] kmlFile(String urlHash) throws IOException {
        for (String[] layer : kmlLayers) {
            if (hash(layer[3]).equals(urlHash)) {
                return Files.readAllBytes(state.dataDir.resolve(layer[3]));
            }
        }
        return null;
    }

    /** An icon file of the KML layers (GET .../cml/icons/<name>), null if none. */
    public byte[] kmlIcon(String path) throws IOException {
        java.nio.file.Path file = state.dataDir.resolve("kml").resolve(path);
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /** values [taskIdRef, taskSetId]: resultList = the task's attachments. */
    private void measureFileData(Session session, JsonArray values, Reply reply) {
        String taskIdRef = text(values.get(0));
        String taskSetId = values.size() > 1 ? text(values.get(1)) : null;
        for (Attachment a : attachments) {
            if (a.taskSetId.equals(taskSetId) && a.taskIdRef.equals(taskIdRef) && ownSet(session, a.taskSetId)) {
                JsonObject json = new JsonObject();
                json.addProperty("setId", a.taskSetId);
                json.addProperty("measureDataId", a.taskIdRef);
                json.addProperty("imageDate", a.date);
                json.addProperty("imageName", a.title);
                JsonObject position = new JsonObject();
                position.addProperty("latitude", a.lat);
                position.addProperty("longitude", a.lon);
                json.add("position", position);
                json.addProperty("imageFilePath", a.taskSetId + "/" + a.taskIdRef + "/" + a.fileName);
                json.addProperty("imageFileName", a.fileName);
                reply.result(json);
            }
        }
        reply.code("0");
    }

    /**
     * values [taskSetId]: resultList [{taskSetId: "[records]"}], a record per task of the set with
     * counts: taskId [idRef], numberOfBalesProduced, numberOfBalesInStack, numberOfBalesLoadedOnTruck.
     */
    private void numberOfBales(Session session, String taskSetId, Reply reply) {
        JsonArray records = new JsonArray();
        for (String[] b : bales) {
            if (b[0].equals(taskSetId) && ownSet(session, b[0])) {
                JsonObject record = new JsonObject();
                JsonArray taskIds = new JsonArray();
                taskIds.add(b[1]);
                record.add("taskId", taskIds);
                record.addProperty("numberOfBalesProduced", Long.parseLong(b[2]));
                record.addProperty("numberOfBalesInStack", Long.parseLong(b[3]));
                record.addProperty("numberOfBalesLoadedOnTruck", Long.parseLong(b[4]));
                records.add(record);
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty(taskSetId, records.toString());
        reply.result(result);
        reply.code("0");
    }

    /** values [file name]: resultList [the file as base64]. */
    private void measureFile(Session session, String fileName, Reply reply) {
        for (Attachment a : attachments) {
            if (a.fileName.equals(fileName) && ownSet(session, a.taskSetId)) {
                reply.code("0").result(new com.google.gson.JsonPrimitive(Base64.getEncoder().encodeToString(a.content)));
                return;
            }
        }
        reply.fail("8");
    }

    /** values [base64 photo, lat, lon, note, null, taskSetId, taskIdRef]: the photo becomes an attachment of the task. */
    private void saveImage(Session session, JsonArray values, Reply reply) {
        String taskSetId = values.size() > 6 ? text(values.get(5)) : null;
        if (taskSetId == null || !ownSet(session, taskSetId) || text(values.get(0)) == null) {
            reply.fail("8");
            return;
        }
        Attachment a = new Attachment();
        a.taskSetId = taskSetId;
        a.taskIdRef = String.valueOf(text(values.get(6)));
        a.fileName = "IMG-" + nextId++ + ".jpg";
        a.title = text(values.get(3)) == null ? a.fileName : text(values.get(3));
        a.lat = values.get(1).isJsonNull() ? session.vehicle.lat : values.get(1).getAsDouble();
        a.lon = values.get(2).isJsonNull() ? session.vehicle.lon : values.get(2).getAsDouble();
        a.date = System.currentTimeMillis();
        a.content = Base64.getMimeDecoder().decode(text(values.get(0)));
        attachments.add(a);
        reply.code("0");
    }

    private boolean ownSet(Session session, String taskSetId) {
        TaskSet taskSet = state.taskSets.get(taskSetId);
        return taskSet != null && taskSet.clientId.equals(session.clientId);
    }

    // ---- XML ----

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String write(Element element) {
        try {
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
