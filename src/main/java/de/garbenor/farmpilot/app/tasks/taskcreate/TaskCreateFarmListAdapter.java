/*
 * Feeds farms to the farm spinner of the task-creation dialog, with one single-line row per farm
 * showing its description.
 */
package de.garbenor.farmpilot.app.tasks.taskcreate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Farm;

import java.util.List;

public class TaskCreateFarmListAdapter extends BaseAdapter {

    Context context;
    private List<Farm> farmList;

    public TaskCreateFarmListAdapter(Context context, List<Farm> farmList) {
        this.context = context;
        this.farmList = farmList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the spinner shows no rows.
        if (farmList != null){
            return farmList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (farmList != null){
            return farmList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id and carries no link to the stored farm.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row view is reused as it is, and only a missing one is inflated. The text is
        // overwritten on every call, so a reused row never keeps the text of an older farm.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_view_item_create_task_farm, parent, false);
        }

        TextView farmName = (TextView) view.findViewById(R.id.farm_name);

        String description = farmList.get(position).getDescription();
        farmName.setText(description);

        return view;
    }
}
