/*
 * Shows a dialog that lists ad hoc customers fetched from the server and lets the user filter them
 * and pick one. Loading starts in onCreate, before any view exists. Parsed results go through the
 * customers setter into updateList and then to the adapter, which is attached to the RecyclerView
 * later in onViewCreated. Picking a row goes through the adapter callback installed by the
 * callback setter, which reports to the target fragment and dismisses the dialog. The create
 * button swaps this dialog for a CreateAdHocCustomerDialog that reports to the same target
 * fragment.
 */
package de.garbenor.farmpilot.app.tasks.adhoc

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.utils.JSONUtils
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector
import java.util.Locale

class SelectAdHocCustomerDialog : AdHocDialog() {


    /**
     * Setting this replaces the adapter's selection handler, so the handler must be installed
     * before any row is tapped; onCreate does that.
     */
    var callback: AdHocOnSelectedListener? = null
        set(value) {
            field = value
            adapter.onSelectedCallback = object : OnSelectedCallback<AdHocCustomer> {
                override fun onSelected(value: AdHocCustomer) {
                    callback?.onCustomerSelected(value)
                    dialog?.dismiss()
                }

            }
        }

    val adapter = AdHocCustomerAdapter()

    /**
     * The setter pushes every new list to the adapter. The search filter never writes here, so
     * clearing the search brings back the full list.
     */
    var customers : ArrayList<AdHocCustomer> = ArrayList()
        set(value) {
            field = value
            updateList(value)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The target fragment must be set and implement AdHocOnSelectedListener, otherwise this
        // cast throws.
        callback = targetFragment as AdHocOnSelectedListener
        loadCustomersFromServer()
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.select_adhoc_task_component_fragment, null, false)

        // The window feature has to be requested before any content is attached to the window, so
        // it is set here rather than after the view is returned.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)

        rootView.findViewById<TextView>(R.id.titleView)
            .setText(R.string.adhoc_select_customer_title)

        rootView.findViewById<Button>(R.id.adHocCreateButton).setOnClickListener { openCreateCustomerDialog() }

        return rootView
    }


    private fun openCreateCustomerDialog(){
        val createDialog = CreateAdHocCustomerDialog()
        // The same target fragment is passed on, so the created customer reaches the listener that
        // would have received a selection here.
        createDialog.setTargetFragment(targetFragment, 0)
        createDialog.show(MainActivity.getInstance().supportFragmentManager, "javaClass")
        dialog?.dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.adHocSelectList).layoutManager =
            LinearLayoutManager(MainActivity.getInstance())
        requireView().findViewById<RecyclerView>(R.id.adHocSelectList).adapter = adapter

        val searchInput = requireView().findViewById<EditText>(R.id.adHocSearchInput)

        // Matching is a case-insensitive substring test on name or customerPk. For example, "ab"
        // matches a name "Abc", and an empty filter matches every customer because contains("") is
        // true.
        searchInput.afterTextChanged { filterString ->
            val s = filterString.lowercase(Locale.getDefault())
            val list = ArrayList<AdHocCustomer>()
            for (customer in customers) {
                if (customer.name.lowercase(Locale.getDefault())
                        .contains(s) || customer.customerPk.lowercase(Locale.getDefault()).contains(s)
                ) {
                    list.add(customer)
                }
            }
            updateList(list)
        }
    }

    /**
     * view is null if the server answers before onCreateView. In that case only the adapter is
     * updated and the empty label keeps its layout default.
     */
    private fun updateList(newData: List<AdHocCustomer>) {
        adapter.customers = newData
        view?.findViewById<TextView>(R.id.adHocEmptyListView)?.visibility =
            if (newData.isEmpty()) View.VISIBLE else View.GONE
    }


    private fun loadCustomersFromServer() {
        ServerConnector.sendEventAndBlockUi(
            JSONUtils.createAdHocCustomerListEventJson(),
            object : ServerConnector.OnResultRecivedListener {
                @Suppress("UNCHECKED_CAST")
                override fun onSuccess(
                    statuscodes: String?,
                    eventResult: String?,
                    eventResultList: String?
                ) {
                    try {
                        val typeOfT =
                            object : TypeToken<List<AdHocCustomer>>() {}.type
                        // If eventResultList is null, Gson returns null and the cast throws. The
                        // catch below then treats that as a failure.
                        customers = Gson().fromJson(eventResultList, typeOfT) as ArrayList<AdHocCustomer>
                    } catch (th: Throwable) {
                        Log.e(
                            SelectAdHocCustomerDialog::class.java.name,
                            "failed to parse service result",
                            th
                        )
                        // Failed parsing is handled like a server failure, so the dialog closes
                        // instead of showing a stale or empty list.
                        onFailure(null, null, null)
                    }
                }

                override fun onFailure(
                    statuscodes: String?,
                    eventResult: String?,
                    eventResultList: String?
                ) {
                    dialog?.dismiss()
                }

            },
            MainActivity.getInstance(),
            ServerConnector.DEFAULT_TIME_TO_RETRY_MS, true
        )
    }

}
