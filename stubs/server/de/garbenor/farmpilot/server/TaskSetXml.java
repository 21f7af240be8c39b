/*
 * Replacement of the Farmpilot backend for local runs: one task set as ISO-XML (ISO 11783-10
 * task data: CTR customers, FRM farms, PFD part fields with PLN/LSG/PNT outlines, TSK tasks),
 * read from a start-data file and changed by the task events the terminals send.
 */
package de.garbenor.farmpilot.server;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The form is the one the app's ISO-XML parser stand-in (stubs/java/isoxml/replacement/
 * TaskDataParser) reads. TSK attributes used here: A id, B designator, C customer ref, D farm ref,
 * E part field ref, G status (the app's TaskStatus codes: 1 initial, 2 running, 3 paused,
 * 4 finished, 6 canceled, as in ISO 11783-10), and the proprietary P0_IdOfClaimingVehicle, the id
 * of the vehicle that claimed the task ("0" when nobody does).
 */
public class TaskSetXml {

    static final String STATUS_ATTR = "G";
    static final String CLAIM_ATTR = "P0_IdOfClaimingVehicle";

    private final Document document;

    public TaskSetXml(Path file) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
        } catch (Exception e) {
            throw new IllegalStateException("cannot read task set " + file, e);
        }
    }

    /** Task ids in document order. */
    public List<String> taskIds() {
        List<String> ids = new ArrayList<>();
        for (Element task : elements("TSK")) {
            ids.add(task.getAttribute("A"));
        }
        return ids;
    }

    /** Ids of the tasks on a part field. */
    public List<String> tasksOnField(String partfieldIdRef) {
        List<String> ids = new ArrayList<>();
        for (Element task : elements("TSK")) {
            if (task.getAttribute("E").equals(partfieldIdRef)) {
                ids.add(task.getAttribute("A"));
            }
        }
        return ids;
    }

    /** All elements of a tag in document order. */
    public List<Element> all(String tag) {
        return elements(tag);
    }

    /**
     * Adds an element with these attributes (name, value, ...) to the root: tasks at the end, the
     * rest before the first task, so references come before their users.
     */
    public Element add(String tag, String... attributes) {
        Element element = document.createElement(tag);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                element.setAttribute(attributes[i], attributes[i + 1]);
            }
        }
        List<Element> tasks = elements("TSK");
        if ("TSK".equals(tag) || tasks.isEmpty()) {
            document.getDocumentElement().appendChild(element);
        } else {
            document.getDocumentElement().insertBefore(element, tasks.get(0));
        }
        return element;
    }

    /** A child element of a parent element, with these attributes. */
    public Element addChild(Element parent, String tag, String... attributes) {
        Element element = document.createElement(tag);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            element.setAttribute(attributes[i], attributes[i + 1]);
        }
        parent.appendChild(element);
        return element;
    }

    /** The value of a P0_INF entry (A key, B value) of the root, null if none. */
    public String info(String key) {
        for (Element info : elements("P0_INF")) {
            if (key.equals(info.getAttribute("A"))) {
                return info.getAttribute("B");
            }
        }
        return null;
    }

    public Element task(String idRef) {
        return element("TSK", idRef);
    }

    public String attribute(String idRef, String name) {
        Element task = task(idRef);
        return task == null ? null : task.getAttribute(name);
    }

    /** Sets (or with null removes) an attribute of a task; false when the task is unknown. */
    public boolean setAttribute(String idRef, String name, String value) {
        Element task = task(idRef);
        if (task == null) {
            return false;
        }
        if (value == null) {
            task.removeAttribute(name);
        } else {
            task.setAttribute(name, value);
        }
        return true;
    }

    /** Replaces the task's free comments (CAN elements, attribute C) with this one. */
    public void setComment(Element task, String comment) {
        NodeList old = task.getElementsByTagName("CAN");
        for (int i = old.getLength() - 1; i >= 0; i--) {
            task.removeChild(old.item(i));
        }
        if (comment != null && !comment.isEmpty()) {
            Element can = document.createElement("CAN");
            can.setAttribute("A", "CAN" + task.getAttribute("A"));
            can.setAttribute("C", comment);
            task.appendChild(can);
        }
    }

    /**
     * Replaces the lines of a part field whose points are of the given PointType values (and the
     * PNTs of the given standard types) with new lines: each line is {P0_type, name or null, then
     * "lat,lon" points}. Ways and piles are sent this way (P0_type 2 access, 3 exit, 42 access and
     * exit, 5 pile).
     */
    public void replaceLines(Element partfield, List<String> types, List<String> pointTypes, List<List<String>> lines) {
        NodeList children = partfield.getChildNodes();
        for (int i = children.getLength() - 1; i >= 0; i--) {
            if (children.item(i) instanceof Element) {
                Element child = (Element) children.item(i);
                boolean line = ("LSG".equals(child.getTagName()) || "PNT".equals(child.getTagName()))
                        && types.contains(child.getAttribute("P0_type"));
                boolean point = "PNT".equals(child.getTagName()) && !child.hasAttribute("P0_type")
                        && pointTypes.contains(child.getAttribute("A"));
                if (line || point) {
                    partfield.removeChild(child);
                }
            }
        }
        for (List<String> line : lines) {
            Element lineString = document.createElement("LSG");
            lineString.setAttribute("A", "5");
            if (line.get(1) != null) {
                lineString.setAttribute("B", line.get(1));
            }
            lineString.setAttribute("P0_type", line.get(0));
            for (String latLon : line.subList(2, line.size())) {
                String[] parts = latLon.split(",");
                Element point = document.createElement("PNT");
                point.setAttribute("A", "2");
                point.setAttribute("C", parts[0].trim());
                point.setAttribute("D", parts[1].trim());
                lineString.appendChild(point);
            }
            partfield.appendChild(lineString);
        }
    }

    /** The whole task set as it stands now. */
    public String full() {
        return write(document);
    }

    /** The whole task set, with the status of some tasks shown otherwise (task id -> status). */
    public String full(Map<String, String> statusOverrides) {
        Document copy = (Document) document.cloneNode(true);
        override(copy, statusOverrides);
        return write(copy);
    }

    /**
     * An ISO-XML document with only the given tasks and the customers, farms and part fields they
     * refer to: the form of an incremental update, whose rows replace those the app holds.
     */
    public String update(Collection<String> idRefs, Map<String, String> statusOverrides) {
        try {
            Document update = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = (Element) update.importNode(document.getDocumentElement(), false);
            update.appendChild(root);
            Set<Element> parts = new LinkedHashSet<>();
            for (String idRef : idRefs) {
                Element task = task(idRef);
                if (task != null) {
                    add(parts, element("CTR", task.getAttribute("C")));
                    add(parts, element("FRM", task.getAttribute("D")));
                    add(parts, element("PFD", task.getAttribute("E")));
                }
            }
            for (String idRef : idRefs) {
                add(parts, task(idRef));
            }
            for (Element part : parts) {
                root.appendChild(update.importNode(part, true));
            }
            override(update, statusOverrides);
            return write(update);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void override(Document target, Map<String, String> statusOverrides) {
        NodeList tasks = target.getElementsByTagName("TSK");
        for (int i = 0; i < tasks.getLength(); i++) {
            Element task = (Element) tasks.item(i);
            String status = statusOverrides.get(task.getAttribute("A"));
            if (status != null) {
                task.setAttribute(STATUS_ATTR, status);
            }
        }
    }

    private static void add(Set<Element> parts, Element element) {
        if (element != null) {
            parts.add(element);
        }
    }

    private List<Element> elements(String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    /** The element of this tag with this id (attribute A), null if none. */
    public Element element(String tag, String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (Element element : elements(tag)) {
            if (id.equals(element.getAttribute("A"))) {
                return element;
            }
        }
        return null;
    }

    private static String write(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
