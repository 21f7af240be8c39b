/*
 * Passes the details of one task to another app as a broadcast. sendTaskInformationToElsa gathers
 * the task's own fields and those of its customer, farm and partfield into flat extras. It turns
 * missing values into empty strings or 0, pulls a planned load out of the description text, and
 * sends the intent explicitly to one external package. Sending needs a live MainActivity instance;
 * without one nothing is sent. The class holds no state and has only static members.
 */
package de.garbenor.farmpilot.app.utils.broadcaster;

import android.content.Intent;
import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Customer;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Farm;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Schnittstelle zum Versand von Task-Informationen an andere Apps.
 */
public final class AppToOtherAppBroadcaster {

    /**
     * Private so the class cannot be instantiated.
     */
    private AppToOtherAppBroadcaster() {

    }

    /**
     * Action the receiving app listens for. Together with the extra keys below it forms the
     * contract, so renaming any of these strings breaks the receiver.
     */
    public static final String SEND_TASK_INFORMATION = "arvato.systems.elsa.maus.START_SEND_TASK_INFORMATION";

    /**
     * Moegliche TASK_INFORMATION_ACTIONs
     */
    public static final String TASK_INFORMATION_ACTION_PAUSED = "TASK_INFORMATION_ACTION_PAUSED";
    public static final String TASK_INFORMATION_ACTION_STARTET = "TASK_INFORMATION_ACTION_STARTET";
    public static final String TASK_INFORMATION_ACTION_STOPPED = "TASK_INFORMATION_ACTION_STOPPED";

    public static final String TASK_INFORMATION_TASK_ID = "TASK_INFORMATION_TASK_ID";
    public static final String TASK_INFORMATION_TASK_DESCRIPTION = "TASK_INFORMATION_TASK_DESCRIPTION";
    public static final String TASK_INFORMATION_STATUS = "TASK_INFORMATION_STATUS";
    public static final String TASK_INFORMATION_CUSTOMER_ID = "TASK_INFORMATION_CUSTOMER_ID";
    public static final String TASK_INFORMATION_CUSTOMER_DESCRIPTION = "TASK_INFORMATION_CUSTOMER_DESCRIPTION";
    public static final String TASK_INFORMATION_CUSTOMERIDENTIFICATION = "TASK_INFORMATION_CUSTOMERIDENTIFICATION";
    public static final String TASK_INFORMATION_FARM_STREET = "TASK_INFORMATION_FARM_STREET";
    public static final String TASK_INFORMATION_FARM_POBOX = "TASK_INFORMATION_FARM_POBOX";
    public static final String TASK_INFORMATION_FARM_POSTALCODE = "TASK_INFORMATION_FARM_POSTALCODE";
    public static final String TASK_INFORMATION_FARM_CITY = "TASK_INFORMATION_FARM_CITY";
    public static final String TASK_INFORMATION_FARM_COUNTRY = "TASK_INFORMATION_FARM_COUNTRY";
    public static final String TASK_INFORMATION_FARM_STATE = "TASK_INFORMATION_FARM_STATE";
    public static final String TASK_INFORMATION_PARTFIELD_ID = "TASK_INFORMATION_PARTFIELD_ID";
    public static final String TASK_INFORMATION_PARTFIELD_DESCRIPTION = "TASK_INFORMATION_PARTFIELD_DESCRIPTION";
    /**
     * The value is text cut from the task description, not a number; see
     * getPlannedLoadFromTaskdescription.
     */
    public static final String TASK_INFORMATION_PLANNED_LOADING_IN_T = "TASK_INFORMATION_PLANNED_LOADING_IN_T";
    public static final String TASK_INFORMATION_PARTFIELD_AREA = "TASK_INFORMATION_PARTFIELD_AREA";
    public static final String TASK_INFORMATION_SET_ID = "TASK_INFORMATION_SET_ID";
    public static final String TASK_INFORMATION_ACTION = "TASK_INFORMATION_ACTION";

