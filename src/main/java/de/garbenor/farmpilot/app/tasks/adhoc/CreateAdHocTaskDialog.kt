/*
 * Collects a customer, a measure and one or more fields for an ad hoc task, then sends one
 * creation event per field to the server. Selection dialogs report back through the
 * AdHocOnSelectedListener callbacks, which store the choice in task, persist it through AppStatus
 * and refresh the view. The task is restored from AppStatus in onCreate, so the last selection
 * returns when the dialog is reopened. Whether AppStatus has a taskSetId decides the title, the
 * button text, and whether a task set name is shown and required. Fields that already have a task
 * in TaskSetHandler's current filtered tasks are left out of the summary and are not sent.
 */
package de.garbenor.farmpilot.app.tasks.adhoc

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import de.garbenor.farmpilot.app.AppStatus
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.messages.FarmpilotDialogFragment
import de.garbenor.farmpilot.app.tasks.TaskSetHandler
import de.garbenor.farmpilot.app.utils.JSONUtils
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector

class CreateAdHocTaskDialog : FarmpilotDialogFragment(), AdHocOnSelectedListener {

    /**
     * Current selections, replaced as a whole by loadLastAdHocTask when a saved task exists.
     */
    var task: AdHocTask = AdHocTask()

    /**
     * Fields whose creation event has been sent; an entry is removed only in onFailure, and the
     * list is passed to the field picker as "waitfieldsPK".
     */
    var waitingFields : MutableList<AdHocField> = ArrayList<AdHocField>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent and handed to the base class through setView; the returned
        // view comes from super.onCreateView.
        val view = inflater.inflate(R.layout.create_adhoc_task_fragment, null, false)

        setHasScrollboxMargin(false)
        setView(view)

        if (AppStatus.getInstance().taskSetId != null) {
            setTitle(getString(R.string.adhoc_create_task_title))
        } else {
            setTitle(getString(R.string.adhoc_create_taskset_title))
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        updateView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RelativeLayout>(R.id.adHocCustomer).setOnClickListener { openSelectDialog(SelectAdHocCustomerDialog()) }
        requireView().findViewById<RelativeLayout>(R.id.adHocField).setOnClickListener { openSelectFieldDialog() }
        requireView().findViewById<RelativeLayout>(R.id.adHocMeasure).setOnClickListener { openSelectDialog(SelectAdHocMeasureDialog()) }
        requireView().findViewById<Button>(R.id.createTaskButton).setOnClickListener { onCreateClicked() }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These are set before super.onCreate, and loadLastAdHocTask runs after it, so the
        // restored task is in place before onCreateView and onResume render it.
        isAdaptiveLayout = true
        setDismissButtonDisplayed(true)
        super.onCreate(savedInstanceState)
        loadLastAdHocTask()
    }

    private fun onCreateClicked() {
        // With an existing task set, the name input is hidden, so a fixed non-blank name replaces
        // it and the blank-name check below passes.
        var tasksetName = requireView().findViewById<EditText>(R.id.adHocTaskSetNameInput).text.toString()
        if (AppStatus.getInstance().taskSetId != null) {
            tasksetName = "using existing taskset name"
        }
        // Checks run in order name, measure, customer, fields; the first one missing shows its
        // toast and stops without sending anything.
        if ("" == tasksetName.trim()) {
            Toast.makeText(MainActivity.getInstance(), R.string.adhoc_create_task_missing_name, Toast.LENGTH_LONG).show()
            return
        }
        if (task.measure == null) {
            Toast.makeText(MainActivity.getInstance(), R.string.adhoc_create_task_missing_measure, Toast.LENGTH_LONG).show()
            return
        }
        if (task.customer == null) {
            Toast.makeText(MainActivity.getInstance(), R.string.adhoc_create_task_missing_customer, Toast.LENGTH_LONG).show()
            return
        }
        if (task.fields == null || task.fields!!.isEmpty()) {
            Toast.makeText(MainActivity.getInstance(), R.string.adhoc_create_task_missing_field, Toast.LENGTH_LONG).show()
            return
        }
        createTask(tasksetName)
    }

