/*
 * Binds a list of Task records to RecyclerView rows, and while loading it shows a single
 * placeholder row instead. Binding a row fills its views from the task, its part field and its
 * customer, applies per-customer feature switches, and reads extra data (access and exit ways,
 * required measure form templates, the SPC measure order) from DAO singletons. Each resort puts
 * tasks that carry a day tour order number first, in that number's order, followed by the rest in
 * sequence number order. A resort runs after a drag, an add or a removal of a day tour entry, and
 * on location updates spaced more than 15 seconds apart. Day tour edits are stored through the
 * task DAO and followed by a map update broadcast.
 */
package de.garbenor.farmpilot.app.tasks;

import android.app.Activity;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.enums.SZProcessType;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedPartfieldWayDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedTaskDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Customer;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.SpcMeasure;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate;
import de.garbenor.farmpilot.app.map.FarmpilotFieldMarker;
import de.garbenor.farmpilot.app.measureform.MeasureFormEditorFragment;
import de.garbenor.farmpilot.app.parser.json.SpcMeasureStructureParser;
import de.garbenor.farmpilot.app.spc.SpcDetailsDialog;
import de.garbenor.farmpilot.app.utils.DateTimeFormatUtil;
import de.garbenor.farmpilot.app.utils.DateUtil;
import de.garbenor.farmpilot.app.utils.NzUtils;
import de.garbenor.farmpilot.app.utils.SzUtils;
import de.garbenor.farmpilot.app.utils.TextUtil;
import de.garbenor.farmpilot.fieldmap.location.LocationChangedListener;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Acts as the RecyclerView adapter and also receives location updates and ItemTouchHelper move and
 * dismiss callbacks, so drags and swipes change taskList directly and a location update can
 * trigger a resort.
 */
