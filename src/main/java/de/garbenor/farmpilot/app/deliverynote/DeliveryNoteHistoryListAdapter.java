/*
 * Presents delivery notes in reverse order, so the last note in the supplied list appears first.
 * The list is held by reference and not copied, so changes the caller makes to it appear after
 * notifyDataSetChanged. Each row comes from one of two layouts, chosen by whether the note is
 * canceled, and is filled through a ViewHolder bound to that row.
 */
package de.garbenor.farmpilot.app.deliverynote;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNote;

import java.text.SimpleDateFormat;
import java.util.List;

public class DeliveryNoteHistoryListAdapter extends BaseAdapter {

    private List<DeliveryNote> deliveryNotes;
    private Activity context;

    public DeliveryNoteHistoryListAdapter(Activity context, List<DeliveryNote> deliveryNotes) {

        this.deliveryNotes = deliveryNotes;
        this.context = context;

    }

    @Override
    public int getCount() {
        return deliveryNotes.size();
    }

    @Override
    public DeliveryNote getItem(int position) {
        // Position 0 returns the last element. With 3 notes, positions 0, 1 and 2 give indexes 2,
        // 1 and 0.
        return deliveryNotes.get(deliveryNotes.size() - (position + 1));
    }

    @Override
    public long getItemId(int position) {
        // The id is the display position, not anything stored on the note.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // Same reversal as getItem.
        int index = deliveryNotes.size() -  (position+1);

        // A new view is inflated on every call and the recycled view passed in is ignored, so each
        // row gets a fresh holder matching its layout. Active rows are drawn at 0.8 alpha, while
        // the canceled layout keeps full opacity.
        if( !deliveryNotes.get(index).getCanceled()) {

            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.delivery_note_history_item, null);
            view.setAlpha(0.8F);
            view.setTag(new ViewHolder(view));

        }else{

            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.delivery_note_history_item_canceled, null);
            view.setTag(new ViewHolder(view));
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        initializeUIComponents(position, holder, deliveryNotes.get(index));

        return view;
    }

    private void initializeUIComponents(int position, ViewHolder viewHolder, DeliveryNote deliveryNote){


        String date = "";

        // A note with no creation date shows an empty date text.
        if( deliveryNote.getCreationDate() != null){

            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            date = df.format(deliveryNote.getCreationDate());
        }

        viewHolder.dateTextField.setText(date);
        // Shows size - position, which equals the list index plus one. With 5 notes the top row
        // shows 5 and the bottom row shows 1.
        viewHolder.number.setText(String.valueOf(deliveryNotes.size()-position));
        viewHolder.destinationCompanyNameTextField.setText(deliveryNote.getDestinationCompanyName());
        viewHolder.fieldDescriptionTextField.setText(deliveryNote.getFieldDescription());

    }

    /**
     * Holds the four text views of one row. The binding in its constructor requires all four ids
     * to be present in the inflated layout.
     */
    static class ViewHolder {

        @BindView(R.id.deliveryNumberTextView)
        TextView number;

        @BindView(R.id.dateTextField)
        TextView dateTextField;

        @BindView(R.id.fieldDescriptionTextField)
        TextView fieldDescriptionTextField;

        @BindView(R.id.destinationCompanyNameTextField)
        TextView destinationCompanyNameTextField;

        protected View root;



        public ViewHolder(View view) {

            ButterKnife.bind(this, view);
            this.root = view;
        }
    }
}