    /**
     * Sends one event per selected field that has no task in the current filtered task set, each
     * with its own callbacks. messageShown is shared by
     * all of them, so the success toast and dismiss() happen once even when several fields
     * succeed.
     */
    private fun createTask(tasksetName : String) {
        var messageShown = false
        // Example: with fields A and B selected and a filtered task referencing B, only A is sent.
        val existingFieldIds = TaskSetHandler.getInstance().currentFilteredTasks.map { it.partfieldIdRef }
        val fieldsToCreate = (task.fields ?: emptyList()).filter { it.partFieldId !in existingFieldIds }
        // Every selected field already has a task, so nothing is sent.
        if (fieldsToCreate.isEmpty()) {
            Toast.makeText(MainActivity.getInstance(), R.string.adhoc_create_task_duplicated_field_message, Toast.LENGTH_LONG).show()
            return
        }
        for (field in fieldsToCreate) {
            waitingFields.add(field)
            // Each field gets its own listener bound to that field; the timeout argument is 60 *
            // 1000 = 60000, and the evaluator below decides retries.
            ServerConnector.sendEventAndBlockUi(JSONUtils.createAdHocTaskEventJson(tasksetName, task, field), object : ServerConnector.OnResultRecivedListener {
                override fun onSuccess(statuscodes: String?, eventResult: String?, eventResultList: String?) {
                    try {
                        evaluateResponse(statuscodes, eventResultList)
                    } catch (t: Throwable) {
                        // A parse error, including a null result list that Gson returns as null,
                        // ends here and gives the generic failure toast, since statuscodes is
                        // passed as null.
                        Log.e(CreateAdHocFieldDialog::class.java.name, "failed to parse service result", t)
                        onFailure(null, null, null)
                    }
                }

                private fun evaluateResponse(statuscodes: String?, eventResultList: String?) {
                    // Matches a quoted "9" anywhere in the raw statuscodes string, which is then
                    // handed to onFailure so the duplicate-field toast is shown.
                    if (statuscodes?.contains("\"9\"") == true) { // status code 9 = duplicated field
                        onFailure(statuscodes, null, null);
                        return;
                    }
                    val listType = object : TypeToken<List<AdHocTaskId?>?>() {}.getType()
                    val tasks: List<AdHocTaskId> = Gson().fromJson(eventResultList, listType)
                    if (tasks.isEmpty()) {
                        Log.e(CreateAdHocFieldDialog::class.java.name, "got empty field list from backend after creating task");
                        onFailure(null, null, null);
                        return;
                    }
                    if (!messageShown) {
                        Toast.makeText(MainActivity.getInstance(), R.string.adhoc_create_task_success_message, Toast.LENGTH_LONG).show()
                        dismiss()
                        messageShown = true
                    }
                }

                override fun onFailure(statuscodes: String?, eventResult: String?, eventResultList: String?) {
                    // Frees the field so it is no longer reported to the field picker as waiting.
                    waitingFields.remove(field)
                    if (statuscodes?.contains("\"9\"") == true) { // status code 9 = duplicated field
                        Toast.makeText(MainActivity.getInstance(), R.string.adhoc_create_task_duplicated_field_message, Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(MainActivity.getInstance(), R.string.adhoc_create_task_failed_message, Toast.LENGTH_LONG).show()
                    }
                }
            }, MainActivity.getInstance(), 60 * 1000.toLong(), true, -1, object: ServerConnector.FailureEvaluator {
                // Returns false only when statuscodes contains a quoted "9"; every other failure
                // may be retried.
                override fun canRetry(statuscodes: String?, eventResult: String?, eventResultList: String?): Boolean {
                    return statuscodes?.contains("\"9\"") != true // no retry for status code 9
                }
            })
        }
    }

    private fun updateView() {
        val existingTasks = TaskSetHandler.getInstance().currentFilteredTasks
        var existingfields = ArrayList<String?>()
        // Stays empty when no fields are selected, which leads to the "no field" label below.
        var leftoverFields : MutableList<AdHocField> = ArrayList<AdHocField>()
        for(exTask in existingTasks){
            existingfields.add(exTask.partfieldIdRef)
        }
        // leftoverFields is the selection minus fields whose partFieldId matches a filtered task's
        // partfieldIdRef, e.g. selection A, B, C with a task on B gives A, C.
        if (!(task.fields == null || task.fields!!.isEmpty())) {
            leftoverFields = task.fields!!.toMutableList()
            for(adHocF in task.fields!!){
                for(ex in existingfields){
                    if(ex == adHocF.partFieldId){
                        leftoverFields.remove(adHocF)
                    }
                }
            }
        }

        // Reset on every call because the plural branch overwrites the header and button text.
        requireView().findViewById<TextView>(R.id.adHocFieldHeader).text = getString(R.string.adhoc_field_header)

        if (AppStatus.getInstance().taskSetId != null) {
            requireView().findViewById<Button>(R.id.createTaskButton).text = getString(R.string.adhoc_create_task_button)
        } else {
            requireView().findViewById<Button>(R.id.createTaskButton).text = getString(R.string.adhoc_create_taskset_button)
        }

        var fieldDisplayName: String?
        if (leftoverFields.isEmpty()) {
            fieldDisplayName = getString(R.string.adhoc_no_field)
        } else if (leftoverFields.size == 1) {
            // Appends "name, " per field and drops the last two characters, e.g. "North, " becomes
            // "North".
            var fieldStr = ""
            for (field: AdHocField in leftoverFields) {
                fieldStr += "${field.name}, "
            }
            fieldDisplayName = fieldStr.substring(0, fieldStr.length - 2)
        } else {
            // Example with three leftover fields: header "3 " plus the plural header string, and
            // the button format filled with "3".
            requireView().findViewById<TextView>(R.id.adHocFieldHeader).text =
                "${leftoverFields.size} ${getString(R.string.adhoc_field_header_plural)}"
            requireView().findViewById<Button>(R.id.createTaskButton).text =
                String.format(getString(R.string.adhoc_create_task_button_plural), leftoverFields.size.toString())

            var fieldStr = ""
            for (field: AdHocField in leftoverFields) {
                fieldStr += "${field.name}, "
            }
            fieldDisplayName = fieldStr.substring(0, fieldStr.length - 2)
        }
        requireView().findViewById<TextView>(R.id.adHocCustomerName).text = if (task.customer == null) getString(R.string.adhoc_no_customer) else task.customer!!.name
        requireView().findViewById<TextView>(R.id.adHocCustomerId).text = if (task.customer == null) "" else task.customer!!.id
        // The customer id line is hidden when no customer is chosen.
        requireView().findViewById<TextView>(R.id.adHocCustomerId).visibility = if (task.customer == null) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.adHocadHocFieldName).text = fieldDisplayName

        requireView().findViewById<TextView>(R.id.adHocadHocMeasureName).text = if (task.measure == null) getString(R.string.adhoc_no_measure) else task.measure!!.name

        // Matches onCreateClicked: with an existing task set the name input is hidden and the
        // indicator shown instead.
        if (AppStatus.getInstance().taskSetId != null) {
            requireView().findViewById<TextView>(R.id.adHockExistingTasksetIndicator).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.adHocTaskSetNameContainer).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.adHockExistingTasksetIndicator).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.adHocTaskSetNameContainer).visibility = View.VISIBLE
        }
    }

    private fun openSelectFieldDialog() {
        // True when no fields are selected; both id strings then stay empty.
        val selectionListChange = task.fields == null || task.fields!!.isEmpty()
        var uuidString = ""
        var waitFields = ""
        if (selectionListChange == false) {
            for (field: AdHocField in task.fields!!) {
                // Builds a comma-joined id list and cuts the trailing comma, e.g. "a,b," becomes
                // "a,b".
                uuidString += "${field.partFieldId},"
            }
            uuidString = uuidString.substring(0, uuidString.length - 1)
            for (field: AdHocField in waitingFields) {
                waitFields += "${field.partFieldId},"
            }
            // waitingFields may be empty, and cutting the last character of an empty string would
            // throw.
            if(waitFields != ""){
                waitFields = waitFields.substring(0, waitFields.length - 1)
            }
        }
        // Fields are chosen per customer, so the picker opens only after a customer is set.
        if(task.customer == null){
            Toast.makeText(MainActivity.getInstance(), R.string.adhoc_please_select_customer, Toast.LENGTH_LONG).show()
            return
        }

        var dialog : SelectAdHocFieldDialog
        // The boolean is true when a task set already exists; this dialog is passed as the
        // listener.
        dialog = if(AppStatus.getInstance().taskSetId != null) {
            SelectAdHocFieldDialog(true,this)
        }else{
            SelectAdHocFieldDialog(false,this)
        }

        // Argument keys read by SelectAdHocFieldDialog; isFieldCreationPossible is false when
        // there is no customer or the flag is not true.
        dialog.arguments = Bundle()
        dialog.arguments?.putString("customerPk", task.customer?.customerPk)
        dialog.arguments?.putString("fieldsPk", uuidString)
        dialog.arguments?.putString("waitfieldsPK", waitFields)
        dialog.arguments?.putBoolean("isFieldCreationPossible", task.customer?.fieldCreationPossible == true)
        openSelectDialog(
            dialog
        )
    }

    private fun openSelectDialog(fragment: DialogFragment) {
        // Customer and measure dialogs get no other reference to this dialog than this target
        // fragment.
        fragment.setTargetFragment(this, 0)
        // Shown on MainActivity's fragment manager with the literal tag "javaClass".
        fragment.show(MainActivity.getInstance().supportFragmentManager, "javaClass")
    }

    override fun onCustomerSelected(customer: AdHocCustomer) {
        task.customer = customer
        // Selected fields were picked for the previous customer's customerPk, so they are cleared.
        task.fields = null
        saveLastAdHocTask()
        updateView()
    }

    override fun onMeasureSelected(measure: AdHocMeasure) {
        task.measure = measure
        saveLastAdHocTask()
        updateView()
    }

    override fun onFieldsSelected(fields: List<AdHocField>) {
        task.fields = fields
        saveLastAdHocTask()
        updateView()
    }

    /**
     * Called after each selection so that reopening the dialog restores it through
     * loadLastAdHocTask.
     */
    fun saveLastAdHocTask() {
        AppStatus.getInstance().setLastAdHocTask(task)
    }

    fun loadLastAdHocTask() {
        val loaded = AppStatus.getInstance().getLastAdHocTask()
        // Without a saved task the fresh AdHocTask from the field initializer is kept.
        if (loaded != null) {
            task = loaded;
        }
    }
}
