/*
 * Dialog that collects a customer name and id, requires both to be non-blank, and then sends a
 * create event to the server while the UI is blocked. On a successful reply it parses the returned
 * customer list, passes the first customer to the target fragment's listener and dismisses. A
 * status string containing the quoted code "180" instead shows a duplicate-id toast and leaves the
 * dialog open. Parse errors and an empty list go to onFailure, which only dismisses. The target
 * fragment has to implement AdHocOnSelectedListener, because onCreate casts it without a check.
 */
package de.garbenor.farmpilot.app.tasks.adhoc

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.messages.FarmpilotDialogFragment
import de.garbenor.farmpilot.app.utils.JSONUtils
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector

import java.lang.reflect.Type

class CreateAdHocCustomerDialog : FarmpilotDialogFragment() {

    var callback: AdHocOnSelectedListener? = null

    /**
     * Pressing Done on the keyboard in the id field submits the dialog just as the OK button does.
     * Returning true consumes that action, and any other action is passed through.
     */
    val onIdTextViewAction:(TextView, Int?, KeyEvent) -> Boolean = {_, i, _ ->
        if (EditorInfo.IME_ACTION_DONE == i) {
            onCreateClicked()
            true
        } else {
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        isAdaptiveLayout = true
        setDismissButtonDisplayed(true)
        super.onCreate(savedInstanceState)
        // This throws if targetFragment is null or does not implement the listener.
        callback = targetFragment as AdHocOnSelectedListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated without a parent and handed to the base class through setView. The
        // base class's onCreateView then returns the root view that is actually shown.
        val view = inflater.inflate(R.layout.create_adhoc_customer_fragment, null, false)

        setHasScrollboxMargin(false)
        setView(view)
        setTitle(getString(R.string.adhoc_create_customer_title))
        addButton(getString(R.string.adhoc_create_customer_ok_button)) { _, _ ->
            onCreateClicked()
        }
        view.findViewById<EditText>(R.id.adHocCustomerIdInput)
            .setOnEditorActionListener(onIdTextViewAction)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun onCreateClicked() {
        // The `!!` throws if this runs while the fragment has no view. Both callers are listeners
        // registered in onCreateView.
        val name = view!!.findViewById<EditText>(R.id.adHocCustomerNameInput).text.toString()
        val id = view!!.findViewById<EditText>(R.id.adHocCustomerIdInput).text.toString()
        // The name is checked first, so if both fields are blank only the missing-name toast
        // appears. Trimming is used only for this check: " Farm A " is sent with its spaces.
        if ("" == name.trim()) {
            Toast.makeText(MainActivity.getInstance(), R.string.adhoc_create_customer_missing_name,Toast.LENGTH_LONG).show()
        } else {
            if ("" == id.trim()) {
                Toast.makeText(MainActivity.getInstance(), R.string.adhoc_create_customer_missing_id,Toast.LENGTH_LONG).show()
            } else {
                createCustomer(name, id)
            }
        }
    }

    private fun createCustomer(name: String, id: String) {
        // The reply arrives through the listener object below, with the default retry time passed
        // to the connector.
        ServerConnector.sendEventAndBlockUi(JSONUtils.createAdHocCustomerEventJson(name, id),
            object : ServerConnector.OnResultRecivedListener {
                override fun onSuccess(
                    statuscodes: String?,
                    eventResult: String?,
                    eventResultList: String?
                ) {
                    // Any exception from parsing or from the callback is logged and sent to
                    // onFailure, so the dialog is dismissed instead of the exception escaping.
                    try {
                        evaluateResponse(statuscodes, eventResultList)
                    } catch (t: Throwable) {
                        Log.e(
                            CreateAdHocCustomerDialog::class.java.name,
                            "failed to parse service result",
                            t
                        )
                        onFailure(null, null, null)
                    }
                }

                private fun evaluateResponse(statuscodes: String?, eventResultList: String?) {
                    // status code "180" marks an already used customer id
                    if (statuscodes != null && statuscodes.contains("\"180\"")) {
                        // Matching is a plain substring search on the raw status string. In this
                        // case the dialog stays open so the user can enter a different id.
                        Toast.makeText(
                            MainActivity.getInstance(),
                            R.string.adhoc_create_customer_duplicated_id,
                            Toast.LENGTH_LONG
                        )
                            .show()
                    } else {
                        // The TypeToken keeps the generic element type, which Gson needs to build
                        // AdHocCustomer objects rather than generic maps.
                        val type: Type = object : TypeToken<List<AdHocCustomer?>?>() {}.getType()
                        // A null result list makes Gson return null, which fails this non-null
                        // assignment and ends in the catch above.
                        val customerList: List<AdHocCustomer> = Gson().fromJson(eventResultList, type)
                        if (customerList.isEmpty()) {
                            Log.e(
                                CreateAdHocCustomerDialog::class.java.name,
                                "got empty customer list from backend after creating customer"
                            )
                            onFailure(null, null, null)
                        } else {
                            // Only the first returned customer is reported, and any further
                            // entries are ignored.
                            callback?.onCustomerSelected(customerList[0])
                            dismiss()
                        }
                    }
                }

                override fun onFailure(
                    statuscodes: String?,
                    eventResult: String?,
                    eventResultList: String?
                ) {
                    // Server failures and local parse problems both end here, and the dialog
                    // closes without showing the user a message.
                    dismiss()
                }
            }, MainActivity.getInstance(), ServerConnector.DEFAULT_TIME_TO_RETRY_MS, true
        )
    }
}
