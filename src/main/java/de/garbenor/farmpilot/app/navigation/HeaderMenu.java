/*
 * Builds the app's header bar by inflating a layout into this RelativeLayout, binding its child
 * views and switching their visibility between a normal mode and a back-navigation mode. Most
 * buttons act directly on app-wide singletons such as MainActivity, TaskSetHandler and the shared
 * preferences. The path-edit and pile-edit buttons instead forward clicks to callbacks the host
 * installs through setters. updateButtons recomputes the main buttons from the back-navigation
 * flag, the task filter, download availability and unread messages, and refreshes the day-tour
 * overlay first. The overflow button opens a modal list popup that closes when an item is chosen.
 */
package de.garbenor.farmpilot.app.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.DeploymentSettings;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.settings.SharedPreferencesHandler;
import de.garbenor.farmpilot.app.tasks.TaskSetHandler;
import de.garbenor.farmpilot.app.utils.DayTourUtils;
import de.garbenor.farmpilot.app.utils.ViewUtil;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.fieldmap.SizeUtil;

public class HeaderMenu extends RelativeLayout
{
    @BindView(R.id.actionbutton_overflow)
    ImageView actionbutton_overflow;

    @BindView(R.id.header_logo_text)
    TextView headerLogoText;
    @BindView(R.id.header_logo_icon)
    ImageView headerLogoIcon;

    @BindView(R.id.header_day_tour_editing_title)
    TextView dayTourEditingTitle;
    @BindView(R.id.dayTourEditingOverlay)
    RelativeLayout dayTourEditingOverlay;
    @BindView(R.id.dayTourTaskCounter)
    TextView dayTourTaskCounter;
    @BindView(R.id.counterLabel)
    TextView dayTourCounterLabel;
    @BindView(R.id.actionbutton_daytour_send)
    ImageView dayTourSend;
    @BindView(R.id.actionbutton_daytour_filter)
    ImageView dayTourFilter;
    @BindView(R.id.header_back_handle_day_tour_list)
    ImageView dayTourBackButton;

    @BindView(R.id.actionbutton_filter)
    ImageView filterButton;
    @BindView(R.id.actionbutton_download)
    ImageView actionbutton_download;

    @BindView(R.id.actionbutton_loadstatus)
    ImageView loadStatusButton;
    @BindView(R.id.actionbutton_message)
    ImageView messageButton;
    @BindView(R.id.header_back_handle)
    ImageView backButton;
    @BindView(R.id.header_drawer_handle)
    ImageView drawerButton;
    @BindView(R.id.actionbutton_nightMode)
    ImageView nightModeButton;

    /**
     * Read only by updateButtons and changed only through displayBackNavigation; false at
     * construction, so the header starts in normal mode with the drawer handle shown.
     */
    boolean isInBackNavigationMode = false;

    // edit paths
    @BindView(R.id.actionbutton_editpath_save)
    ImageView editPathButtonSave;
    @BindView(R.id.actionbutton_editpath_paste)
    ImageView editPathButtonPaste;
    @BindView(R.id.actionbutton_editpath_copy)
    ImageView editPathButtonCopy;
    @BindView(R.id.actionbutton_editpath_delete)
    ImageView editPathButtonDelete;
    @BindView(R.id.editPathButtonViewGroup)
    ViewGroup editPathButtonViewGroup;
    /**
     * Null until setEditPathCallBack is called; while null, the four path buttons ignore clicks
     * entirely, without even playing the bounce animation.
     */
    EditPathCallBack editPathCallBack;

    // edit piles
    @BindView(R.id.editPileButtonViewGroup)
    ViewGroup editPileButtonViewGroup;
    @BindView(R.id.actionbutton_editpile_save)
    ImageView editPileButtonSave;
    /**
     * Null until setEditPileCallback is called; while null, the pile save button ignores clicks
     * and does not animate.
     */
    EditPileCallback editPileCallback;

    DayTourListCallBack dayTourListCallBack;

    /**
     * Created once by initOverflowPopup during construction, so openOverflowMenu can rely on it
     * being non-null.
     */
    ListPopupWindow overflowPopupWindow;

