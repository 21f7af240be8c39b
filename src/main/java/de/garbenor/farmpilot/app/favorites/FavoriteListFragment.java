package de.garbenor.farmpilot.app.favorites;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Favorite;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment containing the List of all available Favorites.
 */
public class FavoriteListFragment extends Fragment {

    public static final String TAG = FavoriteListFragment.class.getName();
    public ListView listView;

    //region attributes
    private FavoriteListAdapter adapter;
    private List<Favorite> favorites = new ArrayList<Favorite>();
//endregion

    // region initialization

    /**
     * Called when the fragment is first created, but before the UI is displayed. This is where the general initialization of the fragment happens. It can be used to restore state data of the fragment as well - that is, if an application is resumed and the system delivers the application a Bundle containing the previous state of the fragment.
     * After onCreate(Bundle) returns, there are two more functions on the fragment's lifecycle before the UI is generated: onCreateView(LayoutInflater, ViewGroup, Bundle) and onActivityCreated(Bundle).
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //region method body
        super.onCreate(savedInstanceState);
        //endregion
    }

    /**
     * Called when the fragment's UI is first displayed. For this the fragment must return a View from this method, which is the top-level View of the fragment's UI. It is the responsibility of the method to generate a View object for the specified resource, or else return null if none if desired. The default implementation simply returns null.
     * At the time of this callback, the activity's onCreate(Bundle) has already been called, but none of the other fragment life cycle callbacks have been called. Thus you cannot rely on anything being initialized in the rest of the Activity beyond what is needed to generate the View. Nor should you generally try to retrieve any views in your UI from the containing Activity here; this should be done in onViewCreated(View, Bundle).
     * If you return a View from here, you will later be called in onDestroyView() when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to. The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        //region method body

        Log.d("FavlistFrag", "onCreateView .");
        // attachToRoot is false because the fragment framework attaches the returned view to
        // container itself.
        View v = inflater.inflate(R.layout.fragment_fav_list, container, false);
        this.listView = (ListView) v.findViewById(R.id.favList_listView);
        adapter = null;
        return v;
        //endregion
    }

    /**
     * Called when the Fragment's activity has been created and this fragment's view hierarchy instantiated. It can be used to do final initialization once these pieces are in place, such as retrieving views or restoring state. It is also useful for fragments that use setRetainInstance(boolean) to retain their instance, as this callback tells the fragment when it is fully associated with the new activity instance. This is called after onCreateView(LayoutInflater, ViewGroup, Bundle) and before onViewStateRestored(Bundle).
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        //region method body
        Log.d("FavlistFrag", "onActivityCreated .");
        super.onActivityCreated(savedInstanceState);

        // Loading happens here and not in onCreate because updateList needs listView, which is
        // assigned in onCreateView.
        updateUIWithData();
        //endregion
    }

    /**
     * Updates all Views in this Fragment depending on the given Data.
     */
    private void updateList() {
        // The first call for each view creates the adapter and the click listener. Later calls only hand
        // the new list to the existing adapter, keeping the listener.
        if (adapter == null) {
            adapter = new FavoriteListAdapter(MainActivity.getInstance(), favorites);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The add row is recognised by its view type. Its position equals
                    // favorites.size(), so favorites.get(i) must not be reached for it.
                    if (adapter.getItemViewType(i) == FavoriteListAdapter.VIEW_TYPE_ADD_BUTTON) {
                        addFavorite();
                    } else {
                        // Index i matches favorites because the adapter always receives this same
                        // list. Both are replaced together in updateUIWithData.
                        Favorite selectedFav = favorites.get(i);
                        // The static selection is set before the broadcasts are sent, so it is
                        // already current when they go out.
                        MainActivity.selectedFavorite = selectedFav;
                        MainActivity.getInstance().broadcastShowFavDetails();
                        MainActivity.getInstance().broadcastJumpToPosition(selectedFav.getLatitude(), selectedFav.getLongitude(), false, true);
                    }
                }
            });
        } else {
            adapter.setData(favorites);
        }
    }

    private void addFavorite() {
        // Switches to the task map first, then shows an alert with title and text from resources
        // and an OK button.
        MainActivity.getInstance().switchToTaskMap();
        AppLocalBroadcaster.broadcastShowAlertIntent(
                "",
                getResources().getString(R.string.fav_add_dialog_title),
                getResources().getString(R.string.fav_add_dialog_text),
                false,
                getResources().getString(R.string.alertOk),
                null
        );
    }

    /**
     * Loads Data from the Database and updates all Views in this Fragment.
     */
    public void updateUIWithData() {
        // Replaces the list with the favorites of the current login. The first call to
        // getInstanceProductive also opens the database file.
        favorites = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedFavoriteDao().getAllFavoritesForCurrentLogin();
        updateList();
    }

}
