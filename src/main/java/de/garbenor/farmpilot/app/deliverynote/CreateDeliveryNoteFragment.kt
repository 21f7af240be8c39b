/*
 * A dialog lets the user create a delivery note for one task. The user picks a stored delivery
 * address and, optionally, a team vehicle from two spinners, then enters a fruit description,
 * amount and unit, plus a plate text. onCreateView loads the task named in the arguments, and
 * onViewCreated builds the input fields and prefills the description from the partfield's crop
 * type. Saving validates the inputs, records them in the search history and sends a save event to
 * the server. On success, the first entry of the reply is converted into a local DeliveryNote,
 * stored, and the dialog closes. The spinner listeners write the selected address and vehicle into
 * fields that the save step reads later.
 */
package de.garbenor.farmpilot.app.deliverynote

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.util.Pair
import androidx.fragment.app.DialogFragment
import androidx.gridlayout.widget.GridLayout

import com.google.gson.Gson

import de.garbenor.farmpilot.app.AppStatus
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.deliverynote.searchadapter.DeliveryNoteSearchAdapter
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml
import de.garbenor.farmpilot.app.greendao.extended.ExtendedSearchHistoryEntryDao
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNote
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNoteAddress
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task
import de.garbenor.farmpilot.app.members.NewTrackedVehicle
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler
import de.garbenor.farmpilot.app.parser.json.CropTypeParser
import de.garbenor.farmpilot.app.tasks.filter.FilterEditText
import de.garbenor.farmpilot.app.tasks.filter.FilterView
import de.garbenor.farmpilot.app.utils.DialogFragmentUtil
import de.garbenor.farmpilot.app.utils.JSONUtils
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector

import java.util.ArrayList

import kotlin.comparisons.compareBy

import org.json.JSONArray
import org.json.JSONException

/**
 * Expects its arguments bundle to carry a task id ref under BUNDLE_TASK_ID_REF. The lateinit
 * fields are only usable after onCreateView and onViewCreated have run.
 */
class CreateDeliveryNoteFragment : DialogFragment() {

    /**
     * Set by the vehicle spinner listener, and null while a placeholder entry is selected; both
     * values go unchanged into the DTO.
     */
    private var selectedVehicleName: String? = null
    private var selectedVehicId: String? = null
    /**
     * Loaded in onCreateView and later read by the crop type prefill and by the success callback
     * of the save event.
     */
    lateinit var selectedTask : Task
    /**
     * All three fruit fields are assigned in initializeUI; reading them before onViewCreated
     * throws UninitializedPropertyAccessException.
     */
    lateinit var fruitDescriptionEditText : FilterEditText
    lateinit var fruitNumberEditText : FilterEditText
    lateinit var fruitUnitEditText : FilterEditText
    /**
     * Null if no arguments bundle or key was given; it is passed both to the task lookup and to
     * the save event.
     */
    var taskIdRef : String? = null
    /**
     * Every field built by createFilterEditField is added here so updateClearButtonsVisibility can
     * refresh them; the plate field from the layout is not part of this list.
     */
    var displayedEditFields: MutableList<FilterView> = ArrayList<FilterView>()
    /**
     * Null until a real address suggestion is chosen; saving is refused while it stays null.
     */
    private var deliveryNoteAddress: DeliveryNoteAddress? = null

    companion object {
        @JvmField
        var BUNDLE_TASK_ID_REF = "taskIdRef"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The dialog is null when the fragment is not shown as a dialog, and the ?. chain then
        // skips this call.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        taskIdRef = arguments?.getString(BUNDLE_TASK_ID_REF)
        // The task is loaded before inflation so that every step in onViewCreated can already read
        // selectedTask.
        selectedTask = DaoFactoryIsoXml.getInstanceProductive().extendedTaskDao.getTaskByIdRef(taskIdRef)

        return inflater.inflate(R.layout.create_delivery_note_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The save button only validates; the actual save is started from inside the check once
        // every field passes.
        requireView().findViewById<Button>(R.id.saveDeliveryNoteButton).setOnClickListener {
            checkIfSaveDeliveryNoteIsPossible()
        }
        requireView().findViewById<Button>(R.id.cancelDeliveryNoteButton).setOnClickListener {
            (dismiss())
        }
        requireView().findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            (dismiss())
        }
        // initializeUI must come first because it assigns the lateinit fields the next two calls
        // use; the clear buttons are refreshed last so they reflect any prefilled crop type text.
        initializeUI()
        setCroptypeIfAvailableInPartfield()
        updateClearButtonsVisibility()
    }

