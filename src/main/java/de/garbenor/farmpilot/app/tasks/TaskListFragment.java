/*
 * Shows the current filtered task list in a RecyclerView with drag-and-drop reordering, and keeps
 * it in step with app-wide broadcasts. onActivityCreated builds the adapter and touch helper,
 * loads tasks from TaskSetHandler, then registers receivers on the application context; onDetach
 * unregisters them. Receivers reload the data, redraw rows or scroll to a task found by its id
 * ref. The tasks field is shared by the adapter, click handling and position lookups, and each
 * reload replaces it by reference.
 */
package de.garbenor.farmpilot.app.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;

import java.util.ArrayList;
import java.util.List;

public class TaskListFragment extends Fragment implements TaskListAdapter.OnTaskClickedListener, OnStartDragListener {

	public static final String TAG = TaskListFragment.class.getCanonicalName();

	public static final String SHOW_ICONS_BELOW_TEXT_KEY = "isShowIconsBelowText";

	private RecyclerView listView;
	RecyclerView.LayoutManager layoutManager;

	private ItemTouchHelper itemTouchHelper;
	private TaskListAdapter taskVOArrayAdapter;

	private MyApplicationContext myApplicationContext;

	/**
	 * Set by the jump receiver and saveScrollPosition; SpcStructureUpdateReceiver scrolls back to
	 * it after a structure change.
	 */
	private int lastViewedPosition = 0;
	private int lastViewedPositionOfset = 0;

	private TaskListUpdateReceiver taskListUpdateReceiver;
	private SpcStructureUpdateReceiver spcStructureUpdateReceiver;
	private JumpToTaskOnTaskListReceiver jumpToTaskOnTaskListReceiver;

	private ShowTaskDetailsReceiver showTaskDetailsReceiver;
	private HideTaskDetailsReceiver hideTaskDetailsReceiver;

	/**
	 * Starts as an empty list so the adapter built in initList has a non-null list before the
	 * first load.
	 */
	private List<Task> tasks = new ArrayList<>();

