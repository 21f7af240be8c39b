/*
 * Shows a dialog that lists ad hoc measures fetched from the server and lets the user filter them
 * by name and pick one. It has no create option. The measures load in onCreate, flow through the
 * measures setter into updateList and the adapter, and are displayed once onViewCreated attaches
 * the adapter. A selection goes through the adapter callback installed by the callback setter,
 * which notifies the target fragment and dismisses the dialog.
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

class SelectAdHocMeasureDialog : AdHocDialog() {


    /**
     * Assigning this installs the adapter's row handler. That handler forwards the chosen measure
     * and then closes the dialog.
     */
    var callback: AdHocOnSelectedListener? = null
        set(value) {
            field = value
            adapter.onSelectedCallback = object : OnSelectedCallback<AdHocMeasure> {
                override fun onSelected(value: AdHocMeasure) {
                    callback?.onMeasureSelected(value)
                    dialog?.dismiss()
                }

            }
        }

    val adapter = AdHocMeasurerAdapter()

    /**
     * The setter refreshes the adapter and the empty label. The filtered lists are passed directly
     * to updateList, so this keeps the full server result.
     */
    var measures : ArrayList<AdHocMeasure> = ArrayList()
        set(value) {
            field = value
            updateList(value)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws unless the target fragment is set and implements
        // AdHocOnSelectedListener.
        callback = targetFragment as AdHocOnSelectedListener
        loadMeasuresFromServer()
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.select_adhoc_task_component_fragment, null, false)

        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)

        rootView.findViewById<TextView>(R.id.titleView)
            .setText(R.string.adhoc_select_measure_title)

        // The shared layout carries a create button, but measures cannot be created here, so the
        // button is hidden.
        rootView.findViewById<Button>(R.id.adHocCreateButton).visibility = View.GONE

        return rootView
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.adHocSelectList).layoutManager =
            LinearLayoutManager(MainActivity.getInstance())
        requireView().findViewById<RecyclerView>(R.id.adHocSelectList).adapter = adapter

        val searchInput = requireView().findViewById<EditText>(R.id.adHocSearchInput)

        // Only the name is matched, case-insensitively. For example, "pl" matches "Plough", and an
        // empty filter shows all measures.
        searchInput.afterTextChanged { filterString ->
            val s = filterString.lowercase(Locale.getDefault())
            val list = ArrayList<AdHocMeasure>()
            for (measure in measures) {
                if (measure.name.lowercase(Locale.getDefault()).contains(s)) {
                    list.add(measure)
                }
            }
            updateList(list)
        }
    }


    private fun loadMeasuresFromServer() {
        ServerConnector.sendEventAndBlockUi(
            JSONUtils.createAdHocMeasureListEventJson(),
            object : ServerConnector.OnResultRecivedListener {
                @Suppress("UNCHECKED_CAST")
                override fun onSuccess(
                    statuscodes: String?,
                    eventResult: String?,
                    eventResultList: String?
                ) {
                    try {
                        val typeOfT =
                            object : TypeToken<List<AdHocMeasure>>() {}.type
                        // A null eventResultList makes this cast throw, which falls into the catch
                        // and closes the dialog.
                        measures = Gson().fromJson(eventResultList, typeOfT) as ArrayList<AdHocMeasure>
                    } catch (th: Throwable) {
                        Log.e(
                            SelectAdHocMeasureDialog::class.java.name,
                            "failed to parse service result",
                            th
                        )
                        onFailure(null, null, null)
                    }
                }

                override fun onFailure(
                    statuscodes: String?,
                    eventResult: String?,
                    eventResultList: String?
                ) {
                    // Every failure path, including a parse error passed on from onSuccess, ends
                    // by dismissing the dialog.
                    dialog?.dismiss()
                }

            },
            MainActivity.getInstance(),
            ServerConnector.DEFAULT_TIME_TO_RETRY_MS, true
        )


    }

    /**
     * If the view is not created yet, only the adapter data changes and the empty label is left
     * untouched.
     */
    private fun updateList(newData: List<AdHocMeasure>) {
        adapter.measures = newData
        view?.findViewById<TextView>(R.id.adHocEmptyListView)?.visibility =
            if (newData.isEmpty()) View.VISIBLE else View.GONE
    }

}
