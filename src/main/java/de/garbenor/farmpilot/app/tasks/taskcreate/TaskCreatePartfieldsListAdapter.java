/*
 * Feeds the part fields of the selected farm to the part-field spinner of the task-creation
 * dialog, with one row per part field showing its description.
 */
package de.garbenor.farmpilot.app.tasks.taskcreate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;

import java.util.List;

public class TaskCreatePartfieldsListAdapter extends BaseAdapter {

    Context context;
    List<Partfield> partfieldList;

    public TaskCreatePartfieldsListAdapter(Context context, List<Partfield> partfieldList) {
        this.context = context;
        this.partfieldList = partfieldList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the spinner shows no rows.
        if (partfieldList != null){
            return partfieldList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (partfieldList != null){
            return partfieldList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain row positions, not part-field keys.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Reuses a recycled row when one is given and inflates the layout only otherwise. The
        // description is set on every call, so a reused row never keeps an older part field's
        // text.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_view_item_create_task_partfield, parent, false);
        }

        TextView farmName = (TextView) view.findViewById(R.id.partfield_name);

        String description = partfieldList.get(position).getDescription();
        farmName.setText(description);

        return view;
    }
}