	public TaskListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_task_list, container, false);

		listView = (RecyclerView) rootView.findViewById(R.id.taskList_listView);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Cast assumes the application object is a MyApplicationContext; it is used to register
		// receivers and to build the layout manager.
		myApplicationContext = (MyApplicationContext) MainActivity.getInstance().getApplicationContext();

		// initList must run before updateListData, because updateList calls the adapter directly
		// and would fail on a null adapter; receivers are registered last, so no broadcast arrives
		// before the list exists.
		initList();
		updateListData(true);

		initializeAllBroadcastReceivers();
	}

	private void saveScrollPosition(int position) {
		// Position 0 is never stored, so a top position keeps the previous value.
		if (position != 0) {
			lastViewedPosition = position;
			View view = listView.getChildAt(0);
			// Offset of the first child below the padding, 0 with no children; e.g. child top 40
			// px and top padding 16 px give 24.
			lastViewedPositionOfset = (view == null ? 0 : view.getTop() - listView.getPaddingTop());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateColors();
	}

	@Override
	public void onDetach() {
		// Each receiver is unregistered and nulled, so the null checks in
		// initializeAllBroadcastReceivers register fresh ones if the fragment is attached again.
		if (taskListUpdateReceiver != null) {
			myApplicationContext.unregisterReceiver(taskListUpdateReceiver);
			taskListUpdateReceiver = null;
		}
		if (spcStructureUpdateReceiver != null) {
			myApplicationContext.unregisterReceiver(spcStructureUpdateReceiver);
			spcStructureUpdateReceiver = null;
		}
		if (showTaskDetailsReceiver != null) {
			myApplicationContext.unregisterReceiver(showTaskDetailsReceiver);
			showTaskDetailsReceiver = null;
		}
		if (hideTaskDetailsReceiver != null) {
			myApplicationContext.unregisterReceiver(hideTaskDetailsReceiver);
			hideTaskDetailsReceiver = null;
		}
		if (jumpToTaskOnTaskListReceiver != null) {
			myApplicationContext.unregisterReceiver(jumpToTaskOnTaskListReceiver);
			jumpToTaskOnTaskListReceiver = null;
		}
		super.onDetach();
	}

	@Override
	public void onTaskClick(int position) {
		// The position indexes the same list the adapter shows; an out-of-range position makes get
		// throw.
		Task task = tasks.get(position);
		setTaskOpenedFlag(task);
		TaskHandler.getInstance().showOrHideTaskDetails(task);
		TaskHandler.getInstance().broadcastJumpToSelectedTask(false, true);
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		itemTouchHelper.startDrag(viewHolder);
	}

	private void initList() {
		// The fragment is passed twice, as click listener and as drag-start listener.
		taskVOArrayAdapter = new TaskListAdapter(MainActivity.getInstance(), tasks, myApplicationContext, this, this);
		listView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(myApplicationContext);
		listView.setLayoutManager(layoutManager);
		listView.setAdapter(taskVOArrayAdapter);

		// Drag handles call onStartDrag, which hands the row to this helper; the callback works on
		// the adapter's list.
		ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(taskVOArrayAdapter);
		itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(listView);
	}

	private void updateList() {
		taskVOArrayAdapter.setTaskList(tasks);
		taskVOArrayAdapter.notifyDataSetChanged();
	}

	private void setTaskOpenedFlag(Task task) {
		// getUpdated returns a Boolean that may be null, and null counts as not updated; the
		// database write and redraw happen only when the flag is true.
		if (task.getUpdated() != null && task.getUpdated()) {
			task.setUpdated(false);
			DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().update(task);
			taskVOArrayAdapter.notifyDataSetChanged();
		}
	}

	private void updateListData(boolean showLoadingSpinner) {
		// The flag only switches the adapter's loading state; the data is then set in the same
		// call.
		if (showLoadingSpinner) {
			showDataLoading();
		} else {
			hideDataLoading();
		}
		// The returned list is stored directly, not copied here.
		setData(TaskSetHandler.getInstance().getCurrentFilteredTasks());
	}

	private void setData(List<Task> pTasks) {
		tasks = pTasks;
		this.updateList();
	}

	private void showDataLoading() {
		if (taskVOArrayAdapter != null) {
			taskVOArrayAdapter.setIsLoading(true);
		}
	}

	private void hideDataLoading() {
		if (taskVOArrayAdapter != null) {
			taskVOArrayAdapter.setIsLoading(false);
		}
	}

	private void jumpToActiveOrSelectedTask() {
		Task taskDisplayedInDetails = TaskHandler.getInstance().getTaskDisplayedInDetails();
		Task runningTask = TaskHandler.getInstance().getRunningTask();
		if (listView != null && tasks != null) {
			// Every match scrolls, so the last match wins: detail task at 2 and running task at 5
			// end at 5, detail task at 7 and running task at 3 end at 7.
			for (int i = 0; i < tasks.size(); i++) {
				if (taskDisplayedInDetails != null && tasks.get(i).getIdRef().equals(taskDisplayedInDetails.getIdRef())) {
					listView.scrollToPosition(i);
				}
				if (runningTask != null && tasks.get(i).getIdRef().equals(runningTask.getIdRef())) {
					listView.scrollToPosition(i);
				}
			}
		}
	}

	/**
	 * Called from onResume; redraws every row so colours are reapplied.
	 */
	private void updateColors() {
		if (taskVOArrayAdapter != null) {
			taskVOArrayAdapter.notifyDataSetChanged();
		}
	}

	private void initializeAllBroadcastReceivers() {
		if (taskListUpdateReceiver == null) {
			taskListUpdateReceiver = new TaskListUpdateReceiver();

			// One receiver serves two actions, the task list update and the SPC status received
			// action.
			IntentFilter taskListIntentFilter = new IntentFilter("tasklist.update.intent");
			taskListIntentFilter.addAction("farmpilot.spc.status.received.intent");
			myApplicationContext.registerReceiver(taskListUpdateReceiver, taskListIntentFilter);
		}
		if (spcStructureUpdateReceiver == null) {
			spcStructureUpdateReceiver = new SpcStructureUpdateReceiver();

			IntentFilter spcIntentFilter = new IntentFilter("spc.structure.changed.intent");
			myApplicationContext.registerReceiver(spcStructureUpdateReceiver, spcIntentFilter);
		}
		if (jumpToTaskOnTaskListReceiver == null) {
			jumpToTaskOnTaskListReceiver = new JumpToTaskOnTaskListReceiver();

			IntentFilter spcIntentFilter = new IntentFilter("jump.to.task.in.list.intent");
			myApplicationContext.registerReceiver(jumpToTaskOnTaskListReceiver, spcIntentFilter);
		}
		if (showTaskDetailsReceiver == null) {
			showTaskDetailsReceiver = new ShowTaskDetailsReceiver();

			IntentFilter spcIntentFilter = new IntentFilter("show.task.details.intent");
			myApplicationContext.registerReceiver(showTaskDetailsReceiver, spcIntentFilter);
		}
		if (hideTaskDetailsReceiver == null) {
			hideTaskDetailsReceiver = new HideTaskDetailsReceiver();

			IntentFilter spcIntentFilter = new IntentFilter("hide.task.details.intent");
			myApplicationContext.registerReceiver(hideTaskDetailsReceiver, spcIntentFilter);
		}
	}

	private int getTaskPosition(String taskRefId) {
		List<Task> tasks = this.tasks;
		// A null id, a null list or no match all return 0, so a jump scrolls to the top,
		// indistinguishable from a match at index 0.
		final int DEFAULT_POSITION = 0;
		if (taskRefId == null || tasks == null) return DEFAULT_POSITION;
		for (int i = 0; i < tasks.size(); i++) {
			if (taskRefId.equals(tasks.get(i).getIdRef())) {
				return i;
			}
		}

		return DEFAULT_POSITION;
	}

// ################################### broadcast receivers ###################################

	public class TaskListUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Without the extra the spinner defaults to false, so the reload hides it.
			boolean showSpinner = intent.getBooleanExtra("show.spinner", false);
			updateListData(showSpinner);
		}
	}

	public class SpcStructureUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			//update spcMeasures
			taskVOArrayAdapter.refreshSpcMeasures();
			//jump to current position
			listView.scrollToPosition(lastViewedPosition);
			// Measures are refreshed, the list scrolls back to lastViewedPosition, then all rows
			// are redrawn.
			taskVOArrayAdapter.notifyDataSetChanged();
		}
	}

	public class JumpToTaskOnTaskListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String taskRefId = intent.getStringExtra("taskRefId");
			if (listView != null && taskRefId != null) {
				int taskPosition = getTaskPosition(taskRefId);
				// Stored so a later structure update returns to this row.
				lastViewedPosition = taskPosition;
				listView.scrollToPosition(lastViewedPosition);
			}
		}
	}

	public class JumpToActiveTaskOnTaskListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Scrolls to the task shown in details or the running task, whichever match comes
			// later in the list.
			jumpToActiveOrSelectedTask();
		}
	}

	public class ShowTaskDetailsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (taskVOArrayAdapter != null) {
				// Redraws all rows when details are shown; the hide receiver below does the same.
				taskVOArrayAdapter.notifyDataSetChanged();
			}
		}
	}

	public class HideTaskDetailsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (taskVOArrayAdapter != null) {
				taskVOArrayAdapter.notifyDataSetChanged();
			}
		}
	}

}
