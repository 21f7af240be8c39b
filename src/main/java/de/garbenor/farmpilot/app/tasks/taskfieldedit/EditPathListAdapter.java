/*
 * Feeds a list view of access and exit paths, drawing one row per path with a selection highlight,
 * a checkbox, a 1-based index, a navigation icon and a direction arrow. The path list and the
 * checkbox flags in checked are kept index-aligned: setEditablePaths builds the flags, and
 * addEntry, removeEntry and the reorder in the navigation dialog change both lists together.
 * Selection is held as a position, and updateSelection marks the matching path and redraws. The
 * first ACCESS path counts as the main navigation way, and confirming the dialog on another ACCESS
 * path moves that path to the front.
 */
package de.garbenor.farmpilot.app.tasks.taskfieldedit;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.YesNoDialogClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EditPathListAdapter extends BaseAdapter {

    /**
     * Index into editablePaths of the highlighted row. It starts at 0, so the first row is
     * highlighted, and it can point past the end after removals.
     */
    int selectedPosition = 0;
    EditAccessExitFragment editAccessExitFragment;

    public EditPathListAdapter(EditAccessExitFragment editAccessExitFragment) {
        this.editAccessExitFragment = editAccessExitFragment;
    }

    LinkedList<EditablePath> editablePaths;
    /**
     * One flag per path, in the same order as editablePaths, so index i of both lists describes
     * the same row.
     */
    List<Boolean> checked;

    @Override
    public int getCount() {

        if (editablePaths != null) return editablePaths.size();
        else return 0;
    }

    @Override
    public Object getItem(int position) {
        // Null only for a missing or empty list; an out-of-range position on a non-empty list
        // still reaches LinkedList.get.
        if (editablePaths != null && editablePaths.size() != 0) {
            return editablePaths.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View oldView, ViewGroup parent) {

        if (editablePaths != null && editablePaths.size() != 0) {
            final EditablePath singleEntry = editablePaths.get(position);


            // A new row is inflated on every call and oldView is not reused.
            View v = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.field_edit_path_list_item, parent, false);

            initSelectionHighlighting(position, v);
            initCheckbox(position, v);

            TextView tvIndex = (TextView) v.findViewById(R.id.list_index);
            tvIndex.setText(String.valueOf(position + 1)); // visible list-index starts at 1

            initNavIcon(position, v, singleEntry);
            initDirectionArrow(v, singleEntry);

            return v;
        } else {
            Log.e(getClass().getName(), "cannot return view for position " + position + " from empty list.");
            // With no paths the recycled view is handed back unchanged.
            return oldView;
        }
    }

    private void initSelectionHighlighting(final int position, View v) {

        int col;
        if (position == selectedPosition) {
            col = MainActivity.getInstance().getResources().getColor(R.color.fp_selected_pile);
        } else {
            col = MainActivity.getInstance().getResources().getColor(R.color.backgroundTextFields);
        }
        v.findViewById(R.id.transparent_row_pierce).setBackgroundColor(col);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSelection(position);
            }
        });
    }

    private void initCheckbox(final int position, View v) {
        CheckBox cb = (CheckBox) v.findViewById(R.id.pathCheck);
        // The stored state is applied before the listener is attached, so restoring it does not
        // fire onCheckedChanged or notify the fragment.
        cb.setChecked(checked.get(position));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Replaces the flag in place by removing and re-inserting at the same index,
                // keeping the list length equal to the path count.
                checked.remove(position);
                checked.add(position, isChecked);
                editAccessExitFragment.updateButtonState();
            }
        });
    }

    private void initDirectionArrow(View v, EditablePath singleEntry) {
        ImageView directionArrow = (ImageView) v.findViewById(R.id.typeImage);
        if (singleEntry.pointType == PointType.ACCESS) {
            directionArrow.setImageResource(R.drawable.arrow_access);
            directionArrow.setVisibility(View.VISIBLE);
        } else if (singleEntry.pointType == PointType.EXIT) {
            directionArrow.setImageResource(R.drawable.arrow_exit);
            directionArrow.setVisibility(View.VISIBLE);

        } else {
            // Any other point type hides the arrow but keeps its space in the row, since INVISIBLE
            // is used rather than GONE.
            directionArrow.setVisibility(View.INVISIBLE);
            Log.e(getClass().getName(), "PointType of Path is not ACCESS or EXIT!!");
        }
    }

    private void initNavIcon(final int pos, View v, EditablePath singleEntry) {

        ImageView nav = (ImageView) v.findViewById(R.id.naviImage);

        // The first ACCESS path gets a green icon whose tap only shows an info dialog. Other
        // ACCESS paths get a gray icon that offers to promote them. EXIT rows get no icon and no
        // click handling.
        if (isIndexOfFirstAccesWay(pos)) {
            nav.setClickable(true);
            nav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActiveNaviIconClicked();
                }
            });
            nav.setImageResource(R.drawable.ic_navigation_green);

        } else if (singleEntry.pointType == PointType.ACCESS) {
            nav.setClickable(true);
            nav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInactiveNaviIconClicked(pos);
                }
            });
            nav.setImageResource(R.drawable.ic_no_navigation_gray);
        } else {
            nav.setOnClickListener(null);
            nav.setClickable(false);
            nav.setImageDrawable(null);
        }

    }

    private void logCheckedArray() {
        Log.d(getClass().getName(), "Size --> " + checked.size());
        for (int i = 0; i < checked.size(); i++) {
            Log.d(getClass().getName(), i + " --> " + String.valueOf(checked.get(i)));
        }
    }

    private void onActiveNaviIconClicked() {
        Activity act = MainActivity.getInstance();
        DialogUtil.showOkDialog(act,
                act.getString(R.string.task_field_edit_on_main_navi_clicked_dialog_title),
                act.getString(R.string.task_field_edit_on_main_navi_clicked_dialog_message),
                act.getString(R.string.alertOk), null, false);

    }

    private void onInactiveNaviIconClicked(final int pos) {
        Activity act = MainActivity.getInstance();
        DialogUtil.showYesNoDialog(act, act.getString(R.string.task_field_edit_set_main_nav_way_title),
                act.getString(R.string.task_field_edit_set_main_nav_way_message),
                act.getString(R.string.alertOk),
                act.getString(R.string.fp_cancel), new YesNoDialogClickListener() {
                    @Override
                    public void onYesPressed(DialogInterface dialog) {

                        // Moves the chosen path to the front so it becomes the first ACCESS path.
                        // For example, [EXIT, A1, A2] with pos 2 becomes [A2, EXIT, A1], and its
                        // flag moves the same way. The moved path is then marked unsaved and
                        // selected.
                        editablePaths.addFirst(editablePaths.remove(pos));
                        // keep the checkbox states aligned with the reordered paths
                        checked.add(0, checked.remove(pos));
                        editablePaths.get(0).isSaved = false;

                        updateSelection(0);
                        notifyDataSetChanged();
                        dialog.dismiss();
                    }

                    @Override
                    public void onNoPressed(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }
        );
    }

    private boolean isIndexOfFirstAccesWay(int pos) {

        // Scans from the start, stopping at the first ACCESS path at or before pos, and reports
        // whether it sits exactly at pos. For example, with [EXIT, ACCESS, ACCESS] and pos 2, the
        // scan hits ACCESS at i=1 and returns false. Reaching pos with no ACCESS found also gives
        // false.
        for (int i = 0; i < editablePaths.size() && i <= pos; i++) {
            if (editablePaths.get(i).pointType == PointType.ACCESS) {
                return (pos == i);
            }
        }
        return false;
    }

    public void setEditablePaths(LinkedList<EditablePath> editablePaths) {
        // Flags are created only on the first call, all unchecked. Later calls keep the existing
        // flags as they are.
        if (checked == null) {
            checked = new ArrayList<>();
            for (int i = 0; i < editablePaths.size(); i++) {
                checked.add(false);
            }
        }
        this.editablePaths = editablePaths;
    }

    public void removeEntry(EditablePath entryToRemove) {
        // Looks up the position first so that the flag at the same index is dropped along with the
        // path.
        int index = editablePaths.indexOf(entryToRemove);
        entryToRemove.clear();
        editablePaths.remove(index);
        checked.remove(index);
        notifyDataSetChanged();
    }

    public void addEntry(EditablePath entryToAdd) {

        entryToAdd.isSaved = false;
        // Appends at the end with an unchecked flag. Unlike removeEntry, this method does not call
        // notifyDataSetChanged.
        editablePaths.add(entryToAdd);
        entryToAdd.repaint();
        checked.add(false);
    }

    @Override
    public boolean isEmpty() {
        return (getCount() == 0);
    }

    public void updateSelection(int pos) {

        // Clears every path before marking the new one, so at most one path is selected.
        for (EditablePath entry : editablePaths) entry.setSelected(false);

        this.selectedPosition = pos;

        if (getCurrentEditablePath() != null) getCurrentEditablePath().setSelected(true);

        notifyDataSetChanged();
    }

    public EditablePath getCurrentEditablePath() {
        // Null when selectedPosition is past the end, for example after the last row was removed
        // while it was selected.
        if (selectedPosition < editablePaths.size()) return editablePaths.get(selectedPosition);
        else return null;
    }

    public List<EditablePath> getAllEditablePaths() {
        // Returns the list object the adapter itself holds, so changes made through it reach the
        // rows without a notifyDataSetChanged call.
        return editablePaths;
    }

    public List<EditablePath> getCheckBoxSelectedPathes() {
        // Collects the paths whose flag at the same index is true, in list order; a missing or
        // empty path list gives an empty list.
        if (editablePaths == null || editablePaths.size() == 0) {
            return Collections.emptyList();
        }
        List<EditablePath> pathsToDelete = new ArrayList<EditablePath>();
        for (int i = 0; i < editablePaths.size(); i++) {
            if (checked.get(i)) {
                pathsToDelete.add(editablePaths.get(i));
            }
        }
        return pathsToDelete;
    }

    @Override
    public int getViewTypeCount() {
        // A single row layout, matching getItemViewType, which always returns 0.
        return 1;
    }
}
