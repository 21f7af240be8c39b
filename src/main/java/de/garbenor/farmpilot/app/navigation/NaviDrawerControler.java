/*
 * Builds and runs the app's primary navigation drawer inside the main activity. init looks up the
 * drawer layout and list views, then initPrimaryDrawerEntrys builds a fixed list of entries, keeps
 * those whose status filters pass, and shows their names through an ArrayAdapter. A click maps the
 * list position back to the visible entry and dispatches on its EntryType to a main activity or
 * utility action. Visibility is checked only when the entries are built, so app status changes
 * show up only after initPrimaryDrawerEntrys runs again. Subclasses supply an optional drawer
 * listener.
 */
package de.garbenor.farmpilot.app.navigation;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler;
import de.garbenor.farmpilot.app.members.VehicleUtils;
import de.garbenor.farmpilot.app.utils.DayTourUtils;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses only have to provide getDrawerListener; all drawer building and click handling
 * happens here.
 */
public abstract class NaviDrawerControler {

    public static final String TAG = "NaviDrawerControler";


    ListView drawerListPrimary;
    DrawerLayout drawerLayout;
    ArrayAdapter drawerAdapter;
    /**
     * Starts at -1 until an item is clicked; init checks this position again after the entries are
     * rebuilt.
     */
    int selectedPosition = -1;


    /**
     * The main activity instance must already have its layout set, since both drawer views are
     * looked up here and used without null checks.
     */
    public void init() {
        final MainActivity mainActivity = MainActivity.getInstance();
//----------------------------------------------- Init the drawer itself
        drawerLayout = mainActivity.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // A subclass may return null, in which case no listener is registered.
        DrawerLayout.DrawerListener listener = getDrawerListener();
        if (listener != null) {
            drawerLayout.setDrawerListener(listener);
        }
        drawerListPrimary = mainActivity.findViewById(R.id.drawer_list_primary);
        // The list view must be assigned before this call, because building the entries installs
        // the adapter and click listener on it.
        initPrimaryDrawerEntrys();
        // The stored position indexes the visible list, so if visibility changed since the last
        // build it may now mark a different entry.
        drawerListPrimary.setItemChecked(selectedPosition, true);

//--------------------------------------------------------- Start
        closePrimaryDrawer();

    }

    /**
     * Copies only the entries whose filters pass, keeping their original order.
     */
    private List<DrawerEntry> getVisibleEntries(List<DrawerEntry> drawerEntryList) {
        List<DrawerEntry> visibleList = new ArrayList<>();

        for (DrawerEntry next : drawerEntryList) {
            if(next.isVisible()) {
                visibleList.add(next);
            }
        }
        return visibleList;
    }


    /**
     * Checks visibility again while collecting names. When given the visible list, the result
     * lines up index by index with it, as long as no filter result changes between the two calls.
     */
    public String[] getStrings(List<DrawerEntry> drawerEntryList) {
        List<String> stringList = new ArrayList<>();

        for (DrawerEntry next : drawerEntryList) {
            if (next.isVisible()) {
                stringList.add(next.name);
            }
        }
        return stringList.toArray( new String[ 0]);
    }

