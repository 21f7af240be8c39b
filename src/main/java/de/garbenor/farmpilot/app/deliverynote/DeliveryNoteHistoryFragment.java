/*
 * Shows the stored delivery notes in a dialog list, newest first, and lets the user open one in a
 * detail dialog or delete them all after confirming. onCreateView runs setup in a fixed order:
 * bind views, register a broadcast receiver on the application context, load every note through
 * the device-memory DAO, create the adapter over that same list object, then wire the delete
 * button. The fragment and its adapter share one list instance, so clearing it in place and
 * calling notifyDataSetChanged updates the rows. The receiver only triggers that redraw, and
 * onDetach removes it.
 */
package de.garbenor.farmpilot.app.deliverynote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNote;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class DeliveryNoteHistoryFragment extends DialogFragment {

    @BindView(R.id.deliveryNoteList)
    ListView deliveryNoteList;

    @BindView(R.id.deleteAllDeliveryNotesButton)
    Button deleteAllDeliveryNoteButton;

    /**
     * Bundle key under which the selected note's id reference is passed to the detail fragment.
     */
    static public String ID_KEY = "delivery_note_id_key";

    /**
     * The adapter is given this exact list object. Once the adapter exists, the list must be
     * changed in place, not reassigned.
     */
    private List<DeliveryNote> deliveryNotes = new ArrayList<>();
    private DeliveryNoteHistoryListAdapter adapter;

    private DeliveryNoteUpdateReceiver updateReceiver;

    private MyApplicationContext myApplicationContext;


    public DeliveryNoteHistoryFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getDialog is null when the fragment is not shown as a dialog, so the title is removed
        // only in the dialog case. A Window feature must be requested before content is set.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.delivery_note_history_fragment, container, false);
        ButterKnife.bind(this, view);
        // The application context comes from the MainActivity instance, which must already exist.
        // Registering the receiver on it ties the receiver to the application rather than to this
        // fragment's activity.
        myApplicationContext = (MyApplicationContext) MainActivity.getInstance().getApplicationContext();

        initializeBroadcastReceiver();
        // Loading must come before initDeliveryNoteList. The adapter keeps the list reference
        // present when it is created, so a later reassignment would leave it showing the old list.
        getAllDeliveryNotes();
        initDeliveryNoteList();
        initButtons();

        return view;
    }


    private void initializeBroadcastReceiver(){

        // The null check prevents a second registration when the view is recreated while the
        // fragment stays attached. onDetach resets the field to null.
        if( updateReceiver == null ){
            updateReceiver = new DeliveryNoteUpdateReceiver();

            // Listens for two actions: a change to the stored notes and a received status.
            IntentFilter intentFilter = new IntentFilter("delivery.notes.changed.intent");
            intentFilter.addAction("farmpilot.spc.status.received.intent");
            myApplicationContext.registerReceiver(updateReceiver, intentFilter);
        }

    }

    public class DeliveryNoteUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only redraws from the list already held. Notes added or removed in storage are not
            // reloaded here.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDetach() {
        // Unregistering is required because the receiver was registered on the application
        // context, which outlives this fragment.
        if (updateReceiver != null){
            myApplicationContext.unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }

        super.onDetach();
    }


    private void getAllDeliveryNotes(){
        deliveryNotes = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedDeliveryNoteDao().getAllDeliveryNotes();
    }

    private void initButtons(){

        deleteAllDeliveryNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FarmpilotDialogBuilder dialogBuilder = new FarmpilotDialogBuilder(getContext());
                dialogBuilder.setTitle(R.string.delivery_note_delete_all);
                dialogBuilder.setMessage(R.string.delivery_note_delete_all_sure);
                dialogBuilder.addButton(R.string.alertYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Deletes from storage, then empties the shared list in place so the
                        // adapter shows no rows.
                        DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedDeliveryNoteDao().deleteAllDeliveryNotes();
                        deliveryNotes.clear();
                        adapter.notifyDataSetChanged();
                        dialogInterface.dismiss();
                    }
                });
                dialogBuilder.addButton(R.string.alertNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                dialogBuilder.create().show();


            }
        });
    }

    private void initDeliveryNoteList(){

         adapter = new DeliveryNoteHistoryListAdapter(getActivity(), deliveryNotes);
         deliveryNoteList.setAdapter(adapter);
         deliveryNoteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter lists notes in reverse, so row i maps back to index size - (i + 1).
                // With 5 notes, tapping the top row (i = 0) opens index 4, the last note in the
                // loaded list.
                showDeliveryNoteInDetail(deliveryNotes.size() - (i+1));
            }
        });

    }



    private void showDeliveryNoteInDetail(int index){

        // The detail dialog receives only the id reference, not the note object.
        String deliveryNoteId = deliveryNotes.get(index).getIdRef();
        DeliveryNoteDetailFragment detailFragment = new DeliveryNoteDetailFragment();

        Bundle args = new Bundle();
        args.putString(ID_KEY, deliveryNoteId);
        detailFragment.setArguments(args);
        MainActivity.getInstance().showDialogFragment(detailFragment, DeliveryNoteDetailFragment.class.getName());
    }

}
