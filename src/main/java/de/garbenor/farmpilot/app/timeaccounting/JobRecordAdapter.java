/*
 * Renders JobRecord rows for a LinearLayoutAdapter. The base getView inflates the row and attaches
 * the click handler. This class then fills four parts from the record: a color indicator, the job
 * type name, the employee name with ID, and the formatted start time.
 */
package de.garbenor.farmpilot.app.timeaccounting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.generatedJob.JobRecord;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class JobRecordAdapter extends LinearLayoutAdapter<JobRecord> {

    private DateFormat mDateFormat;

    public JobRecordAdapter(Context context, LinearLayout layout, int listItemRessourceId, int separatorRessourceId) {
        super(context, layout, listItemRessourceId, separatorRessourceId);

        // The pattern gives two-digit day, two-digit month, four-digit year, then 24-hour time
        // with seconds, using the default locale.
        mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    }

    @Override
    protected View getView(int position)
    {
        View result = super.getView(position);

        JobRecord jobRecord = getItemAtPosition(position);
        // getItemAtPosition returns null past the end of the data; such a row stays as inflated,
        // unfilled.
        if (jobRecord != null)
        {
            fillActivityIndicator(result, jobRecord);
            fillActivityType(result, jobRecord);
            fillEmployeeInfo(result, jobRecord);
            fillTimerRecord(result, jobRecord);
        }

        return result;
    }

    private void fillTimerRecord(View result, JobRecord jobRecord)
    {
        TextView timerRecordTextView = (TextView) result.findViewById(R.id.timeaccounting_list_time_record);

        String startTime = mDateFormat.format(jobRecord.getStartTime());

        // The text is built as "<localized start label> | <formatted start time>".
        String text = context.getResources().getString(R.string.ta_start_time) + " | " + startTime;
        timerRecordTextView.setText(text);
    }

    private void fillEmployeeInfo(View result, JobRecord jobRecord)
    {
        TextView employeeInfoTextView = (TextView) result.findViewById(R.id.timeaccounting_list_employee_info);
        // The result is formatted as "Name (ID)", e.g. name X with ID 17 gives "X (17)".
        String text = String.format("%s (%s)", jobRecord.getEmployeeName(), jobRecord.getEmployeeID());

        employeeInfoTextView.setText(text);
    }

    private void fillActivityType(View result, JobRecord jobRecord)
    {
        TextView activityTypeTextView = (TextView) result.findViewById(R.id.timeaccounting_list_activity_type);

        String text = jobRecord.getJobTypeName();
        activityTypeTextView.setText(text);
    }

    private void fillActivityIndicator(View result, JobRecord jobRecord)
    {
        ImageView activityColorIndicatorView = result.findViewById(R.id.timeaccounting_list_colour_indicator);
        // The job type color is expected as hex digits without '#', e.g. "FF0000" gives red;
        // Color.parseColor throws IllegalArgumentException on an unparsable value.
        int color = Color.parseColor("#" + jobRecord.getJobTypeColor());

        // mutate() gives this row its own drawable state, so recoloring does not change other rows
        // that share the same drawable.
        GradientDrawable drawable = (GradientDrawable) activityColorIndicatorView.getDrawable().mutate();
        drawable.setColor(color);
    }
}
