/*
 * Adapts a list of JobTemplate objects for a spinner, showing each template's name next to a
 * colored dot. Both the closed view and the dropdown rows inflate a fresh layout on every call,
 * ignoring convertView, and then share populateView for filling.
 */
package de.garbenor.farmpilot.app.timeaccounting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.generatedJob.JobTemplate;

import java.util.List;

public class JobTemplateAdapter extends ArrayAdapter<JobTemplate> {

    private Context mContext;

    public JobTemplateAdapter(Context context, List<JobTemplate> values) {
        super(context, R.layout.timeaccounting_spinner_item, values);

        mContext = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.timeaccounting_spinner_dropdown_item, parent, false);

        populateView(position, view);

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.timeaccounting_spinner_item, parent, false);

        populateView(position, view);

        return view;
    }

    private void populateView(int position, View view)
    {
        ImageView colorIndicator = view.findViewById(R.id.color_indicator);
        TextView textView = view.findViewById(R.id.activity_type);
        // getItem(position) is read twice, once for the name and once for the color.
        String value = getItem(position).getName();
        // The color must be hex digits without '#'; Color.parseColor throws on an unparsable
        // value.
        int color = Color.parseColor("#" + getItem(position).getColor());

        colorIndicator.setVisibility(View.VISIBLE);
        textView.setText(value);
        // mutate() keeps the color change from affecting other rows sharing the drawable.
        GradientDrawable drawable = (GradientDrawable) colorIndicator.getDrawable().mutate();
        drawable.setColor(color);
    }
}