public class TaskListAdapter extends RecyclerView.Adapter<TaskListAdapter.ViewHolder>
        implements LocationChangedListener, ItemTouchHelperAdapter {

    /**
     * The fully qualified class name, used as the log tag in initView.
     */
    public static final String TAG = TaskListAdapter.class.getName();

    /**
     * Source of colors, drawables, strings and the is_phone flag during binding; it holds the
     * Activity passed to the constructor.
     */
    protected Activity context = null;
    /**
     * When true, getItemCount reports exactly one row and onCreateViewHolder inflates the loading
     * layout, whatever the list holds; setIsLoading switches it and refreshes the view.
     */
    private boolean isLoading = false;
    /**
     * The caller's list reference itself: resortListView sorts it in place and onItemDismiss
     * removes from it, so the caller's list changes with the adapter.
     */
    protected List<Task> taskList;

    /**
     * getItemViewType returns one of these, and distinct types keep RecyclerView from reusing a
     * loading row as a task row; onCreateViewHolder picks its layout from isLoading rather than
     * from viewType.
     */
    private static final int VIEW_TYPE_LOADING = 0;
    private static final int VIEW_TYPE_TASK = 1;
    private static final int VIEW_TYPE_COUNT = 2;


    // The interval to resort the list when the position of the user changes
    private static final long RESORT_LIST_BY_LOCATION_INTERVAL = 15000;
    /**
     * Epoch milliseconds of the last resort caused by a location update; only onLocationChanged
     * reads and writes it, so resorts from day tour edits do not reset the interval.
     */
    private long lastResortTimeStamp = 0;

    /**
     * Used here only to load string resources while binding.
     */
    private MyApplicationContext myApplicationContext;

    /**
     * Receives the current adapter position when a row is clicked; it is also handed to every
     * ViewHolder.
     */
    private OnTaskClickedListener onTaskClickedListener;

    /**
     * Called with the row's holder when the day tour drag handle gets a touch down, which starts
     * the ItemTouchHelper drag.
     */
    private final OnStartDragListener onStartDragListener;
    /**
     * The ordered SPC measure chain, lowest order number first, which getNextSpcMeasure walks; it
     * is loaded when the adapter is created, before the constructor body runs, and reloaded only
     * by refreshSpcMeasures.
     */
    private List<SpcMeasure> allSpcMeasures = DaoFactoryIsoXml.getInstanceProductive().getExtendedSpcMeasureDao()
            .getAllMeasuresOrderedByOrderNrAsc();

    /**
     * Only stores the references; isLoading starts false, so the first layout shows task rows from
     * the given list.
     */
    public TaskListAdapter(Activity context, List<Task> taskList, MyApplicationContext myApplicationContext,
                           OnTaskClickedListener onTaskClickedListener, OnStartDragListener onStartDragListener) {
        this.context = context;
        this.taskList = taskList;
        this.myApplicationContext = myApplicationContext;
        this.onTaskClickedListener = onTaskClickedListener;
        this.onStartDragListener = onStartDragListener;
    }

    @Override
    public void onLocationChanged(Location fpLocation) {
        // The location value itself is not used; only the time since the last resort decides.
        // Starting from 0, the first update resorts at once; after that an update 10000 ms later
        // is skipped and one 16000 ms later resorts, while a gap of exactly 15000 ms is skipped
        // because the test is strictly greater.
        if (System.currentTimeMillis() - lastResortTimeStamp > RESORT_LIST_BY_LOCATION_INTERVAL) {
            // The timestamp is stored before sorting, so the next window is measured from this
            // resort.
            lastResortTimeStamp = System.currentTimeMillis();
            resortListView(true);

        }
    }

    /**
     * Swaps the day tour numbers of the two rows and stores both, then reorders the backing list
     * to match. The target index is clamped to the last row of the day tour block, so a drag past
     * the day tour block lands on its last slot. Example: four day tour tasks, drag from 1 to 6.
     * The target becomes 3, and the tasks at 1 and 3 exchange their day tour numbers.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Debug output of the raw drag positions before any clamping.
        Log.d("positionTest", fromPosition + ":" + toPosition);

        // adjust toPosition in case it is the total count (add new to the end)
        int dayTourCount = 0;
        // Counts tasks with a day tour number; because resortListView puts these first, the count
        // is also the size of the leading day tour block.
        for (Task task : taskList) {
            if (task.getDayTourOrderNumber() != null) {
                dayTourCount++;
            }
        }
        // When the drag began on the handle, which checkDayTourEditingMode shows only on day tour
        // rows, the count is at least one and the clamped index is not negative; fromPosition is
        // used as given.
        if (toPosition >= dayTourCount) {
            toPosition = dayTourCount - 1;
        }
        // Both rows are looked up before the swap, because the numbers being exchanged are read
        // from these two objects.
        Task fromTask = taskList.get(fromPosition);
        Task toTask = taskList.get(toPosition);

        // swap dayTour values
        Integer fromNumber = fromTask.getDayTourOrderNumber();
        // Only the two tasks trade numbers, and the rows between keep theirs, so a long drag is a
        // swap, not a shift: with A0 B1 C2 D3, dragging B to 3 gives A0 D1 C2 B3.
        fromTask.setDayTourOrderNumber(toTask.getDayTourOrderNumber());
        toTask.setDayTourOrderNumber(fromNumber);

        // update tasks in database
        DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().update(fromTask);
        DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().update(toTask);

        // update the listview to apply new sequence
        resortListView(false);


        // notify the view
        notifyItemMoved(fromPosition, toPosition);
        // After the first notifyItemMoved, the task that was at toPosition has slid one step
        // toward fromPosition; this second move carries it back to fromPosition so the view shows
        // a swap. From 1 to 3, rows 2 and 3 shift to 1 and 2, so row 3 - 1 = 2 moves to 1.
        // Adjacent rows need no second move.
        if (Math.abs(toPosition - fromPosition) > 1) {
            notifyItemMoved(toPosition + (fromPosition < toPosition ? -1 : 1), fromPosition);
        }
        // Asks TaskHandler to broadcast a map update after the new day tour order has been stored.
        TaskHandler.getInstance().broadcastMapUpdate();
        // Returning true tells ItemTouchHelper that the move was applied.
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the task only from the in-memory list; nothing is written to the database here.
        taskList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * A null list or a position at or past the end yields null instead of throwing.
     */
    public Task getItem(int pos) {
        if(taskList!=null && taskList.size()> pos)
            return taskList.get(pos);
        else
            return null;
    }

    /**
     * Linear scan for the task whose _id matches; when none matches it returns 0, the same value
     * as a match in the first row.
     */
    public int getPosition(long id) {
        for (Task item : taskList) {
            if (item.get_id() == id)
                return taskList.indexOf(item);
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The stable id is the row position, not the task's database id, so a task's id changes
        // whenever the list is resorted.
        return position;
    }

    @Override
    public int getItemCount() {
        // While loading, the single row is the loading placeholder, even when taskList is null or
        // empty.
        if (isLoading) {
            return 1;
        } else {
            if(taskList == null) {
                return 0;
            } else {
                return taskList.size();
            }
        }
    }

    @Override
    public TaskListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The layout follows the current isLoading value at creation time; getItemViewType returns
        // the matching type, so a holder created for one state is not rebound in the other.
        if (isLoading) {
            v = inflater.inflate(R.layout.fragment_task_list_item_loding, parent, false);
        } else {
            v = inflater.inflate(R.layout.fragment_task_list_item, parent, false);
        }

        // The holder keeps this listener, but the row click is wired in onBindViewHolder.
        return new ViewHolder(v, onTaskClickedListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // The loading placeholder has no task to show, so only the click handler below is attached
        // to it.
        if (!isLoading) {
            final Task task = taskList.get(position);
            // Set on every bind because holders are recycled and must refer to the current
            // holder's drag.
            viewHolder.dayTourEditingButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only the first finger down starts the drag; later move and up events do
                    // nothing here.
                    if (MotionEventCompat.getActionMasked(motionEvent) ==
                            MotionEvent.ACTION_DOWN) {
                        onStartDragListener.onStartDrag(viewHolder);
                    }
                    // Returning false leaves the event unconsumed, so the view's own touch
                    // handling still runs.
                    return false;
                }
            });

            // do view visibility related to the sz feature, sz values are set to gone as default in xml, here we change that behaviour
            // these fields are just shown when the sz feature is enabled
            if (CustomerIdentification.isAnySZTaskset()) {
                // Visibility is set in both branches because a recycled row keeps whatever state
                // its previous task left.
                viewHolder.szTaskDateLabel.setVisibility(View.VISIBLE);
                viewHolder.szTaskDateTextView.setVisibility(View.VISIBLE);
                viewHolder.szCombinationNumberTextView.setVisibility(View.VISIBLE);
                viewHolder.szCoverOrUncoverPileImageView.setVisibility(View.VISIBLE);
                viewHolder.szMasterSlaveLabel.setVisibility(View.VISIBLE);
                viewHolder.szPartialTaskTextView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.szTaskDateLabel.setVisibility(View.GONE);
                viewHolder.szTaskDateTextView.setVisibility(View.GONE);
                viewHolder.szCombinationNumberTextView.setVisibility(View.GONE);
                viewHolder.szCoverOrUncoverPileImageView.setVisibility(View.GONE);
                viewHolder.szMasterSlaveLabel.setVisibility(View.GONE);
                viewHolder.szPartialTaskTextView.setVisibility(View.GONE);
            }


            // change color for all textviews
            int color = context.getResources().getColor(R.color.task_list_item_textcolor);
            viewHolder.descriptionContentTextView.setTextColor(color);
            viewHolder.partfieldContentTextView.setTextColor(color);
            viewHolder.customerContentTextView.setTextColor(color);
            viewHolder.commentContentTextView.setTextColor(color);
            viewHolder.szTaskDateTextView.setTextColor(color);
            viewHolder.szCombinationNumberTextView.setTextColor(color);
            viewHolder.cropTypeTextView.setTextColor(color);

            if (!isLoading) {
                // Both branches set a background, so a recycled row that was in the day tour loses
                // the grayed selector when it shows a task outside the tour.
                if (task.getDayTourOrderNumber() != null) {
                    // day tour order -> grayed background
                    viewHolder.dayTourBackgroundHighlightingLayout.setBackground(context.getResources().getDrawable(R.drawable.list_selector_grayed));
                } else {
                    viewHolder.dayTourBackgroundHighlightingLayout.setBackground(context.getResources().getDrawable(R.drawable.list_selector));
                }
            }

            // initView fills the remaining views and runs after the SZ visibility block above, so
            // it can override some of it, such as szTaskDateLabel.
            initView(position, viewHolder);
        }
        // This is attached even while loading, where the single placeholder row reports position
        // 0. The position is read from the holder when the row is clicked.
        viewHolder.itemView.setOnClickListener(v -> {
            // Resolved at click time so that moves and resorts since binding report the row's
            // current place; NO_POSITION, returned while the holder is being removed or the data
            // changed before the next layout, is ignored.
            int clickedPosition = viewHolder.getAdapterPosition();
            if (clickedPosition != RecyclerView.NO_POSITION) {
                onTaskClickedListener.onTaskClick(clickedPosition);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // The position is not consulted: all rows share one type, decided by the loading state.
        if (isLoading) {
            return VIEW_TYPE_LOADING;
        } else
            return VIEW_TYPE_TASK;

    }

    /**
     * Joins getSzFilterValue0 of all tasks with ", ", for example "5, 7" for two tasks. The
     * separator is added before the try, so a task whose read throws leaves an empty slot, as in
     * "5, , 9"; the error is logged and the loop continues. An empty list gives "".
     */
    private String getVariableVlaues(List<Task> tasks) {
        String varVal = "";
        for (int i = 0; i < tasks.size(); i++) {
            if (i > 0) varVal += ", ";
            try {
                varVal = varVal + tasks.get(i).getSzFilterValue0();
            } catch (Throwable e) {
                Log.e(FarmpilotFieldMarker.class.getName(), "error fetching variable values for marker", e);
            }
        }
        return varVal;
    }

    /**
     * Pupulates the views for keywords and variable value (Sz-Feature)
     *
     * Sz: The values should be displayed in one view for keywords and variabale value plus the name of the variable value.
     *
     * @param field
     * @param viewHolder
     */
    private void populatekeywordVariableValueViews(Partfield field, ViewHolder viewHolder) {
        // SZ tasksets show the joined variable values with a label taken from the data; other
        // tasksets show the field's keywords with a fixed label.
        if (CustomerIdentification.isAnySZTaskset()) {
            // Sz-Task: we want to show the variable value
            String variableValue = getVariableVlaues(field.getTasks());
            // The view and its label are shown only when the joined values are not empty.
            boolean variableValueDefined = !TextUtil.isEmpty(variableValue);
            TextUtil.displayTextWithCondition(viewHolder.keywordOrVariableValueTextView, variableValue, variableValueDefined);
            if (variableValueDefined) {
                // show the label
                viewHolder.keywordOrVariableValueLabel.setVisibility(View.VISIBLE);
                // Reached only with a non-empty joined string, which needs at least one task, so
                // index 0 exists; the first task's label names the values of all tasks.
                viewHolder.keywordOrVariableValueLabel.setText(field.getTasks().get(0).getSzFilterLabel0());
            } else {
                // hide the label
                viewHolder.keywordOrVariableValueLabel.setVisibility(View.GONE);
            }
        } else {
            // Normal: we want to show keywords
            boolean stichwoerterDefined = !TextUtil.isEmpty(field.getKeywords());
            // Keywords use the same show-or-hide rule as the variable values, with a string
            // resource as label.
            TextUtil.displayTextWithCondition(viewHolder.keywordOrVariableValueTextView, field.getKeywords(), stichwoerterDefined);
            if (stichwoerterDefined) {
                // we have keywords, show the label
                viewHolder.keywordOrVariableValueLabel.setVisibility(View.VISIBLE);
                viewHolder.keywordOrVariableValueLabel.setText(R.string.task_list_item_keywords_label);
            } else {
                viewHolder.keywordOrVariableValueLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the task row from the task at the position, its part field and customer, and several
     * DAO lookups. Every visibility branch below sets both the shown and the hidden state, because
     * a recycled holder keeps the previous task's state otherwise.
     */
    protected void initView(int position, ViewHolder viewHolder) {

        DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getAllTaskWithDayTourNumber();

        if (position > taskList.size()) {
            Log.e(TAG, "getView(): Exception-Error: IndexOutOfBoundsException");
        } else {


            // field and customer may be null; the part field, customer and crop sections check for
            // that before use.
            Task task = taskList.get(position);
            Partfield field = task.getPartfield();
            Customer customer = task.getCustomer();


            //TASK SEQUENCE NUMBER
            viewHolder.sequenceNumberContentTextView.setText(task.getSequenceNumber() + "");

            //DESCRIPTION
            viewHolder.descriptionContentTextView.setText(task.getDescription());

            // Two fixed decimals using the default locale's symbols, so an area of 3.456 prints as
            // 3.46 with that locale's decimal separator.
            DecimalFormat df = new DecimalFormat("0.00");


            //PARTFIELD
            if (field != null) {
                // Builds "description  |  district  |  area ha", for example "North  |  East  |
                // 3.46 ha"; a null or blank district is left out, giving "North  |  3.46 ha".
                StringBuilder builder = new StringBuilder(field.getDescription() + "  |  ");
                if (field.getDistrict() != null && !field.getDistrict().trim().isEmpty()) {
                    builder.append(field.getDistrict()).append("  |  ");
                }
                builder.append(df.format(field.getArea())).append(" ha");
                viewHolder.partfieldContentTextView.setText(builder.toString());
                viewHolder.partfieldContentTextView.setVisibility(View.VISIBLE);
                viewHolder.partfieldContentLabel.setVisibility(View.VISIBLE);
            } else {
                viewHolder.partfieldContentTextView.setVisibility(View.GONE);
                viewHolder.partfieldContentLabel.setVisibility(View.GONE);
            }


            // Starts from the resource text for a missing date and replaces it only when the start
            // date is neither null nor 0, since 0 is treated as unset.
            String szTaskDate = myApplicationContext.getString(R.string.tasklist_item_date_time_null);
            if (task.getStartdate() != null && task.getStartdate() != 0L)
                szTaskDate = DateTimeFormatUtil.getReadableDateAndTimeFromTimeStamp(task.getStartdate());

            // On non-phone layouts a separator is appended so the following combined-task icon
            // keeps its distance from the date.
            if (!context.getResources().getBoolean(R.bool.is_phone)) {
                // add special spaces so the icon of the combined task is not so near to sz startdate
                szTaskDate += " | ";
            }

            viewHolder.szTaskDateTextView.setText(szTaskDate);

            szCheckFieldRank(field, viewHolder);
            szCheckIfCoverOrUncoverProcess(task, viewHolder);
            szCheckPartialTask(task, viewHolder);

            // show the planned loading date, or else the start date
            boolean hasLoadingDate = task.getPlannedLoadingDate() != null && task.getPlannedLoadingDate() != 0;
            // A start date of 0, like null, counts as absent, matching the rule for the planned
            // loading date.
            boolean hasStartDate = task.getStartdate() != null && task.getStartdate() != 0;
            // The planned loading date takes precedence: a task with both dates shows the loading
            // date with its own label. When formatting yields an empty string, the label and value
            // are hidden even though a date exists. Each branch also sets szTaskDateLabel,
            // overriding the visibility chosen in onBindViewHolder.
            if (hasLoadingDate) {
                // get the planned loading date
                String dateString = DateTimeFormatUtil.getReadableDateString(new Date(task.getPlannedLoadingDate()));
                boolean visible = !"".equals(dateString);
                String label = myApplicationContext.getString(R.string.tasklist_item_planned_loading_date);
                TextUtil.displayTextWithCondition(viewHolder.plannedDateLabel, label, visible);
                TextUtil.displayTextWithCondition(viewHolder.plannedDate, dateString, visible);
                viewHolder.szTaskDateLabel.setVisibility(View.VISIBLE);
            } else if (hasStartDate) {
                // get the start date
                String dateString = DateTimeFormatUtil.getReadableDateString(new Date(task.getStartdate()));
                boolean visible = !"".equals(dateString);
                String label = myApplicationContext.getString(R.string.tasklist_item_plan_date);
                TextUtil.displayTextWithCondition(viewHolder.plannedDateLabel, label, visible);
                TextUtil.displayTextWithCondition(viewHolder.plannedDate, dateString, visible);
                viewHolder.szTaskDateLabel.setVisibility(View.VISIBLE);
            } else {
                // hide date section
                TextUtil.displayTextWithCondition(viewHolder.plannedDate, "", false);
                TextUtil.displayTextWithCondition(viewHolder.plannedDateLabel, "", false);
                viewHolder.szTaskDateLabel.setVisibility(View.GONE);
            }

            // set the driverEmployee name if set
            String driverEmployeeName = "";
            String driverEmployeeNameLabel = "";
            boolean visibleDriverEmployeeName = false;
            // An empty or null driver name leaves the text and label empty and hidden; the label
            // string is loaded only when a name exists.
            if (task.getDriverEmployeeName() != null && !task.getDriverEmployeeName().equals("")) {
                driverEmployeeName = task.getDriverEmployeeName();
                driverEmployeeNameLabel = myApplicationContext.getString(R.string.tasklist_item_driver_name);
                visibleDriverEmployeeName = true;
            }
            // set sz combination number if set
            String szCombinationNumber = task.getSzCombinationNumber();

            // The combination number shows only when not empty; its container visibility was set
            // in onBindViewHolder by the SZ switch.
            boolean visibleSzCombinationNumber = !TextUtil.isEmpty(szCombinationNumber);
            TextUtil.displayTextWithCondition(viewHolder.szCombinationNumberTextView, szCombinationNumber, visibleSzCombinationNumber);

            // Phone layouts use TextUtil's parent-hiding variant; the other layouts use the plain
            // variant on the same views.
            if (context.getResources().getBoolean(R.bool.is_phone)) {
                // special views for phue version
                TextUtil.displayTextWithConditionHidingByParent(viewHolder.driverEmployeeName, driverEmployeeName, visibleDriverEmployeeName);
                TextUtil.displayTextWithConditionHidingByParent(viewHolder.driverEmployeeNameLabel, driverEmployeeNameLabel, visibleDriverEmployeeName);
            } else {
                // old way
                TextUtil.displayTextWithCondition(viewHolder.driverEmployeeName, driverEmployeeName, visibleDriverEmployeeName);
                TextUtil.displayTextWithCondition(viewHolder.driverEmployeeNameLabel, driverEmployeeNameLabel, visibleDriverEmployeeName);
            }


            //CUSTOMER
            boolean visibleCustomer = false;
            // A missing customer hides the customer text and, on non-phone layouts, its label as
            // well.
            if (customer != null) {
                visibleCustomer = true;
            }

            if (context.getResources().getBoolean(R.bool.is_phone)) {
                // special views for phue version
                TextUtil.displayTextWithConditionHidingByParent(viewHolder.customerContentTextView, visibleCustomer ? customer.getFullName() : "", visibleCustomer);
            } else {

                if (visibleCustomer) {
                    viewHolder.customerContentTextView.setText(customer.getFullName());
                    viewHolder.customerContentTextView.setVisibility(View.VISIBLE);
                    viewHolder.customerLabel.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.customerContentTextView.setVisibility(View.GONE);
                    viewHolder.customerLabel.setVisibility(View.GONE);
                }
            }


            // The whole comment container follows the same emptiness test as the text, so no empty
            // box is left.
            boolean commentVisible = !TextUtil.isEmpty(task.getCommentAllocation());
            String comment = task.getCommentAllocation();
            TextUtil.displayTextWithCondition(viewHolder.commentContentTextView, comment, commentVisible);

            if (commentVisible) {
                viewHolder.commentContainer.setVisibility(View.VISIBLE);
            } else {
                viewHolder.commentContainer.setVisibility(View.GONE);
            }
            // Chooses between the plain description and the SPC status block, depending on the
            // process chain setting.
            bindSpcView(field, viewHolder, task);




            //CROP TYPE AND KEYWORD ARE ONLY DISPLAYED WITH VALUE
            if (field != null) {

                // Crop type shows with its label only when the name is not empty; the keyword or
                // variable value views are filled next from the same field.
                boolean visibleCropIdentification = !TextUtil.isEmpty(field.getCropTypeName());
                TextUtil.displayTextWithCondition(viewHolder.cropTypeTextView, field.getCropTypeName(), visibleCropIdentification);
                if (visibleCropIdentification) {
                    viewHolder.cropTypeLabel.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.cropTypeLabel.setVisibility(View.GONE);
                }
                // keywords (or variable value for sz-feature)
                populatekeywordVariableValueViews(field, viewHolder);
            } else {
                TextUtil.displayTextWithCondition(viewHolder.cropTypeTextView, "", false);
            }

            // Records that the canceled tag is shown, so the changed tag below is suppressed and
            // at most one of the two appears.
            boolean isSet = false;

            //TASK IS CANCELLED
            if (task.getStatusEnum() == TaskStatus.CANCELED) {
                viewHolder.canceledLabel.setVisibility(View.VISIBLE);
                isSet = true;
            } else
                viewHolder.canceledLabel.setVisibility(View.GONE);


            //TASK CHANGED SINCE LAST SYNC


            if (!isSet && task.getUpdated() != null && task.getUpdated())
                viewHolder.changedLabel.setVisibility(View.VISIBLE);
            else
                viewHolder.changedLabel.setVisibility(View.GONE);

            // Requires the user setting and a part field; otherwise both indicators and their
            // container are hidden. Two way queries run on every bind of such a row.
            if (MyApplicationContext.getSharedPreferencesHandler().isAccessExitWayIndicatorVisibleInTaskList() && field != null) {
                ExtendedPartfieldWayDao extendedPartfieldWayDao = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldWayDao();
                // Becomes true when either way type exists, so the container appears if at least
                // one indicator is visible.
                boolean visible = false;
                boolean hasAccessWays = extendedPartfieldWayDao.getWaysByType(field.getIdRef(), PointType.ACCESS).size() > 0;
                if (hasAccessWays) {
                    viewHolder.accessWayIndicator.setVisibility(View.VISIBLE);
                    visible = true;
                } else {
                    viewHolder.accessWayIndicator.setVisibility(View.GONE);
                }

                boolean hasExitWays = extendedPartfieldWayDao.getWaysByType(field.getIdRef(), PointType.EXIT).size() > 0;
                if (hasExitWays) {
                    viewHolder.exitWayIndicator.setVisibility(View.VISIBLE);
                    visible = true;

                } else {
                    viewHolder.exitWayIndicator.setVisibility(View.GONE);
                }
                if (visible) {
                    viewHolder.accessExitWayIndicatorContainer.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.accessExitWayIndicatorContainer.setVisibility(View.GONE);
                }
            } else {
                viewHolder.accessWayIndicator.setVisibility(View.GONE);
                viewHolder.exitWayIndicator.setVisibility(View.GONE);
                viewHolder.accessExitWayIndicatorContainer.setVisibility(View.GONE);
            }

            boolean measureTemplateExists = false;
            // A template is required for the task's idRef when the DAO returns one; null hides the
            // measure form icon.
            MeasureFormTemplate requiredTemplate = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormTemplateDao().getRequiredTemplateForTask(task.getIdRef());

            // check if we have to show the Measureform Info Drawable
            if (requiredTemplate != null) {
                measureTemplateExists = true;
            }

            if (measureTemplateExists) {
                showMeasureFromInfoDrawable(viewHolder, task, requiredTemplate);
            } else {
                viewHolder.measureformInfo.setVisibility(View.GONE);
            }

            // The bar appears only in the high contrast design, and its color follows the same
            // status order as the status box.
            if (MyApplicationContext.getSharedPreferencesHandler().isTaskListHighContrastDesign()) {
                viewHolder.highContrastBar.setVisibility(View.VISIBLE);
                setBackgroundColorHighContrast(task, viewHolder.highContrastBar, task.getPartfield());
            } else {
                viewHolder.highContrastBar.setVisibility(View.GONE);
            }

            // Shows the add, remove and drag controls only in day tour editing mode.
            checkDayTourEditingMode(viewHolder, task);

            // These three calls set the status box and the NZ and SZ status icons; the NZ call
            // hides its icons for other customers, and the SZ icon depends only on the workflow
            // status.
            setItemNumberBoxBackgroundColor(viewHolder.taskStatusImageView, task, field);
            setNzHarvestingAndPileCoveringStatus(viewHolder, task);
            setSzHarvestingStatus(viewHolder, task);


        }
    }

    private void bindSpcView(Partfield field, ViewHolder viewHolder, Task task) {
        // The general information flag decides per bind; without it the description shows and the
        // SPC block is hidden, and with it the reverse.
        if (!DaoFactoryIsoXml.getInstanceProductive().getExtendedGeneralInformationDao().isSequentialProceccChain()) {
            viewHolder.spcConatiner.setVisibility(View.GONE);
            viewHolder.descriptionContentTextView.setVisibility(View.VISIBLE);

        } else {
            viewHolder.descriptionContentTextView.setVisibility(View.GONE);
            viewHolder.spcConatiner.setVisibility(View.VISIBLE);
            viewHolder.spcConatiner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpcDetailsDialog dialog = new SpcDetailsDialog();
                    dialog.setPartFieldId(task.getPartfieldIdRef());
                    dialog.setTask(task);
                    dialog.show(MainActivity.getInstance().getSupportFragmentManager(), null);
                }
            });

            // The current step comes from the part field, and the next step is looked up in the
            // ordered measure chain.
            SpcMeasure currentSpcMeasure = field.getLastSpcMeasure();
            bindCurrentSpcView(viewHolder, currentSpcMeasure, field);
            SpcMeasure nextSpcMeasure = getNextSpcMeasure(currentSpcMeasure);
            bindNextSpcView(viewHolder, nextSpcMeasure, field);
        }
    }

    /**
     * Steps through allSpcMeasures by id, not by object identity. With ids [a, b, c]: no current
     * step gives a, b gives c, c gives null, and an id not in the list also gives null. A null or
     * empty list with no current step gives null.
     */
    private SpcMeasure getNextSpcMeasure(SpcMeasure currentSpcMeasure) {
        if(currentSpcMeasure == null){
            if(allSpcMeasures != null && allSpcMeasures.size() > 0) {
                return allSpcMeasures.get(0);
            }
        }else {
            for (SpcMeasure spcMeasure : allSpcMeasures
            ) {
                if (currentSpcMeasure.getId().equals(spcMeasure.getId())) {
                    int index = allSpcMeasures.indexOf(spcMeasure);

                    // The last measure of the chain has no successor, so the next view shows the
                    // finished text.
                    if(index == allSpcMeasures.size() -1) {
                        return null;
                    }else{
                        return allSpcMeasures.get(index + 1);
                    }
                }
            }
        }
        return null;
    }

    private void bindCurrentSpcView(ViewHolder viewHolder, SpcMeasure currentSpcMeasure, Partfield field) {
        if (currentSpcMeasure != null) {
            // Shows a 1-based number: order number 0 appears as 1.
            int index = currentSpcMeasure.getOrderNr() + 1;
            viewHolder.spcStatusCurrentIcon.setVisibility(View.VISIBLE);
            viewHolder.spcStatusCurrentIcon.setText(String.valueOf(index));
            String strCurrentText = context.getString(R.string.done) + ": " + currentSpcMeasure.getName();
            // A DEFAULT measure appends its done date and a PLANING measure its planned date, each
            // only when the field has that date; other types show the name alone. The two branches
            // pass true and false to getSmartDate respectively.
            if(currentSpcMeasure.getType() == SpcMeasureStructureParser.MEASURE_TYPE.DEFAULT.getValue() && field.getLastSpcMeasureDate() != null){
                strCurrentText += " | " + DateUtil.getSmartDate(context, new Date(field.getLastSpcMeasureDate()), true);
            }else if(currentSpcMeasure.getType() == SpcMeasureStructureParser.MEASURE_TYPE.PLANING.getValue() && field.getLastSpcMeasurePlanedDate() != null){
                strCurrentText += " | " + DateUtil.getSmartDate(context, new Date(field.getLastSpcMeasurePlanedDate()), false);
            }
            viewHolder.spcStatusCurrentText.setText(strCurrentText);
        } else {
            // INVISIBLE keeps the icon's space so the texts stay aligned when no step has been
            // done.
            viewHolder.spcStatusCurrentIcon.setVisibility(View.INVISIBLE);
            viewHolder.spcStatusCurrentText.setText(context.getString(R.string.spc_not_startet));
        }
    }

    private void bindNextSpcView(ViewHolder viewHolder, SpcMeasure nextSpcMeasure, Partfield field) {
        // The next step uses the same 1-based numbering as the current step.
        if (nextSpcMeasure != null) {
            int index = nextSpcMeasure.getOrderNr() + 1;
            viewHolder.spcStatusNextIcon.setVisibility(View.VISIBLE);
            viewHolder.spcStatusNextIcon.setText(String.valueOf(index));
            String strNext = context.getString(R.string.next) + ": " + nextSpcMeasure.getName();
            viewHolder.spcStatusNextText.setText(strNext);
        }else {
            // A null next step is reported as finished, which also covers a current step that is
            // not in the chain.
            viewHolder.spcStatusNextIcon.setVisibility(View.INVISIBLE);
            viewHolder.spcStatusNextText.setText(context.getString(R.string.spc_finished));
        }
    }

    private void checkDayTourEditingMode(ViewHolder viewHolder, Task task) {
        // In editing mode a task outside the tour gets only the add button, and a task inside it
        // gets the drag handle and the remove button. Listeners are set on every bind so they
        // capture the task now shown in the recycled row.
        if (MyApplicationContext.getSharedPreferencesHandler().isDayTourListEditingMode()) {
            viewHolder.dayTourEditingButtonContainer.setVisibility(View.VISIBLE);
            viewHolder.layoutSpace.setVisibility(View.VISIBLE);
            if (task.getDayTourOrderNumber() == null) {
                // task is not in daytour -> set add button visible
                viewHolder.dayTourEditingRemoveButton.setVisibility(View.GONE);
                viewHolder.dayTourEditingButton.setVisibility(View.GONE);

                viewHolder.dayTourEditingAddButton.setVisibility(View.VISIBLE);
                viewHolder.dayTourEditingAddButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDayTourAddButtonClicked(task);
                    }
                });

            } else {
                // task is in daytour -> set drag and remove buttons visible
                viewHolder.dayTourEditingAddButton.setVisibility(View.GONE);
                viewHolder.dayTourEditingButton.setVisibility(View.VISIBLE);
                viewHolder.dayTourEditingRemoveButton.setVisibility(View.VISIBLE);
                viewHolder.dayTourEditingRemoveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDayTourRemoveButtonClicked(task);
                    }
                });
            }
        } else {
            viewHolder.dayTourEditingButtonContainer.setVisibility(View.GONE);
            viewHolder.layoutSpace.setVisibility(View.GONE);
        }
    }

    private void onDayTourRemoveButtonClicked(Task task) {
        // Clearing the number moves the task out of the leading block on the resort. The other
        // tasks keep their numbers; gaps do not matter, because the sort only compares them.
        task.setDayTourOrderNumber(null);
        DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().update(task);
        resortListView(true);
        TaskHandler.getInstance().broadcastMapUpdate();
        updateDayTourListCounter();


    }

    private void onDayTourAddButtonClicked(Task task) {
        // Ignores a task that is already in the tour, so a double tap does not move it to the end
        // twice.
        if (task.getDayTourOrderNumber() == null) {
            Integer currentLastTaskNumber = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getLastDayTourNumber();
            // Appends after the highest number stored: if the last is 4 the task gets 5, and with
            // no numbered task it gets 0.
            task.setDayTourOrderNumber(currentLastTaskNumber != null ? currentLastTaskNumber + 1 : 0);
            DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().update(task);
            resortListView(true);
            TaskHandler.getInstance().broadcastMapUpdate();
            updateDayTourListCounter();
        }
    }

    private void updateDayTourListCounter() {
        // Refreshes the day tour counter in the header through MainActivity's static instance.
        MainActivity.getInstance().getHeaderMenu().updateDayTourHeader();
    }

    private void resortListView(boolean animation) {
        // Sorts taskList in place. Tasks with a day tour number come first, ascending; the rest
        // follow by sequence number. For A(tour 2), B(none, seq 5), C(tour 0), D(none, seq 1) the
        // order is C, A, D, B. Collections.sort is stable, so equal keys keep their relative
        // order.
        Collections.sort(taskList, new Comparator<Task>() {
            @Override
            public int compare(Task t1, Task t2) {
                // sort by dayTourNumber and, if null, the sequence number
                if (t1.getDayTourOrderNumber() != null && t2.getDayTourOrderNumber() == null) {
                    // A task in the tour is placed before one that is not, whatever their sequence
                    // numbers are.
                    return -1;
                } else if (t1.getDayTourOrderNumber() == null && t2.getDayTourOrderNumber() != null) {
                    return 1;
                } else if (t1.getDayTourOrderNumber() == null && t2.getDayTourOrderNumber() == null) {
                    return t1.getSequenceNumber().compareTo(t2.getSequenceNumber());
                } else {

                    return t1.getDayTourOrderNumber().compareTo(t2.getDayTourOrderNumber());
                }
            }
        });
        // refresh the view, notify change
        if (animation) {
            // Without animation no notification is sent here; onItemMove relies on its own
            // notifyItemMoved calls instead of a full refresh.
            notifyDataSetChanged();
        }
    }


    private void showMeasureFromInfoDrawable(ViewHolder viewHolder, final Task task, final MeasureFormTemplate requiredFormTemplate) {
        viewHolder.measureformInfo.setVisibility(View.VISIBLE);
        // The listener is attached on every bind so a recycled row opens the form for its current
        // task and template.
        viewHolder.measureformInfo.setOnClickListener(new View.OnClickListener() {
            // the OnClickListener opens the measure form for the task
            @Override
            public void onClick(View v) {
                // Queried at click time, so a form saved after binding is found.
                List<MeasureForm> allFilledForms = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().getAllMeasureFormsNotSubmittedWithTaskReference(task);
                // An unsubmitted form is reopened, and only the first one returned is used;
                // otherwise a new editor is created from the required template.
                if (allFilledForms.size() > 0) {
                    //TODO: We are currently supporting one measure form, we have to decide what to do when we have to support more
                    MeasureForm measureForm = allFilledForms.get(0);
                    MainActivity.getInstance().showMeasureForm(measureForm, task);
                } else {
                    MeasureFormEditorFragment measureFormFragment = MeasureFormEditorFragment.createInstanceWithTaskReference(requiredFormTemplate, null, MainActivity.getInstance(), task, null, true);
                    MainActivity.getInstance().showFragmentAsMainContent(measureFormFragment);
                }
            }
        });
    }

    private void setSzHarvestingStatus(ViewHolder viewHolder, Task task) {
        // The SZ icon depends only on the workflow status, not on the customer identification.
        int szAsIcon = SzUtils.getHarvestingIconResId(task.getSzWorkflowStatus());
        // -1 means no icon for that status, which hides the view.
        if (szAsIcon == -1) {
            viewHolder.szHarvestingStatus.setVisibility(View.GONE);
        } else {
            viewHolder.szHarvestingStatus.setImageResource(szAsIcon);
            viewHolder.szHarvestingStatus.setVisibility(View.VISIBLE);
        }
    }

    private void setNzHarvestingAndPileCoveringStatus(ViewHolder viewHolder, Task task) {
        // For customers other than NZ all three NZ indicators are hidden.
        if (CustomerIdentification.getFarmpilotCustomerIdentification() == CustomerIdentification.NZ) {
            int harvestingAsIcon = NzUtils.getHarvestingStatusIconResId(task.getNzLoaderStatus());
            if (harvestingAsIcon == -1) {
                viewHolder.nzHarvestingStatus.setVisibility(View.GONE);
            } else {
                viewHolder.nzHarvestingStatus.setImageResource(harvestingAsIcon);
                viewHolder.nzHarvestingStatus.setVisibility(View.VISIBLE);
            }

            // The finished-loading icon is independent of the harvesting status icon, so both can
            // show together.
            if (task.getNzIsLoadingFinished()) {
                viewHolder.nzIsLoadingFinishedIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nzIsLoadingFinishedIcon.setVisibility(View.GONE);
            }

            // Uses the same -1 convention as the harvesting status: no icon means the view is
            // hidden.
            int pileCoveringAsIcon = NzUtils.getPileCoveringStatusIconResId(task.getNzPileCoveringStatus());
            if (pileCoveringAsIcon == -1) {
                viewHolder.nzPileCoveringStatus.setVisibility(View.GONE);
            } else {
                viewHolder.nzPileCoveringStatus.setImageResource(pileCoveringAsIcon);
                viewHolder.nzPileCoveringStatus.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.nzPileCoveringStatus.setVisibility(View.GONE);
            viewHolder.nzHarvestingStatus.setVisibility(View.GONE);
            viewHolder.nzIsLoadingFinishedIcon.setVisibility(View.GONE);
        }
    }

    private void szCheckFieldRank(Partfield field, ViewHolder viewHolder) {
        // Only SZ tasksets read the field's rank; here the field is dereferenced without a null
        // check. MASTER and SLAVE get styled tags, and any other rank hides the tag.
        if (CustomerIdentification.isAnySZTaskset()) {
            // master or slave?
            switch (field.getSzRankEnum()) {
                case MASTER:
                    viewHolder.szMasterSlaveLabel.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_rect_green_border));
                    viewHolder.szMasterSlaveLabel.setTextColor(context.getResources().getColor(R.color.fp_green));
                    viewHolder.szMasterSlaveLabel.setText(R.string.tasklist_item_sz_headfield);
                    viewHolder.szMasterSlaveLabel.setVisibility(View.VISIBLE);
                    break;

                case SLAVE:
                    viewHolder.szMasterSlaveLabel.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_rect_gray_border));
                    viewHolder.szMasterSlaveLabel.setTextColor(context.getResources().getColor(R.color.fp_gray));
                    viewHolder.szMasterSlaveLabel.setText(R.string.tasklist_item_sz_bodyfield);
                    viewHolder.szMasterSlaveLabel.setVisibility(View.VISIBLE);
                    break;

                default:
                    viewHolder.szMasterSlaveLabel.setVisibility(View.GONE);
                    break;
            }
        } else {
            viewHolder.szMasterSlaveLabel.setVisibility(View.GONE);
        }

    }

    /**
     * The partial task tag needs both conditions: a partial task and an SZ taskset.
     */
    private void szCheckPartialTask(Task task, ViewHolder viewHolder) {
        //show or not teilschlag tag
        if (task.getIsPartialTaskOrDefaultValue() && CustomerIdentification.isAnySZTaskset()) {
            viewHolder.szPartialTaskTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.szPartialTaskTextView.setVisibility(View.GONE);
        }
    }

    private void szCheckIfCoverOrUncoverProcess(Task task, ViewHolder viewHolder) {
        // COVER and UNCOVER each get their own icon and background; any other process type,
        // including HARVEST, hides the view.
        if (CustomerIdentification.isAnySZTaskset()) {
            //cover or uncover pile
            switch (task.getSZCoverOrUncoverProcess()) {
                case COVER:
                    viewHolder.szCoverOrUncoverPileImageView.setImageResource(R.drawable.btn_zudecken);
                    viewHolder.szCoverOrUncoverPileImageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_blue));
                    viewHolder.szCoverOrUncoverPileImageView.setVisibility(View.VISIBLE);
                    break;

                case UNCOVER:
                    viewHolder.szCoverOrUncoverPileImageView.setImageResource(R.drawable.btn_aufdecken);
                    viewHolder.szCoverOrUncoverPileImageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_magenta));
                    viewHolder.szCoverOrUncoverPileImageView.setVisibility(View.VISIBLE);
                    break;

                default:
                    viewHolder.szCoverOrUncoverPileImageView.setVisibility(View.GONE);
                    break;
            }
        } else {
            viewHolder.szCoverOrUncoverPileImageView.setVisibility(View.GONE);
        }
    }

    private void setBackgroundColorHighContrast(Task task, View highContrastBar, Partfield field) {

        // Picks the bar color by precedence: running, worked by master, worked by partner,
        // claimed, an unchanged SZ combined field in the harvest process, then the plain status. A
        // paused task that is claimed is therefore brown, not purple.
        TaskStatus status = task.getStatusEnum();

        // Running wins over every other flag, so a running task worked by a partner still shows
        // orange.
        if (status == TaskStatus.RUNNING) {
              /* [Status 4]:  Task als in Bearbeitung melden: */
            highContrastBar.setBackgroundColor(context.getResources().getColor(R.color.fp_orange));

        } else {

            if (task.getIsWorkedByMasterOrDefaultValue()) {
              /* [Status 6]:  Mit Leitrechner bearbeiten */
                highContrastBar.setBackgroundColor(context.getResources().getColor(R.color.fp_green));
            } else {

                if (task.getIsWorkedByPartnerOrDefaultValue()) {
                 /* [Status 7]:  Mit Partner bearbeiten */
                    highContrastBar.setBackgroundColor(context.getResources().getColor(R.color.fp_yellow));
                } else {

                    // A claimed task is brown regardless of who claimed it; the status box below
                    // tells the two cases apart.
                    if (task.isClaimed()) {
                        highContrastBar.setBackgroundColor(context.getResources().getColor(R.color.fp_brown));
                    } else if (ExtendedTaskDao.isSzUnchangedVerbundschlag(task, field) && task.getSZCoverOrUncoverProcess() == SZProcessType.HARVEST) {
                /* [Status 9] Bearbeitung eines Verbundschlags der bereits mit einem Partner für [Änderung nötig] in Arbeit ist, versehen.
                Wird ausgeblendet, wenn dieser [Status 6], [Status 7] oder [Status 8] annimmt. */
                        highContrastBar.setBackgroundColor(context.getResources().getColor(R.color.szHarvesting));

                    } else {
                        // Reached only when none of the flags above applies; statuses without a
                        // case, including RUNNING, which is handled earlier, fall to blue.
                        switch (status) {
                            case PAUSED:
                              /* [Status 3] Pause*/
                                highContrastBar.setBackgroundColor(context.getResources().getColor(R.color.fp_purple));
                                break;
                            case FINISHED:
                                /* [Status 5]: Task als beendet melden */
                                // TODO change to task finished color
                                highContrastBar.setBackgroundColor(context.getResources().getColor(R.color.fp_gray));
                                break;
                            case CANCELED:
                                /* [Status 10] Task abgebrochen */
                                highContrastBar.setBackgroundColor(context.getResources().getColor(R.color.fp_red));
                                break;
                            default:
                                highContrastBar.setBackgroundColor(context.getResources().getColor(R.color.fp_blue));
                                break;
                        }
                    }
                }
            }
        }
    }

    private void setItemNumberBoxBackgroundColor(ImageView itemNumberBox, Task task, Partfield field) {
        // Uses the same precedence as the high contrast bar, so bar and status box agree for a
        // task, and also sets the matching icon.
        TaskStatus status = task.getStatusEnum();


        // Running has the highest precedence here, just as for the bar.
        if (status == TaskStatus.RUNNING) {
            /* [Status 4]:  Task als in Bearbeitung melden: */
            itemNumberBox.setBackgroundResource(R.drawable.rounded_square_orange);
            // [<] = play Icon
            itemNumberBox.setImageResource(R.drawable.btn_play_white);
        } else {

            if (task.getIsWorkedByMasterOrDefaultValue()) {
              /* [Status 6]:  Mit Leitrechner bearbeiten */
                itemNumberBox.setBackgroundResource(R.drawable.rounded_square_green);
                // Leitfahrzeug Icon
                itemNumberBox.setImageResource(R.drawable.btn_leitfahrzeug);
            } else {
                if (task.getIsWorkedByPartnerOrDefaultValue()) {
                 /* [Status 7]:  Mit Partner bearbeiten */
                    itemNumberBox.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_square_yellow));
                    // Partnerfahrzeug Icon
                    itemNumberBox.setImageResource(R.drawable.btn_partnerfahrzeug);
                } else if (task.isClaimed()) {
                    // A task claimed by this user gets the bordered brown background; a task
                    // claimed by someone else gets the plain one, with the same megaphone icon.
                    if (task.isClaimedByMe()) {
                        // Megaphone Icon
                        itemNumberBox.setBackgroundResource(R.drawable.rounded_square_brown_with_border);
                        itemNumberBox.setImageResource(R.drawable.ic_bullhorn_white);
                    } else {
                        // Megaphone Icon
                        itemNumberBox.setBackgroundResource(R.drawable.rounded_square_brown);
                        itemNumberBox.setImageResource(R.drawable.ic_bullhorn_white);
                    }

                } else if (ExtendedTaskDao.isSzUnchangedVerbundschlag(task, field) && task.getSZCoverOrUncoverProcess() == SZProcessType.HARVEST) {
                /* [Status 9] Bearbeitung eines Verbundschlags der bereits mit einem Partner für [Änderung nötig] in Arbeit ist, versehen.
                Wird ausgeblendet, wenn dieser [Status 6], [Status 7] oder [Status 8] annimmt. */
                    itemNumberBox.setBackgroundResource(R.drawable.rounded_square_pink);
                    itemNumberBox.setImageResource(R.drawable.btn_minus_white);
                } else {
                    // Equal to status above; it is reached only when no flag applies, and an
                    // unmatched status falls to the blue default with the plus icon.
                    switch (task.getStatusEnum()) {
                        case PAUSED:
                          /* [Status 3] Pause*/
                            itemNumberBox.setBackgroundResource(R.drawable.rounded_square_purple);
                            // || Pause Icon
                            itemNumberBox.setImageResource(R.drawable.btn_pause_white);
                            break;
                        case FINISHED:
                            /* [Status 5]: Task als beendet melden */
                            itemNumberBox.setBackgroundResource(R.drawable.rounded_square_gray);
                            // TODO: "finished" Icon
                            itemNumberBox.setImageResource(R.drawable.btn_stop_check);
                            break;
                        case CANCELED:
                            /* [Status 10] Task abgebrochen */
                            itemNumberBox.setBackgroundResource(R.drawable.rounded_square_red);
                            // TODO: "canceled" Icon
                            itemNumberBox.setImageResource(R.drawable.btn_close_white);
                            break;
                        default:
                            itemNumberBox.setBackgroundResource(R.drawable.rounded_square_blue);
                            // + Plus Icon;
                            itemNumberBox.setImageResource(R.drawable.btn_plus_white);
                            break;
                    }
                }

            }
        }

    }

    public void setIsLoading(boolean isLoading) {
        // notifyDataSetChanged is needed because the row count and the view type both change with
        // this flag.
        this.isLoading = isLoading;
        notifyDataSetChanged();
    }

    public void setTaskList(List<Task> taskList) {
        // Only swaps the reference and sends no change notification, so the caller has to trigger
        // one (setIsLoading does) before the rows show the new list.
        this.taskList = taskList;
    }

    public void refreshSpcMeasures(){
        // Reloads the ordered measure chain; rows already bound keep their old next-step text
        // until they are bound again.
        this.allSpcMeasures = DaoFactoryIsoXml.getInstanceProductive().getExtendedSpcMeasureDao().getAllMeasuresOrderedByOrderNrAsc();
    }

    public interface OnTaskClickedListener {
        /**
         * Receives the adapter position at the time of the click.
         */
        void onTaskClick(int position);
    }

    /**
     * Looks up all row views once at creation, so binding only assigns values. As an
     * ItemTouchHelperViewHolder it dims the row while it is being dragged or swiped.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        OnTaskClickedListener onTaskClickedListener;


        public View highContrastBar;             // status colour bar for the high contrast design
        public ImageView taskStatusImageView;   // Task status indicator picture
        public TextView szCombinationNumberTextView;  // Task combination number for SZ

        public ImageView szCoverOrUncoverPileImageView;
        public TextView szTaskDateLabel;
        public TextView szTaskDateTextView;
        public TextView plannedDateLabel;
        public TextView plannedDate;

        public TextView driverEmployeeNameLabel;
        public TextView driverEmployeeName;
        public TextView szMasterSlaveLabel;
        public TextView cropTypeLabel;
        public TextView cropTypeTextView;
        public TextView keywordOrVariableValueLabel;
        public TextView keywordOrVariableValueTextView;

        public TextView commentLabel;
        public View commentContainer;
        public TextView commentContentTextView;
        public LinearLayout changedLabel;
        public LinearLayout canceledLabel;

        public TextView customerLabel;
        public TextView customerContentTextView;
        public TextView partfieldContentLabel;
        public TextView partfieldContentTextView;
        public TextView descriptionContentTextView;
        public TextView sequenceNumberContentTextView;
        public TextView szPartialTaskTextView;

        public ImageView measureformInfo;

        public LinearLayout accessExitWayIndicatorContainer;
        public ImageView accessWayIndicator;
        public ImageView exitWayIndicator;

        public ImageView nzHarvestingStatus;
        public ImageView nzIsLoadingFinishedIcon;
        public ImageView nzPileCoveringStatus;

        public ImageView szHarvestingStatus;
        public View spcConatiner;
        public TextView spcStatusCurrentIcon;
        public TextView spcStatusCurrentText;
        public TextView spcStatusNextIcon;
        public TextView spcStatusNextText;


        // views for the day tour mode
        public RelativeLayout dayTourBackgroundHighlightingLayout;
        public ImageView taskArrowImageView;// The task Arrow image view
        public View dayTourEditingButtonContainer;
        public ImageView dayTourEditingAddButton;
        public ImageView dayTourEditingRemoveButton;
        public FrameLayout dayTourEditingButton;
        public FrameLayout dayTourEditingUp;
        public FrameLayout dayTourEditingDown;
        public View layoutSpace;

        public ViewHolder(View v, OnTaskClickedListener onTaskClickedListener) {
            super(v);

            // These lookups run for both the task layout and the loading layout.
            highContrastBar = v.findViewById(R.id.high_contrast_bar);
            taskStatusImageView = (ImageView) v.findViewById(R.id.status_imageview);
            szCombinationNumberTextView = (TextView) v.findViewById(R.id.sz_combination_number_textview);

            szCoverOrUncoverPileImageView = (ImageView) v.findViewById(R.id.taskList_listViewItem_szCoverUncover);
            szTaskDateLabel = (TextView) v.findViewById(R.id.task_information_start_label);
            szTaskDateTextView = (TextView) v.findViewById(R.id.task_information_start_value);
            plannedDateLabel = (TextView) v.findViewById(R.id.task_information_shipping_label);
            plannedDate = (TextView) v.findViewById(R.id.task_information_shipping_value);
            driverEmployeeNameLabel = (TextView) v.findViewById(R.id.task_information_driver_label);
            driverEmployeeName = (TextView) v.findViewById(R.id.task_information_driver_value);
            szMasterSlaveLabel = (TextView) v.findViewById(R.id.sz_master_slave_tag);
            cropTypeLabel = (TextView) v.findViewById(R.id.task_information_crop_label);
            cropTypeTextView = (TextView) v.findViewById(R.id.task_information_crop_value);
            keywordOrVariableValueLabel = (TextView) v.findViewById(R.id.task_information_keyword_or_variable_value_label);
            keywordOrVariableValueTextView = (TextView) v.findViewById(R.id.task_information_keyword_or_variable_value_value);
            commentLabel = (TextView) v.findViewById(R.id.task_information_info_label);
            commentContainer = v.findViewById(R.id.task_information_container);
            commentContentTextView = (TextView) v.findViewById(R.id.task_information_info_value);
            changedLabel = (LinearLayout) v.findViewById(R.id.updated_container);
            canceledLabel = (LinearLayout) v.findViewById(R.id.cancelled_container);
            customerLabel = (TextView) v.findViewById(R.id.task_information_customer_label);
            customerContentTextView = (TextView) v.findViewById(R.id.task_information_customer_value);
            partfieldContentLabel = (TextView) v.findViewById(R.id.task_information_field_label);
            partfieldContentTextView = (TextView) v.findViewById(R.id.task_information_field_value);
            descriptionContentTextView = (TextView) v.findViewById(R.id.task_description_textview);
            sequenceNumberContentTextView = (TextView) v.findViewById(R.id.sequence_number_textview);
            szPartialTaskTextView = (TextView) v.findViewById(R.id.partial_task_tag);
            measureformInfo = (ImageView) v.findViewById(R.id.measureformInfo);
            accessExitWayIndicatorContainer = (LinearLayout) v.findViewById(R.id.accessExitWayIndicatorContainer);
            accessWayIndicator = (ImageView) v.findViewById(R.id.accessWayIndicator);
            exitWayIndicator = (ImageView) v.findViewById(R.id.exitWayIndicator);
            nzHarvestingStatus = (ImageView) v.findViewById(R.id.nzHarvestingStatus);
            nzIsLoadingFinishedIcon = (ImageView) v.findViewById(R.id.nzIsLoadingFinishedIcon);
            nzPileCoveringStatus = (ImageView) v.findViewById(R.id.nzPileCoveringStatus);
            szHarvestingStatus = (ImageView) v.findViewById(R.id.szHarvestingStatus);
            spcConatiner = v.findViewById(R.id.spc_conatiner);
            spcStatusCurrentIcon = (TextView) v.findViewById(R.id.spcStatusCurrentIcon);
            spcStatusCurrentText = (TextView) v.findViewById(R.id.spcStatusCurrentText);
            spcStatusNextIcon = (TextView) v.findViewById(R.id.spcStatusNextIcon);
            spcStatusNextText = (TextView) v.findViewById(R.id.spcStatusNextText);


            //day tour mode (pencil)
            dayTourBackgroundHighlightingLayout = (RelativeLayout) v.findViewById(R.id.dayTourBackgroundHighlightingLayout);
            taskArrowImageView = (ImageView) v.findViewById(R.id.taskList_listViewItem_arrow);
            dayTourEditingButtonContainer = v.findViewById(R.id.day_tour_editing_button_container);
            dayTourEditingAddButton = (ImageView) v.findViewById(R.id.day_tour_editing_add_button);
            dayTourEditingRemoveButton = (ImageView) v.findViewById(R.id.day_tour_editing_remove_button);
            dayTourEditingButton = (FrameLayout) v.findViewById(R.id.day_tour_editing_button);
            layoutSpace = v.findViewById(R.id.layoutSpace);

            this.onTaskClickedListener = onTaskClickedListener;
        }

        @Override
        public void onItemSelected() {
            // Half opacity marks the row that is being dragged or swiped.
            itemView.setAlpha(0.5f);

        }

        @Override
        public void onItemClear() {
            // Restores full opacity when the drag or swipe ends, so a recycled row does not stay
            // dimmed.
            itemView.setAlpha(1f);

        }
    }
}