    /**
     * Entries are added in display order, and each filter set added with addOr decides whether
     * that entry appears.
     */
    public void initPrimaryDrawerEntrys() {

        IsMasterFilter isMaster = new IsMasterFilter();
        IsSlaveFilter isSlave = new IsSlaveFilter();
        IsNotMasterNorSlaveFilter isNotMasterNorSlave = new IsNotMasterNorSlaveFilter();
        IsRestrictedModeFilter isRestrictedMode = new IsRestrictedModeFilter();

        List<DrawerEntry> drawerEntryList = new ArrayList<>();

        CustomerIdentification id = CustomerIdentification.getFarmpilotCustomerIdentification();
        // The measure form entry is left out only when the customer is CLARIANT and the app is a
        // slave. Any other customer, or a non-slave CLARIANT app, gets it.
        if(id != CustomerIdentification.CLARIANT || !AppStatus.getInstance().isSlave()) {
            drawerEntryList.add(new DrawerEntry(R.string.measure_form_editor_title_without_task, EntryType.MEASURE_FORM_WITHOUT_TASK).addOr(new MeasureWithoutTaskActiveFiler()));
        }
        drawerEntryList.add(new DrawerEntry(R.string.delivery_note_history, EntryType.DELIVERY_NOTE_HISTORY));
        // The day trip list needs every part of the AND to pass. In restricted mode, or when the
        // app is a slave, the entry is hidden, because the third filter always matches.
        drawerEntryList.add(new DrawerEntry(R.string.title_day_trip_list, EntryType.DAY_TRIP_LIST).addOr(new AndFilter().add(new NotFilter( isRestrictedMode)).add(new NotFilter( isSlave)).add(new DayListVisibleActive())));
        drawerEntryList.add(new DrawerEntry(R.string.title_fleet_vehicle_tracking, EntryType.VEHICLE_TRACKING).addOr(new VehicleTrackingActiveFilter()));
        // Shown only when the app is master, since the second filter always matches.
        drawerEntryList.add(new DrawerEntry(R.string.title_request_vehicle,EntryType.REQUEST_VEHICLE).addOr(new AndFilter().add(isMaster).add(new RequestVehicleActiveFiler())));
        // The choose master and radar entries use the inverse rule: they are hidden while the app
        // is master.
        drawerEntryList.add(new DrawerEntry(R.string.title_fleet_choose_master,EntryType.CHOOSE_MASTER).addOr(new AndFilter().add(new NotFilter( isMaster)).add(new ChooseMasterActiveFilter())));
        drawerEntryList.add(new DrawerEntry(R.string.title_fleet_vehicle_radar,EntryType.VEHICLE_RADAR).addOr(new AndFilter().add(new NotFilter( isMaster)).add(new VehicleRadarActiveFilter())));
        drawerEntryList.add(new DrawerEntry(R.string.title_fleet_message, EntryType.MESSAGES).addOr(new MessagesActiveFilter()));
        drawerEntryList.add(new DrawerEntry(R.string.title_config, EntryType.SETTINGS).addOr(new SettingsActiveFilter()));
        drawerEntryList.add(new DrawerEntry(R.string.title_login, EntryType.LOGIN).addOr(new LoginActiveFilter()));
        drawerEntryList.add(new DrawerEntry(R.string.privacy_policy, EntryType.PRIVACY_POLICY).addOr(new PrivacyPolicyFilter()));
        drawerEntryList.add(new DrawerEntry(R.string.title_finish, EntryType.FINISH).addOr(new FinishActiveFilter()));

        // The visible set is captured once here, and the click listener below keeps using this
        // same list.
        final List<DrawerEntry> visibleEntries = getVisibleEntries( drawerEntryList);

        String[] drawerNames = getStrings(visibleEntries);


        // Each name fills the text1 view of the drawer_item layout.
        drawerAdapter = new ArrayAdapter(MainActivity.getInstance(), R.layout.drawer_item, android.R.id.text1, drawerNames);
        // Set the adapter for the list view
        drawerListPrimary.setAdapter(drawerAdapter);


        drawerListPrimary.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id
                    ) {
                        // The position is valid for visibleEntries because the adapter's names
                        // were built from that list in the same order.
                        selectItemPrimary(position, visibleEntries.get(position).type);
                    }
                }
        );
    }




    /**
     * Stores and checks the position, closes the drawer, then dispatches on the entry type. The
     * drawer closes first, whatever the chosen action does.
     */
    private void selectItemPrimary(int position, EntryType type) {


        selectedPosition = position;
        if (drawerListPrimary != null) {
            // update selected item, then close the drawer
            drawerListPrimary.setItemChecked(position, true);
        }
        closePrimaryDrawer();
        final MainActivity mainActivity = (MainActivity) MainActivity.getInstance();
        switch(type) {
            case MEASURE_FORM_WITHOUT_TASK:
                // Opens the measure form overview with a null argument, which is how it is reached
                // without a task.
                mainActivity.showMeasureFormOverview(null);
                break;
            case DELIVERY_NOTE_HISTORY:
                mainActivity.showDeliveryNoteHistory();
                break;
            case VEHICLE_TRACKING:
                NewVehicleTrackingHandler.getInstance().showVehicleTrackingDialog();
                break;
            case REQUEST_VEHICLE:
                mainActivity.showRequestVehicleDialog();
                break;
            case MESSAGES:
                mainActivity.showMessageHistory();
                break;
            case SETTINGS:
                // Vehicle data is requested from the service before the settings screen opens.
                AppToServiceBroadcaster.requestVehicleData();
                mainActivity.showSettings();
                break;
            case LOGIN:
                mainActivity.showLoginFragment(true);
                break;
            case PRIVACY_POLICY:
                showPrivacyPolicy();
                break;
            case FINISH:
                mainActivity.exit();
                break;
            case CHOOSE_MASTER:
                VehicleUtils.requestAllVehiclesForMasterSwitch();
                break;
            case VEHICLE_RADAR:
                mainActivity.showVehicleRadar();
                break;
            case DAY_TRIP_LIST:
                DayTourUtils.enterDayTourEditing();
                break;
            // REFERENCE_TERMINAL and TEST_BUTTON fall through here, since no entries of those
            // types are built.
            default:
                //nothing
        }
    }

    /**
     * Opens the URL held in the privacy_policy_url string resource with an ACTION_VIEW intent, so
     * an external app handles it.
     */
    private void showPrivacyPolicy() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.getInstance().getString(R.string.privacy_policy_url)));
        MainActivity.getInstance().startActivity(browserIntent);
    }


    /**
     * The null check lets this be called before init without effect. The same holds for the open,
     * toggle and open-state methods below.
     */
    private void closePrimaryDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerListPrimary);

        }
    }

    private void openPrimaryDrawer() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(drawerListPrimary);

        }
    }

    /**
     * Uses the current open state, so repeated calls alternate between open and closed.
     */
    public void togglePrimaryDrawer() {
        if (isDrawerPrimaryOpen()) {
            closePrimaryDrawer();
        } else {
            openPrimaryDrawer();
        }
    }


    /**
     * Reports closed when init has not yet set the layout.
     */
    public boolean isDrawerPrimaryOpen() {
        if (drawerLayout == null) {
            return false;
        }
        return drawerLayout.isDrawerOpen(drawerListPrimary);
    }


    /**
     * Only closes an open drawer. When the drawer is already closed this does nothing.
     */
    public void onBackPressed() {
        if (isDrawerPrimaryOpen()) {
            closePrimaryDrawer();
        }
    }


    /**
     * A single yes/no condition, checked each time an entry's visibility is evaluated.
     */
    private interface StatusFilter {
        boolean isMatching();
    }

    private class IsMasterFilter implements StatusFilter {

        @Override
        public boolean isMatching() {
            return AppStatus.getInstance().isMaster();
        }
    }

    private class IsSlaveFilter implements StatusFilter {

        @Override
        public boolean isMatching() {
            return AppStatus.getInstance().isSlave();
        }
    }

    /**
     * Matches only when the app is neither slave nor master.
     */
    private class IsNotMasterNorSlaveFilter implements StatusFilter {


        @Override
        public boolean isMatching() {
            return !AppStatus.getInstance().isSlave() && !AppStatus.getInstance().isMaster();
        }
    }

    /**
     * Reads the restricted mode flag from the shared preferences handler.
     */
    private class IsRestrictedModeFilter implements StatusFilter {
        @Override
        public boolean isMatching() {
            MyApplicationContext.getInstance();
            return MyApplicationContext.getSharedPreferencesHandler().isRestrictedMode();
        }
    }


    /**
     * Holds the display name, the type used for dispatch, and a list of filters that are combined
     * with OR.
     */
    private class DrawerEntry {
        String name;
        List<StatusFilter> filters = new ArrayList<>();
        EntryType type;

        DrawerEntry(String name, EntryType type) {
            this.name = name;
            this.type = type;
        }

        DrawerEntry(int stringId, EntryType type) {
            // The string resource is resolved when the entry is created, so the name stays fixed
            // for the life of the entry.
            this(MyApplicationContext.getInstance().getResources().getString(stringId), type);
        }


        /**
         * An entry with no filters is always visible. Otherwise the first matching filter makes it
         * visible, and it is hidden only when none match.
         */
        boolean isVisible() {
            if (filters.isEmpty()) {
                return true;
            } else {
                for (StatusFilter next : filters) {
                    if (next.isMatching()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Returns this so that calls can be chained while building the entry list.
         */
        DrawerEntry addOr(StatusFilter filter) {
            filters.add(filter);
            return this;
        }
    }

    /**
     * Matches only when every added filter matches. An empty AndFilter matches.
     */
    private class AndFilter implements StatusFilter {

        List<StatusFilter> filterList = new ArrayList<>();

        AndFilter add(StatusFilter filter) {
            filterList.add(filter);
            return this;
        }

        @Override
        public boolean isMatching() {

            boolean result = true;
            for(StatusFilter next : filterList) {
                // The non-short-circuit &= means every filter's isMatching is called, even after
                // one has already failed.
                result &= next.isMatching();
            }
            return result;
        }
    }

    /**
     * Matches unconditionally. Inside an AND it does not narrow the result, and as an entry's only
     * OR filter it keeps the entry always visible. The classes below behave the same way.
     */
    private class DayListVisibleActive implements StatusFilter {
        @Override
        public boolean isMatching() {
            return true;
        }
    }

    private class VehicleTrackingActiveFilter implements StatusFilter {
        @Override
        public boolean isMatching() {
            return true;
        }
    }

    private class MeasureWithoutTaskActiveFiler implements StatusFilter {

        @Override
        public boolean isMatching() {
            return true;
        }
    }

    private class RequestVehicleActiveFiler implements StatusFilter {

        @Override
        public boolean isMatching() {
            return true;
        }
    }

    private class MessagesActiveFilter implements StatusFilter {
        @Override
        public boolean isMatching() {
            return true;
        }
    }

    private class SettingsActiveFilter implements StatusFilter {
        @Override
        public boolean isMatching() {
            return true;
        }
    }

    private class LoginActiveFilter implements StatusFilter {

        @Override
        public boolean isMatching() {
            return true;
        }
    }

    private class PrivacyPolicyFilter implements StatusFilter {
        @Override
        public boolean isMatching() {
            return true;

        }
    }


    private class FinishActiveFilter implements StatusFilter {
        @Override
        public boolean isMatching() {
            return true;

        }
    }

    private class ChooseMasterActiveFilter implements StatusFilter {
        @Override
        public boolean isMatching() {
            return true;

        }
    }

    private class VehicleRadarActiveFilter implements StatusFilter {
        @Override
        public boolean isMatching() {
            return true;

        }
    }


    /**
     * Always matches, although no entry in the list uses it.
     */
    private class ReferenceTerminalActive implements StatusFilter {
        @Override
        public boolean isMatching() {
            return true;
        }
    }

    /**
     * Inverts the wrapped filter, for example NotFilter(isMaster) matches on any app that is not
     * master.
     */
    private class NotFilter implements StatusFilter {
        StatusFilter filter;

        public NotFilter(StatusFilter filter) {
            this.filter = filter;
        }


        @Override
        public boolean isMatching() {
            return !filter.isMatching();

        }
    }






    /**
     * Called once during init. Returning null leaves the drawer without a listener.
     */
    abstract public DrawerLayout.DrawerListener getDrawerListener();

    /**
     * REFERENCE_TERMINAL and TEST_BUTTON have no entries built here. The order of the constants
     * has no effect on display order, which comes from initPrimaryDrawerEntrys.
     */
    enum EntryType {MEASURE_FORM_WITHOUT_TASK, DELIVERY_NOTE_HISTORY, VEHICLE_TRACKING, REQUEST_VEHICLE, MESSAGES, SETTINGS, LOGIN, FINISH, PRIVACY_POLICY, CHOOSE_MASTER, VEHICLE_RADAR, REFERENCE_TERMINAL, DAY_TRIP_LIST, TEST_BUTTON};
}