    private fun updateClearButtonsVisibility() {
        displayedEditFields.forEach { fieldEditText -> fieldEditText.update() }
    }

    private fun setCroptypeIfAvailableInPartfield() {
        // The partfield may be missing; the crop type is stored as a JSON array string that
        // CropTypeParser turns into an object.
        val cropTypeJsonArrayString : String? = selectedTask.partfield?.cropType
        if(!cropTypeJsonArrayString.isNullOrEmpty()) {
            // On a parse error the description stays empty and only a debug log is written, so the
            // user can still type a value.
            try {
                val cropType = CropTypeParser.buildCropType(cropTypeJsonArrayString)
                fruitDescriptionEditText.setText(cropType.typeOfUse)
            } catch (e: JSONException) {
                Log.d("CropTypeParser", e.message ?: "")
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Phones get a dialog with the full-screen style, and onStart then applies full-screen
        // sizing; other devices keep the default dialog.
        if (AppStatus.getInstance().isPhone()) {
            return Dialog(requireActivity(), R.style.fullScreenDialog)
        } else {
            return super.onCreateDialog(savedInstanceState)
        }
    }

    override fun onStart() {
        super.onStart()
        DialogFragmentUtil.onStartShowFullscreenIfPhone(dialog)
    }

    /**
     * Requires a selected address and non-blank text in every address field (a missing
     * additional address is allowed) and every fruit field before anything is saved or sent.
     */
    private fun checkIfSaveDeliveryNoteIsPossible() {
        if (deliveryNoteAddress == null) {
            Toast.makeText(context, R.string.select_address, Toast.LENGTH_LONG).show()
            return
        }
        deliveryNoteAddress?.let {
            // A null additional address becomes an empty string for sending, while the check below
            // accepts null but rejects a present blank value.
            val additionalAddress = it.additionalAddress ?: ""
            val addressPk = it.addressPk
            val zipcode = it.zipCode.toString()
            val city = it.city
            val street = it.streetName
            val countryCode = it.countryCode

            // fields from searchadapter
            val fruitDescription = fruitDescriptionEditText.getText()
            val fruitAmount: Double
            try {
                // A comma is accepted as the decimal separator, so "12,5" becomes 12.5; empty text
                // throws and leads to the fill-all-fields toast.
                fruitAmount = fruitNumberEditText.getText().replace(",", ".").toDouble()
            } catch (e: Exception) {
                Toast.makeText(context, R.string.fill_all_fields, Toast.LENGTH_LONG).show()
                return
            }
            val fruitUnit = fruitUnitEditText.getText()

            // check if every field is not empty
            if ((it.additionalAddress == null || additionalAddress.trim().isNotEmpty()) && addressPk.trim().isNotEmpty() && zipcode.trim().isNotEmpty() &&
                city.trim().isNotEmpty() && fruitDescription.trim().isNotEmpty() && fruitUnit.trim().isNotEmpty() &&
                street.trim().isNotEmpty() && countryCode.trim().isNotEmpty()
            ) {
                // The amount goes into the history as Double.toString, so a typed "12" is stored
                // as "12.0".
                saveSearchEntrys(fruitDescription, fruitAmount.toString(), fruitUnit)
                saveDeliveryNote(
                    additionalAddress, addressPk, zipcode, city, fruitDescription, fruitAmount,
                    fruitUnit, street, countryCode
                )
                return
            }
        }
        // Reached whenever any field check fails; a missing address has already returned earlier
        // with its own message.
        Toast.makeText(context, R.string.fill_all_fields, Toast.LENGTH_LONG).show()
    }

    private fun saveSearchEntrys(fruitDescription: String, fruitAmount: String, fruitUnit: String) {
        val daoSearchHistoryEntryDao: ExtendedSearchHistoryEntryDao =
            DaoFactoryDeviceMemoryXml.getInstanceProductive().extendedSearchHistoryEntryDao
        // Each number matches the search field id given to the DeliveryNoteSearchAdapter of the
        // same field, so later suggestions come from the values saved here.
        daoSearchHistoryEntryDao.addToHistory(fruitDescription, 8)
        daoSearchHistoryEntryDao.addToHistory(fruitAmount, 10)
        daoSearchHistoryEntryDao.addToHistory(fruitUnit, 9)

    }

    private fun saveDeliveryNote(
        additionalAddress: String,
        addressPk: String, /* also as destinationContactName */
        zipcode: String,
        city: String,
        fruitDescription: String,
        fruitAmount: Double,
        fruitUnit: String,
        street: String,
        countryCode: String
    ) {
        // Every callback wraps its toasts in context?.let, so nothing is shown and the dialog is
        // not dismissed if the fragment has been detached by then.
        val resultListener =
            object : ServerConnector.OnResultRecivedListener {
                override fun onSuccess(
                    statuscodes: String,
                    eventResult: String,
                    eventResultList: String,
                ) {
                    try {
                        // Only the first element of the reply list is used; an empty or malformed
                        // array throws, and the catch below shows the failure toast instead.
                        val deliveryNoteDTOString : String = JSONArray(eventResultList)[0].toString()
                        val deliveryNoteDTO : DeliveryNoteAppDTO = Gson().fromJson(deliveryNoteDTOString, DeliveryNoteAppDTO::class.java)
                        // Adds task, partfield and customer details to the note, using "" or 0.0
                        // where the partfield or customer is missing.
                        val deliveryNote : DeliveryNote = deliveryNoteDTO.toDeliveryNote(fruitDescription, selectedTask.description, selectedTask.partfield?.description ?: "", selectedTask.partfield?.area ?: 0.0, selectedTask.customer?.phone ?: "", selectedTask.customer?.mobile ?: "", selectedTask.customerIdRef)

                        DaoFactoryDeviceMemoryXml.getInstanceProductive().extendedDeliveryNoteDao.addDeliveryNote(deliveryNote)

                        context?.let {
                            Toast.makeText(it,R.string.delivery_note_creation_successful,Toast.LENGTH_SHORT).show()
                            dismiss()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        context?.let {
                            Toast.makeText(it,R.string.delivery_note_creation_failed,Toast.LENGTH_LONG).show()
                        }
                    }
                }

                override fun onFailure(
                    statuscodes: String,
                    eventResult: String,
                    eventResultList: String,
                ) {
                    context?.let {
                        Toast.makeText(it,R.string.delivery_note_creation_failed,Toast.LENGTH_LONG).show()
                    }
                }
            }

        // The plate field's text is sent as the destination phone number, and blank text is sent
        // as null.
        val destinationPhoneNumber : String? = if (this.requireView().findViewById<FilterEditText>(R.id.vehicleLicensePlate).getText().isNotBlank())
            this.requireView().findViewById<FilterEditText>(R.id.vehicleLicensePlate).getText()
        else
            null



        // The same addressPk reaches the DTO twice, once from deliveryNoteAddress and once as the
        // parameter, which the validation took from that same address.
        val deliveryNoteAppDTO = DeliveryNoteAppDTO.newCreatedDeliveryNoteObject(fruitAmount, fruitUnit, selectedTask.customerIdRef, deliveryNoteAddress?.addressPk ?: "", addressPk, additionalAddress, street, zipcode, city, countryCode, selectedVehicleName, destinationPhoneNumber, selectedVehicId); //addressPk is also the destinationContactName
        // Sends the event through the main activity instance with the default retry time; the
        // result arrives in resultListener.
        ServerConnector.sendEventAndBlockUi(
            JSONUtils.createSaveDeliveryNoteEventJson(
                AppStatus.getInstance().taskSetId, taskIdRef, deliveryNoteAppDTO
            ), resultListener, MainActivity.getInstance(), ServerConnector.DEFAULT_TIME_TO_RETRY_MS, true
        )
    }

    /**
     * The grid adds the three fruit fields in call order, so this order decides their rows:
     * description, amount, then unit.
     */
    private fun initializeUI() {
        initDeliveryAddressSelection()

        //init vehicle selection for the delivery note
        initVehicleSelection()

        //************//
        // first row //
        //***********//
        fruitDescriptionEditText =
            createFilterEditField(
                DeliveryNoteSearchAdapter(
                    requireContext(),
                    8
                ), false, R.string.description_without_points);
        addToFruitFilterGrid(fruitDescriptionEditText)

        //************//
        // second row //
        //***********//
        fruitNumberEditText =
            createFilterEditField(
                DeliveryNoteSearchAdapter(
                    requireContext(),
                    10
                ), true, R.string.amount_without_points
            )
        // Limits the amount to nine characters, separator included.
        fruitNumberEditText.filterText.filters = arrayOf<InputFilter>(
            LengthFilter(9)
        )
        addToFruitFilterGrid(fruitNumberEditText)

        //**********//
        // unit row //
        //**********//
        fruitUnitEditText = createFilterEditField(
            DeliveryNoteSearchAdapter(
                requireContext(),
                9
            ), false, R.string.unit_without_points
        )
        addToFruitFilterGrid(fruitUnitEditText)
    }

    private fun initVehicleSelection() {
        val vehicleSuggestionList = ArrayList<Pair<String, NewTrackedVehicle?>>()
        // Index 0 is a placeholder with no vehicle, so the spinner positions map straight onto
        // this list.
        vehicleSuggestionList.add(Pair(getString(R.string.select_from_suggestions), null))

        val currentVehicle = NewVehicleTrackingHandler.instance.ownVehicle

        // Sorting on a Boolean puts false first, so members outside the own vehicle's group come
        // first and those sharing its groupId come last, each part ordered by name.
        val teamMembers = NewVehicleTrackingHandler.instance.getMembersWithoutOwn().sortedWith(compareBy({it.groupId == currentVehicle?.groupId}, {it.name}))
        if(teamMembers.isEmpty()) {
            // This entry also carries no vehicle, so choosing it behaves like choosing the
            // placeholder.
            vehicleSuggestionList.add(Pair(getString(R.string.create_delivery_note_no_vehicle_available), null))
        }
        else {
            for (member in teamMembers) {
                vehicleSuggestionList.add(Pair.create(member.name, member))
            }
        }

        val adapter =
            ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                vehicleSuggestionList.map { it.first })

        requireView().findViewById<AppCompatSpinner>(R.id.vehicleSuggestions).adapter = adapter

        requireView().findViewById<AppCompatSpinner>(R.id.vehicleSuggestions).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                //add chosen vehicle name and id to local variables
                selectedVehicleName = vehicleSuggestionList[position].second?.name
                // Both placeholder entries have a null vehicle, which leaves the name and id null
                // and sends no vehicle.
                selectedVehicId = vehicleSuggestionList[position].second?.id

                //if no suggestion is selected, set spinner to 0
                if(vehicleSuggestionList[position].second?.name == null) {
                    requireView().findViewById<AppCompatSpinner>(R.id.vehicleSuggestions).setSelection(0)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // The plate field comes from the layout rather than createFilterEditField, so it is set up
        // here and its clear button is hidden.
        requireView().findViewById<FilterEditText>(R.id.vehicleLicensePlate).filterText.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        requireView().findViewById<FilterEditText>(R.id.vehicleLicensePlate).filterText.imeOptions = 5
        requireView().findViewById<FilterEditText>(R.id.vehicleLicensePlate).clearButton.visibility = View.INVISIBLE
        requireView().findViewById<FilterEditText>(R.id.vehicleLicensePlate).setHint(getString(R.string.create_delivery_note_license_plate_hint))
    }

    private fun initDeliveryAddressSelection() {
        // The placeholder at index 0 shifts each address suggestion one position past its index in
        // dao.all.
        val suggestions = arrayListOf<String>(getString(R.string.select_from_suggestions))
        val dao = DaoFactoryDeviceMemoryXml.getInstanceProductive().extendedDeliveryNoteAddressDao
        dao.all.forEach { address ->
            suggestions.add(formatDeliveryNoteAddress(address))
        }

        val adapter =
            ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                suggestions
            )

        requireView().findViewById<AppCompatSpinner>(R.id.addressSuggestions).adapter = adapter

        requireView().findViewById<AppCompatSpinner>(R.id.addressSuggestions).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 is the placeholder, so it clears the chosen address and the
                // letterhead, which makes saving impossible again.
                if (position <= 0) {
                    // Select from Suggestions
                    deliveryNoteAddress = null
                    requireView().findViewById<TextView>(R.id.letterhead).text = ""
                    return
                }
                // The address is found again by comparing formatted strings; if two addresses
                // format the same, the last match wins.
                dao.all.forEach { address ->
                    if (formatDeliveryNoteAddress(address) == suggestions[position]) {
                        // Selection of valid suggestion
                        deliveryNoteAddress = address
                        requireView().findViewById<TextView>(R.id.letterhead).text = formatDeliveryNoteAddressAsLetterhead(address)
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    private fun formatDeliveryNoteAddress(address: DeliveryNoteAddress): String {
        // For example, additional "Yard 2", street "Main" "5", zip 12345, city "Town", code "XX"
        // gives "Yard 2, Main 5, 12345 Town, XX"; without an additional address the text starts at
        // the street.
        val additionalAddress = if (address.additionalAddress == null) "" else address.additionalAddress + ", "

        return additionalAddress +
                address.streetName + " " + address.streetNo + ", " +
                address.zipCode + " " + address.city + ", " + address.countryCode
    }

    private fun formatDeliveryNoteAddressAsLetterhead(address: DeliveryNoteAddress): String {
        // Always yields six lines; a missing additional address leaves its line empty.
        return address.printLine1 + "\n" +
                (address.additionalAddress ?: "") + "\n" +
                address.streetName + "\n" +
                address.streetNo + "\n" +
                address.zipCode + "\n" +
                address.city + ", " + address.countryCode
    }

    private fun addToFruitFilterGrid(view: View) {
        // UNDEFINED start indices let the GridLayout put each added view into the next free cell,
        // spanning one column and filling it.
        val columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.FILL)
        val rowSpec = GridLayout.spec(
            GridLayout.UNDEFINED,
            GridLayout.TOP
        )
        val layoutParams = GridLayout.LayoutParams(rowSpec, columnSpec)
        layoutParams.width = GridLayout.LayoutParams.MATCH_PARENT
        layoutParams.height = GridLayout.LayoutParams.WRAP_CONTENT
        (requireView().findViewById(R.id.fruitFilterGrid) as GridLayout).addView(
            view,
            layoutParams
        )
    }

    private fun createFilterEditField(
        arrayAdapter: DeliveryNoteSearchAdapter,
        numberField: Boolean,
        id: Int
    ): FilterEditText {
        val filterEditText = FilterEditText(requireContext(), arrayAdapter)

        // Text fields capitalise sentences, while number fields accept only digits, dot and comma.
        if (!numberField) {
            filterEditText.filterText.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        } else {
            filterEditText.filterText.inputType = InputType.TYPE_CLASS_NUMBER
            filterEditText.filterText.inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL
            filterEditText.filterText.keyListener = DigitsKeyListener.getInstance("0123456789.,")
            filterEditText.filterText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }

                // Once a separator is present, only digits are allowed, so a second dot or comma
                // cannot be typed; deleting the separator allows it again.
                override fun afterTextChanged(s: Editable) {

                    //if a "." OR "," is included in input, set input type to numbers only without support for dot or comma, else set input type to number including dot and comma
                    if(s.toString().contains(".") || s.toString().contains(",")) {
                        filterEditText.filterText.keyListener = DigitsKeyListener.getInstance("0123456789")
                    } else {
                        filterEditText.filterText.keyListener = DigitsKeyListener.getInstance("0123456789.,")
                    }
                }
            })
        }

        filterEditText.filterText.imeOptions = 5
        // Search field id 9 marks the unit field, the last of the three, which gets its own IME
        // action value.
        if (arrayAdapter.searchFieldId == 9)
            filterEditText.filterText.imeOptions = 6
        filterEditText.setHint(getString(id))
        // Registered here so updateClearButtonsVisibility can refresh its clear button later.
        displayedEditFields.add(filterEditText)
        return filterEditText
    }
}