    /**
     * Schickt einen Intent zum informieren zu Elsa...
     * @param task
     * @param actionPostfix Wert fuer TASK_INFORMATION_ACTION
     */
    public static void sendTaskInformationToElsa(Task task, String actionPostfix) {
        // A null task is logged and dropped, so nothing is broadcast.
        if (task == null) {
            Log.e(AppToOtherAppBroadcaster.class.getName(),"broadcastTaskInformationToElsa called with null task");
            return;
        }
        Customer customer = task.getCustomer();
        Partfield partfield = task.getPartfield();
        Farm farm = task.getFarm();

        // Missing related entities are replaced by empty instances so the getters below need no
        // null checks; getNullsave then maps any null values they return.
        if (farm == null) farm = new Farm();
        if (partfield == null) partfield = new Partfield();
        if (customer == null) customer = new Customer();

        Intent intent = new Intent();
        intent.setAction(SEND_TASK_INFORMATION);
        intent.putExtra(TASK_INFORMATION_TASK_ID, getNullsave(task.getIdRef()));
        intent.putExtra(TASK_INFORMATION_TASK_DESCRIPTION, getNullsave(task.getDescription()));
        intent.putExtra(TASK_INFORMATION_CUSTOMER_ID, getNullsave(customer.getIdRef()));
        intent.putExtra(TASK_INFORMATION_CUSTOMER_DESCRIPTION, getNullsave(customer.getDescription()));
        intent.putExtra(TASK_INFORMATION_FARM_STREET, getNullsave(farm.getStreet()));
        intent.putExtra(TASK_INFORMATION_FARM_POBOX, getNullsave(farm.getPobox()));
        intent.putExtra(TASK_INFORMATION_FARM_POSTALCODE, getNullsave(farm.getPostalcode()));
        intent.putExtra(TASK_INFORMATION_FARM_CITY, getNullsave(farm.getCity()));
        intent.putExtra(TASK_INFORMATION_FARM_COUNTRY, getNullsave(farm.getCountry()));
        intent.putExtra(TASK_INFORMATION_FARM_STATE, getNullsave(farm.getState()));
        intent.putExtra(TASK_INFORMATION_PARTFIELD_ID, getNullsave(partfield.getIdRef()));
        intent.putExtra(TASK_INFORMATION_PARTFIELD_DESCRIPTION, getNullsave(partfield.getDescription()));
        intent.putExtra(TASK_INFORMATION_PLANNED_LOADING_IN_T, getPlannedLoadFromTaskdescription(task));
        // getNullsave returns a double and the concatenation turns it into text: an area of 12.5
        // becomes "12.5" and a missing one becomes "0.0".
        intent.putExtra(TASK_INFORMATION_PARTFIELD_AREA, "" + getNullsave(partfield.getArea()));
        intent.putExtra(TASK_INFORMATION_SET_ID, getNullsave(AppStatus.getInstance().getTaskSetId()));
        // Status is passed unconverted, unlike the other fields, so the type of its extra follows
        // getStatus.
        intent.putExtra(TASK_INFORMATION_STATUS,task.getStatus());
        intent.putExtra(TASK_INFORMATION_CUSTOMERIDENTIFICATION, CustomerIdentification.getFarmpilotCustomerIdentification().toString());
        intent.putExtra(TASK_INFORMATION_ACTION, actionPostfix);
        // Naming the target package makes the broadcast reach only that app's receivers.
        intent.setPackage("arvato.systems.elsa.maus");
        // Broadcast nur senden, wenn eine MainActivity vorhanden ist
        MainActivity instance = MainActivity.getInstance();
        // If no instance exists, the intent is dropped silently with no log entry.
        if (instance != null) {
            instance.sendBroadcast(intent);
        }
    }

    /**
     * Returns the text between the first "Verladen: " and the following " t", so "Mais Verladen:
     * 12,5 t" yields "12,5". A null task or description, or no match, gives an empty string. The
     * captured text is not checked to be a number.
     */
    private static String getPlannedLoadFromTaskdescription(Task task) {
        if (task == null || task.getDescription() == null) return "";

        String description = task.getDescription();
        // The reluctant group stops at the first " t", so "Verladen: 5 t, 2 t" yields "5".
        final Pattern pattern = Pattern.compile("Verladen: (.*?) t");
        final Matcher matcher = pattern.matcher(description);

        if (matcher.find( ))
        {
            return matcher.group( 1 );
        }
        else
        {
            return "";
        }
    }

    /**
     * Unboxes the value, mapping null to 0.0 so a missing number never throws.
     */
    private static double getNullsave(Double value) {
        if (value == null) return 0.;
        return value;
    }

    /**
     * Maps null to an empty string so every string extra holds a value.
     */
    private static String getNullsave(String value) {
        if (value == null) return "";
        return value;
    }
}
