/*
 * Turns the fragment's live list of pile paths into list rows, one per pile, each showing the
 * pile's name, with the selected row highlighted. A row click selects the pile, the remove icon
 * deletes it and a long press opens a rename dialog. Each of these calls back into
 * EditPileFragment, which owns the list and calls notifyDataSetChanged or updateSelection after
 * the change.
 */
package de.garbenor.farmpilot.app.tasks.taskfieldedit;

import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.broadcaster.TextInputDialogClickListener;

import java.util.List;

/**
 * ListAdapter to display all piles of the current pile edit session (one list item for each pile)
 */
public class EditPilesListAdapter extends BaseAdapter {
    private final String LOGTAG = EditPilesListAdapter.class.getName();

    /**
     * Row drawn with the selected colour; it starts at 0 and is moved by updateSelection.
     */
    private int selectedPosition = 0;

    private EditPileFragment editPileFragment;
    /**
     * The fragment's list instance itself, so counts and rows follow the fragment's edits.
     */
    private List<EditablePath> editablePilePathes;

    public EditPilesListAdapter(List<EditablePath> editablePilePathes, EditPileFragment editPileFragment) {
        this.editPileFragment = editPileFragment;
        this.editablePilePathes = editablePilePathes;
    }

    @Override
    public int getCount() {
        return editablePilePathes != null ? editablePilePathes.size() : 0;
    }

    @Override public Object getItem(int position) {
        return editablePilePathes != null ? editablePilePathes.get(position) : null;
    }

    /**
     * Ids are positions, so they shift when a pile is deleted.
     */
    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(final int position, View convertView, ViewGroup parent) {
        // Asked for a row of an empty list, it logs and returns the recycled view, which may be
        // null.
        if (editablePilePathes == null || editablePilePathes.size() == 0) {
            Log.e(LOGTAG, "cannot return view for position " + position + " from empty list.");
            return convertView;
        }
        if(convertView == null){
            LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
            convertView = inflater.inflate(R.layout.field_edit_main_frag_list_item, parent, false);
        }

        int item_bg_color = position == selectedPosition ? MainActivity.getInstance().getResources().getColor(R.color.fp_selected_pile) : MainActivity.getInstance().getResources().getColor(R.color.backgroundTextFields);
        convertView.findViewById(R.id.listpositionlayout).setBackgroundColor(item_bg_color);

        ImageView removePile = (ImageView) convertView.findViewById(R.id.remove_pile);
        // Listeners are reattached on every bind so that a recycled view acts on its current
        // position.
        removePile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPileFragment.onDeletePileClicked(position);
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPileFragment.selectPile(position);
            }
        });

        TextView pileText = (TextView) convertView.findViewById(R.id.pileText);
        String itemString = ((EditablePilePath)editablePilePathes.get(position)).getName();
        // A blank name is shown as pile plus the 1-based position, e.g. a nameless third row shows
        // pile 3; the stored name stays blank.
        if(itemString == null || itemString.trim().length() == 0){
            itemString = convertView.getContext().getString(R.string.pile) + " " + (position + 1);
        }

        pileText.setText(itemString);
        final String currentName = itemString;
        final View finalConvertView = convertView;
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogUtil.showTextInputDialog(MainActivity.getInstance(), R.string.pile_name_edit_title, R.string.pile_name, currentName, R.string.config_save, new TextInputDialogClickListener() {
                    @Override
                    public void onSavePressed(DialogInterface dialogInterface, String description) {
                        // Empty input shows a toast and leaves the dialog open. A name of only
                        // spaces passes this check and is then shown through the fallback above.
                        if(description == null || description.length() <= 0){
                            Toast.makeText(finalConvertView.getContext(), R.string.pile_name_min_length,Toast.LENGTH_SHORT).show();
                            return ;
                        }
                        editPileFragment.onPileNameChanged(position, description);
                        dialogInterface.dismiss();
                    }
                });
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
        return convertView;
    }

    /**
     * Stores the new index and rebinds all rows so that the highlight moves.
     */
    public void updateSelection(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        this.notifyDataSetChanged();
    }
}