    /**
     * Every constructor ends in initView, so child views are bound and listeners set whether the
     * header is created in code or inflated from XML.
     */
    public HeaderMenu(Context context)
    {
        super(context);
        initView(context);
    }

    public HeaderMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public HeaderMenu(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden group takes no room in the header.
     */
    public void setShowEditPileButtons(boolean showEditPileButton)
    {
        if(showEditPileButton) editPileButtonViewGroup.setVisibility(VISIBLE);
        else editPileButtonViewGroup.setVisibility(GONE);
    }

    public void setShowEditFieldButtons(boolean showEditFiledButton)
    {
        if(showEditFiledButton) editPathButtonViewGroup.setVisibility(VISIBLE);
        else editPathButtonViewGroup.setVisibility(GONE);
    }

    /**
     * Hands out the live group, so callers can change it directly, bypassing
     * setShowEditFieldButtons.
     */
    public ViewGroup getEditFieldButtonViewGroup()
    {
        return editPathButtonViewGroup;
    }

    public void setEditPathCallBack(EditPathCallBack editPathCallBack)
    {
        this.editPathCallBack = editPathCallBack;
    }

    public ViewGroup getEditPileButtonViewGroup()
    {
        return editPileButtonViewGroup;
    }

    public void setEditPileCallback(EditPileCallback editPileCallback)
    {
        this.editPileCallback = editPileCallback;
    }

    public void setDayTourListCallBack(DayTourListCallBack dayTourListCallBack)
    {
        this.dayTourListCallBack = dayTourListCallBack;
    }

    /**
     * Order matters here: the layout must be inflated before binding, because binding looks the
     * views up by id among the inflated children, and no field may be touched before binding.
     */
    private void initView(Context ctx)
    {
        View rootView = View.inflate(ctx, R.layout.header_menue, this);
        // View.inflate with a root attaches the layout to this header and returns the header
        // itself, so binding sees this object and fills every @BindView field plus the overflow
        // click handler.
        ButterKnife.bind(rootView);

        // The icon is shown and the text kept INVISIBLE, so the text still reserves its space in
        // the layout.
        headerLogoIcon.setVisibility(VISIBLE);
        headerLogoText.setVisibility(INVISIBLE);

        // Phones never get the night-mode button; updateButtons applies the same rule again on
        // every refresh.
        if (AppStatus.getInstance().isPhone()) nightModeButton.setVisibility(GONE);

        actionbutton_download.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TaskSetHandler.getInstance().loadTaskSet(null);
            }
        });

        nightModeButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                MainActivity.getInstance().changeNightMode();
            }
        });

        filterButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity.getInstance().toggleFilterDialog();
            }
        });

        loadStatusButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onLoadStatusButtonClicked();
            }
        });

        // Sets the initial truck or parking icon from the stored status; the visibility it forces
        // is corrected by updateButtons at the end of initView.
        updateVehicleLoadedButton();

        editPathButtonSave.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same pattern for each edit button: animate and forward only when a callback is
                // installed.
                if(editPathCallBack != null)
                {
                    ViewUtil.Companion.animateBounce(getContext(), editPathButtonSave);
                    editPathCallBack.onSavePathsClicked();
                }
            }
        });

        editPathButtonCopy.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(editPathCallBack != null)
                {
                    ViewUtil.Companion.animateBounce(getContext(), editPathButtonCopy);
                    editPathCallBack.onCopySelectedPathClicked();
                }
            }
        });

        editPathButtonDelete.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(editPathCallBack != null)
                {
                    ViewUtil.Companion.animateBounce(getContext(), editPathButtonDelete);
                    editPathCallBack.onDeletePathClicked();
                }
            }
        });

        editPathButtonPaste.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(editPathCallBack != null)
                {
                    ViewUtil.Companion.animateBounce(getContext(), editPathButtonPaste);
                    editPathCallBack.onPastePathClicked();
                }
            }
        });

        editPileButtonSave.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(editPileCallback != null)
                {
                    ViewUtil.Companion.animateBounce(getContext(), editPileButtonSave);
                    editPileCallback.onSavePilesClicked();
                }
            }
        });

        dayTourSend.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(dayTourListCallBack != null)
                {
                    ViewUtil.Companion.animateBounce(getContext(), dayTourSend);
                    dayTourListCallBack.onSendDayTourClicked();
                }
            }
        });
        messageButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity.getInstance().showMessageHistory();
                MainActivity.getInstance().updateNewMessageHint();
            }
        });

        dayTourBackButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Passes the application, not this view's context, to the cancellation dialog
                // helper.
                DayTourUtils.showDialogForCancellation(MainActivity.getInstance().getApplication());
            }
        });

        dayTourFilter.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity.getInstance().toggleFilterDialog();
            }
        });

        dayTourSend.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DayTourUtils.showDialogForDayTourListSending(getContext());
            }
        });

        DeploymentSettings.isProductiveVersion();

        // Runs after all listeners are set so the initial visibility matches current state; it
        // needs the task DAO, the shared preferences and the app status to be usable at
        // construction time.
        updateButtons();

        // Must come after binding, because the popup anchors to actionbutton_overflow.
        initOverflowPopup();
    }

    /**
     * Both the adapter's item callback and the list's item click listener dismiss the popup, so
     * choosing any entry closes it.
     */
    private void initOverflowPopup()
    {
        overflowPopupWindow = new ListPopupWindow(getContext());
        OverflowPopupAdapter adapter = new OverflowPopupAdapter(new OverflowPopupAdapter.OnOverflowPopupItemClickedCallback()
        {
            @Override
            public void onItemClicked()
            {
                overflowPopupWindow.dismiss();
            }
        });

        overflowPopupWindow.setAdapter(adapter);
        overflowPopupWindow.setAnchorView(actionbutton_overflow);
        // Sizes are given in dp and converted to pixels; on a phone the next block overwrites
        // them, giving 250 by 400 dp instead of 500 by 800.
        overflowPopupWindow.setWidth(SizeUtil.dpToPx(500));
        overflowPopupWindow.setHeight(SizeUtil.dpToPx(800));

        if (AppStatus.getInstance().isPhone())
        {
            overflowPopupWindow.setWidth(SizeUtil.dpToPx(250));
            overflowPopupWindow.setHeight(SizeUtil.dpToPx(400));
        }

        // A modal popup takes focus and input while shown, so the screen behind it does not react
        // until it closes.
        overflowPopupWindow.setModal(true);
        overflowPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                overflowPopupWindow.dismiss();
            }
        });
    }

    /**
     * Reads the current status once, then stores and broadcasts the next status derived from it,
     * and finally redraws the icon from the newly stored value.
     */
    private void onLoadStatusButtonClicked()
    {
        SharedPreferencesHandler.VehicleLoadingStatus currentVehicleLoadingStatus = MyApplicationContext.getInstance().getSharedPreferencesHandler().getVehicleLoadingStatus();
        MyApplicationContext.getInstance().getSharedPreferencesHandler().setVehicleLoadingStatus(currentVehicleLoadingStatus.getNextVehicleLoadingStatus());
        AppToServiceBroadcaster.sendVehicleLoadingStatus(currentVehicleLoadingStatus.getNextVehicleLoadingStatus());
        updateVehicleLoadedButton();
    }

    /**
     * Despite its name it shows or hides the button: VISIBLE when the message DAO reports unread
     * messages, otherwise GONE; it queries the DAO on every call.
     */
    public void setMessageButtonVisible()
    {
        //setz das messageSymbol in menu leiste
        boolean hasUnreadMessages = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedMessageDao().hasUnreadMessages();
        if(hasUnreadMessages)
        {
            messageButton.setVisibility(VISIBLE);
        } else
        {
            messageButton.setVisibility(GONE);
        }
    }

    /**
     * Always makes the button visible, then picks the icon from the stored status; a status not
     * matched below leaves the previous icon in place.
     */
    private void updateVehicleLoadedButton()
    {
        loadStatusButton.setVisibility(VISIBLE);

        SharedPreferencesHandler.VehicleLoadingStatus currentVehicleLoadingStatus = MyApplicationContext.getInstance().getSharedPreferencesHandler().getVehicleLoadingStatus();
        switch (currentVehicleLoadingStatus)
        {
            case EMPTY:
                loadStatusButton.setImageResource(R.drawable.empty_truck);

                break;
            case FULL:
                loadStatusButton.setImageResource(R.drawable.full_truck);

                break;
            case BREAK:
                loadStatusButton.setImageResource(R.drawable.parking);

                break;
        }
    }


    /**
     * Stores the mode and refreshes immediately, so callers need no separate updateButtons call.
     */
    public void displayBackNavigation(boolean displayBackNavigation)
    {
        this.isInBackNavigationMode = displayBackNavigation;
        updateButtons();
    }

    /**
     * Null checks cover calls made after the bindings have been cleared and the fields set back to
     * null.
     */
    public void setBackHandleClickHandler(View.OnClickListener backHandleClickHandler)
    {
        if (backButton != null) backButton.setOnClickListener(backHandleClickHandler);
    }

    public void setDrawerHandleClickHandler(View.OnClickListener drawerHandleClickHandler)
    {
        if (drawerButton != null) drawerButton.setOnClickListener(drawerHandleClickHandler);
    }

    /**
     * Reached through the binding's debounced click listener on the overflow button.
     */
    @OnClick({R.id.actionbutton_overflow})
    void openOverflowMenu()
    {
        HeaderMenu.this.overflowPopupWindow.show();
    }

    /**
     * Shows the overlay only while day-tour list editing is on. The filter icon shows whether a
     * task filter is set, the counter shows the number of tasks with a day-tour number after a
     * leading space, and the label is singular only for exactly one task. For example, 3 tasks
     * give " 3" with the plural label, and 0 tasks also take the plural.
     */
    public void updateDayTourHeader()
    {
        boolean isModeEnabled = MyApplicationContext.getSharedPreferencesHandler().isDayTourListEditingMode();
        if (isModeEnabled)
        {
            dayTourEditingOverlay.setVisibility(VISIBLE);

            if (DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getFilter() != null)
                dayTourFilter.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_filter_set));
            else
                dayTourFilter.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_filter));

            int taskCount = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getAllTaskWithDayTourNumber().size();
            dayTourTaskCounter.setText(" " + taskCount);

            if (taskCount == 1)
                dayTourCounterLabel.setText(MainActivity.getInstance().getString(R.string.task));
            else
                dayTourCounterLabel.setText(MainActivity.getInstance().getString(R.string.tasks));
        } else
            dayTourEditingOverlay.setVisibility(GONE);
    }

    /**
     * Back-navigation mode shows only the back handle among these buttons; normal mode shows the
     * drawer, load status and overflow buttons and decides the rest from current state.
     */
    public void updateButtons()
    {
        updateDayTourHeader();

        if (isInBackNavigationMode)
        {
            backButton.setVisibility(VISIBLE);
            drawerButton.setVisibility(GONE);
            loadStatusButton.setVisibility(GONE);
            nightModeButton.setVisibility(GONE);
            actionbutton_overflow.setVisibility(GONE);
            filterButton.setVisibility(GONE);
            actionbutton_download.setVisibility(GONE);
            messageButton.setVisibility(GONE);
        } else
        {
            backButton.setVisibility(GONE);
            // Night mode stays hidden on phones in both modes.
            if (!AppStatus.getInstance().isPhone()) nightModeButton.setVisibility(VISIBLE);
            else nightModeButton.setVisibility(GONE);
            drawerButton.setVisibility(VISIBLE);
            loadStatusButton.setVisibility(VISIBLE);
            actionbutton_overflow.setVisibility(VISIBLE);
            setMessageButtonVisible();

            // The filter button appears only while a task filter is set.
            if (DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getFilter() != null)
                filterButton.setVisibility(VISIBLE);
            else
                filterButton.setVisibility(GONE);

            // The download button appears only while the app status reports a task set available
            // for download.
            if (MyApplicationContext.getInstance().getStatus().isTaskSetDownloadAvailable())
                actionbutton_download.setVisibility(VISIBLE);
            else
                actionbutton_download.setVisibility(GONE);
        }
    }

    public class DownloadButton
    {
        ImageView button;
        boolean isnewTasksetForDownload = false;

        public DownloadButton(ImageView button)
        {
            this.button = button;
        }
    }
}
