/*
 * Turns a server response holding an XML list of employees and their activity items into Employee
 * and JobTemplate rows, then deletes every stored row that the document did not touch. parseJobXml
 * takes the first string of a JSON array and passes it to parseToDb, which clears the two id sets,
 * walks the XML with a pull parser and finally runs deleteOutdatedDbEntries. Employees are matched
 * by employee id, and templates by name within their employee, so reparsing updates rows in place.
 * A malformed employee or activity item is logged and skipped instead of ending the run.
 */
package de.garbenor.farmpilot.app.parser.jobType;

import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryJobXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedEmployeeDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedJobTemplateDao;
import de.garbenor.farmpilot.app.greendao.generatedJob.Employee;
import de.garbenor.farmpilot.app.greendao.generatedJob.JobTemplate;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class JobTemplatePullParser {
    public static final String CHARSET_UTF_8 = "UTF-8";

    public static final String XML_ROOT_TAG = "activityXML";

    public static final String EMPLOYEE_TAG = "activityItems";
    public static final String EMPLOYEE_ID_ATTRIBUTE = "employeeId";
    public static final String EMPLOYEE_NAME_ATTRIBUTE = "employeeName";

    public static final String ACTIVITY_TAG = "activityItem";
    public static final String ACTIVITY_NAME_ATTRIBUTE = "activityName";
    public static final String ACTIVITY_COLOR_ATTRIBUTE = "activityColor";
    public static final String ACTIVITY_SINGLE_MODE_ATTRIBUTE = "singleMode";

    /**
     * Fallback hex color used whenever the color attribute is not a parsable integer.
     */
    public static final String DEFAULT_COLOR = "888888";

    private static final String LOGTAG = JobTemplatePullParser.class.getName();
    /**
     * With a null namespace, require does not check the namespace, which fits the parser being set
     * to non-namespace-aware.
     */
    private static final String NAMESPACE = null;

    private ExtendedJobTemplateDao jobTemplateDao;
    private ExtendedEmployeeDao employeeDao;

    /**
     * Ids saved during the current run; deleteOutdatedDbEntries keeps only rows listed here, and
     * the synchronized entry points stop two runs from mixing their sets.
     */
    private Set<Long> idsOfUpdatedEmployees = new HashSet<>();
    private Set<Long> idsOfUpdatedJobTemplates = new HashSet<>();

    public JobTemplatePullParser() {
        jobTemplateDao = DaoFactoryJobXml.getInstance().getExtendedJobTemplateDao();
        employeeDao = DaoFactoryJobXml.getInstance().getExtendedEmployeeDao();
    }

    /**
     * Clearing first stops ids from an earlier run from protecting stale rows; if reading throws,
     * deletion is skipped, so a failed parse leaves the stored data as it was.
     */
    private synchronized void parseToDb(String xmlContentStr) throws XmlPullParserException, IOException {

        idsOfUpdatedEmployees.clear();
        idsOfUpdatedJobTemplates.clear();

        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        parserFactory.setNamespaceAware(false);
        XmlPullParser parser = parserFactory.newPullParser();
        parser.setInput(new StringReader(xmlContentStr));
        readFeedToDb(parser);

        deleteOutdatedDbEntries();
    }

    /**
     * Any template or employee whose id was not recorded is deleted, so a root element with no
     * employees removes every row of both kinds.
     */
    private void deleteOutdatedDbEntries() {
        List<JobTemplate> jobTemplates = jobTemplateDao.getAll();
        for (JobTemplate jobTemplate : jobTemplates) {
            if (!idsOfUpdatedJobTemplates.contains(jobTemplate.get_id())) {
                jobTemplateDao.delete(jobTemplate);
            }
        }
        List<Employee> employees = employeeDao.getAll();
        for (Employee employee : employees) {
            if (!idsOfUpdatedEmployees.contains(employee.get_id())) {
                employeeDao.delete(employee);
            }
        }
    }

    /**
     * nextTag moves to the root element and require throws unless it is activityXML; the loop ends
     * at the root's end tag, and unknown children are skipped with their whole subtree.
     */
    private void readFeedToDb(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, NAMESPACE, XML_ROOT_TAG);

        //go through all employees and their jobs
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals(EMPLOYEE_TAG)) {
                parseEmployee(parser);
            } else {
                skip(parser);
            }
        }
    }

    private void parseEmployee(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Depth is taken before anything can fail so the recovery loop below can find this
        // element's own end tag.
        int employeeDepth = parser.getDepth();
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, EMPLOYEE_TAG);
            String employeeId = parser.getAttributeValue(null, EMPLOYEE_ID_ATTRIBUTE);
            Employee employee = employeeDao.getEmployeeById(employeeId);
            if (employee == null) {
                employee = new Employee();
                employee.setEmployeeId(employeeId);
            }
            String employeeName = parser.getAttributeValue(null, EMPLOYEE_NAME_ATTRIBUTE);
            employee.setName(employeeName);
            employeeDao.insertOrReplace(employee);
            // Recorded right after saving so the employee survives deleteOutdatedDbEntries even if
            // a later activity item fails.
            idsOfUpdatedEmployees.add(employee.get_id());

            List<JobTemplate> jobTemplates = employee.getJobTemplates();
            // Keyed by name, so when two stored templates share a name, only the last one listed
            // can be updated; the other keeps no recorded id and is deleted after the run.
            HashMap<String, JobTemplate> templatesMap = new HashMap<>();
            for (JobTemplate jobTemplate : jobTemplates) {
                templatesMap.put(jobTemplate.getName(), jobTemplate);
            }

            //go through all activityItems
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals(ACTIVITY_TAG)) {
                    parseActivityItem(parser, employee.getEmployeeId(), templatesMap);
                } else {
                    skip(parser);
                }
            }
            // The list read above is cached on the (identity-scoped) entity; drop it so that
            // readers see the templates stored here.
            employee.resetJobTemplates();
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to parse employee item ", e);
            //read to the end of this employee item
            // (<activityItems>...</ activityItems>)
            while (
                    !(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == employeeDepth)
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT
                    ) {
                parser.next();
            }
        }
    }

    private void parseActivityItem(
            XmlPullParser parser,
            String currentEmployeeId,
            HashMap<String, JobTemplate> existingTemplatesMap
    ) throws XmlPullParserException, IOException {
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, ACTIVITY_TAG);
            String jobName = parser.getAttributeValue(null, ACTIVITY_NAME_ATTRIBUTE);
            // An activity name that is not among this employee's templates produces a new row.
            JobTemplate job = existingTemplatesMap.get(jobName);
            if (job == null) {
                job = new JobTemplate();
            }
            job.setEmployeeId(currentEmployeeId);
            job.setName(jobName);
            String jobColor = parser.getAttributeValue(null, ACTIVITY_COLOR_ATTRIBUTE);
            job.setColor(getColorFromAttribute(jobColor));
            String isSingleMode = parser.getAttributeValue(null, ACTIVITY_SINGLE_MODE_ATTRIBUTE);
            job.setIsSingleMode(toBoolean(isSingleMode));
            jobTemplateDao.insertOrReplace(job);
            idsOfUpdatedJobTemplates.add(job.get_id());
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to parse activity item ", e);
        }
        //ignore sub tags and just skip to the end of this tag
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                skip(parser);
            }
        }
    }

    /**
     * Parses a decimal integer and keeps the last six hex digits: "255" gives "ff", then
     * "000000ff", then "0000ff"; "-1" gives "ffffffff" and ends as "ffffff"; null or non-numeric
     * text falls back to DEFAULT_COLOR.
     */
    private String getColorFromAttribute(String colorStr) {
        try {
            String prefix = "000000";
            String hexColorStr = prefix + Integer.toHexString(Integer.parseInt(colorStr));
            int length = hexColorStr.length();
            //keep only the last six hex digits
            hexColorStr = hexColorStr.substring(
                    length - prefix.length(),
                    length
            );
            return hexColorStr;
        } catch (Exception e) {
            Log.e(LOGTAG, "failed to parse color attribute: " + colorStr, e);
            return DEFAULT_COLOR;
        }
    }

    /**
     * Only null, "" and "0" count as false; any other text, such as "1" or "yes", counts as true.
     */
    boolean toBoolean(String val) {
        return (val != null && !val.equals("") && !val.equals("0"));
    }

    /**
     * Needs the parser on a start tag; it counts nested start and end tags and returns positioned
     * on the matching end tag.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * eventResult must hold a JSON array, of which only the first string is parsed; an empty array
     * counts as a failure, and the last-update time changes only after a successful parse.
     */
    public synchronized boolean parseJobXml(ServerResponseInformation response) {
        boolean isSuccess = false;
        try {
            JSONArray responseArray = new JSONArray(response.eventResult);

            int count = responseArray.length();
            if (count == 0) {
                throw new Exception("Server response for jobXml was empty");
            }
            String xml = responseArray.getString(0);
            parseToDb(xml);
            isSuccess = true;
        } catch (Exception e) {
            Log.e(LOGTAG, "failed to parse new job xml", e);
        }

        if (isSuccess) {
            AppStatus.getInstance().setTimeAccountingLastUpdateTime(new Date());
        }
        return isSuccess;
    }
}
