/*
 * Embeds the inherited location picker in a layout with a name field and a dismiss button, and
 * turns each location result from that picker into a request to create an ad hoc field. A geo
 * result stores the point in ref1Location and runs onCreateClicked, which checks the name and the
 * point and then hands them to createField. createField sends the event through ServerConnector,
 * parses the returned field list with Gson, passes it to the target fragment's listener and
 * dismisses the dialog. Every failure path ends in dismiss as well.
 */
package de.garbenor.farmpilot.app.tasks.adhoc

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.m4b.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import de.garbenor.farmpilot.app.AppStatus
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.measureform.GeoLocationMeasureFormPicker
import de.garbenor.farmpilot.app.utils.DialogFragmentUtil
import de.garbenor.farmpilot.app.utils.JSONUtils
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector

import java.lang.reflect.Type

class CreateAdHocFieldDialog : GeoLocationMeasureFormPicker() {

    var customerPk: String? = null

    var callback: AdHocOnSelectedListener? = null

    var ref1Location: LatLng? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the flag already holds while the base class runs its own
        // onCreate.
        isDismissOnAccept = false
        super.onCreate(savedInstanceState)

        // The target fragment must implement AdHocOnSelectedListener; if it is missing or of
        // another type, this cast throws and the dialog cannot be created.
        this.callback = this.targetFragment as AdHocOnSelectedListener

        val args = this.arguments
        // Stays null when no arguments were given, and is passed on unchanged into the event JSON.
        this.customerPk = args?.getString("customerPk")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.create_adhoc_field_fragment, null, false)

        // add the location picker view to the dialog
        view.findViewById<FrameLayout>(R.id.adHocSelectLocationContainer).addView(v)

        // register listener for keyboard input in the name edit text
        view.findViewById<EditText>(R.id.adHocfieldNameInput).setOnEditorActionListener { textview, actionId, event ->
            onNameTextViewAction(textview, actionId, event)
        }

        // close the dialog with the dismiss button
        view.findViewById<ImageView>(R.id.dialogDismissButton).setOnClickListener {
            dismiss()
        }

        // Each location result replaces ref1Location and at once tries to create the field, so
        // accepting a location on the map acts as the create action.
        this.onGeoResultListener = object : GeoLocationMeasureFormPicker.OnGeoResultListener {
            override fun onResult(latLng: LatLng) {
                this@CreateAdHocFieldDialog.ref1Location = latLng
                this@CreateAdHocFieldDialog.onCreateClicked()
            }
        }

        // don't dim the activity behind the dialog
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        return view
    }

    override fun onStart() {
        super.onStart()
        if (AppStatus.getInstance().isPhone) {
            DialogFragmentUtil.onStartShowFullscreenIfPhone(dialog)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog =
            if (AppStatus.getInstance().isPhone) {
                // activity!! throws if the fragment is not attached; phones get the full-screen
                // style and other devices get the custom alert style.
                Dialog(activity!!, R.style.fullScreenDialog)
            } else {
                Dialog(activity!!, R.style.AlertDialogCustom)
            }
        return dialog
    }

    private fun onCreateClicked() {

        // Throws if the fragment's view no longer exists when a geo result arrives.
        val name = view?.findViewById<EditText>(R.id.adHocfieldNameInput)!!.text.toString()

        // Names that are only whitespace are rejected as well; for example "  " trims to "" and
        // shows the missing-name toast.
        if ("" == name.trim()) {
            Toast.makeText(
                MainActivity.getInstance() as Context,
                R.string.adhoc_create_field_missing_name,
                Toast.LENGTH_LONG
            ).show()
            return
        }

        if (ref1Location == null) {
            Toast.makeText(
                MainActivity.getInstance() as Context,
                R.string.no_location_selected,
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // valid input
        createField(
            name = name,
            latitude = ref1Location!!.latitude,
            longitude = ref1Location!!.longitude
        )
    }

    private fun createField(name: String, latitude: Double, longitude: Double) {

        // send to backend
        val message = JSONUtils.createAdHocFieldEventJson(
            name,
            customerPk,
            latitude,
            longitude,
            null
        )

        ServerConnector.sendEventAndBlockUi(
            message,
            object : ServerConnector.OnResultRecivedListener {
                override fun onSuccess(
                    statuscodes: String?,
                    eventResult: String?,
                    eventResultList: String?
                ) {
                    // Any parsing error in the reply is logged and sent to onFailure, so a bad
                    // reply closes the dialog instead of crashing.
                    try {
                        evaluateResponse(eventResultList)
                    } catch (t: Throwable) {
                        Log.e(
                            CreateAdHocFieldDialog::class.java.name,
                            "failed to parse service result",
                            t
                        )
                        onFailure(statuscodes, eventResult, eventResultList)
                    }
                }

                private fun evaluateResponse(eventResultList: String?) {

                    val listType: Type =
                        object : TypeToken<List<AdHocField>>() {}.type

                    // Gson returns null for a null body, and the non-null List type then throws;
                    // that error, like malformed JSON, is caught in onSuccess.
                    val list: List<AdHocField> = Gson().fromJson(eventResultList, listType)

                    if (list.isEmpty()) {
                        Log.e(
                            CreateAdHocFieldDialog::class.java.name,
                            "got empty field list from backend after creating field"
                        )
                        // An empty list counts as a failure, so the dialog closes without calling
                        // the listener.
                        this.onFailure(null, null, eventResultList)
                    } else {
                        // The listener gets the whole list returned by the backend, not only one
                        // field.
                        callback?.onFieldsSelected(list)
                        dismiss()
                    }
                }

                override fun onFailure(
                    statuscodes: String?,
                    eventResult: String?,
                    eventResultList: String?
                ) {
                    // A failure only closes the dialog and shows no message to the user.
                    dismiss()
                }
            },
            MainActivity.getInstance() as Context,
            ServerConnector.DEFAULT_TIME_TO_RETRY_MS,
            true
        )
    }

    /**
     * hides the keyboard
     */
    private fun hideKeyboard() {
        val inputManager: InputMethodManager =
            MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The token is null while the dialog has no window.
        inputManager.hideSoftInputFromWindow(
            dialog?.window?.decorView?.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

    /**
     * Kept as a function value so that the editor listener in onCreateView can forward its
     * arguments to it. It returns true only for IME_ACTION_DONE, which hides the keyboard and
     * marks the action as handled. Every other action returns false, so the EditText handles it as
     * usual.
     */
    val onNameTextViewAction =
        fun(textview: TextView?, actionId: Int?, event: KeyEvent?): Boolean {
            return when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    hideKeyboard()
                    true
                }
                else -> false
            }
        }
}
