package de.garbenor.farmpilot.app.favorites;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Favorite;

import java.util.List;

/**
 * Adapter for putting all Favorites in a ListView.
 * <p/>
 * {@link #list} holds the Data to set by calling {@link #setData(List)}
 * <p/>
 * Each entry is drawn by {@link #getView(int, View, ViewGroup)}
 */
public class FavoriteListAdapter extends BaseAdapter {

    public static final String TAG = FavoriteListAdapter.class.getName();

    //region Attributes
    public static final int VIEW_TYPE_ADD_BUTTON = 0;
    public static final int VIEW_TYPE_LIST_ENTRY = 1;
    private Activity context = null;

    private List<Favorite> list;
    //endregion

    // ============================================================================
    // CONSTRUCTOR
    // ============================================================================

    public FavoriteListAdapter(Activity context, List<Favorite> list) {
        super();
        this.context = context;
        this.list = list;
    }

    /**
     * Sets the given data to the adapter.
     *
     * @param list The data to set
     */
    public void setData(List<Favorite> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * Builds the view for the list item.
     *
     * @param position Position of the current item
     * @param view     View to reuse, or null
     * @param parent   The parent ViewGroup
     * @return View for one list item
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Position list.size() is the extra "Add Favorite" row counted by getCount. A recycled
        // view here already has the add-button type, so it is returned without any binding.
        if (position == list.size()) {
            if (view != null)
                return view;
            return inflater.inflate(R.layout.favorite_list_add_item, null);
        }
        // Fresh entry views are inflated and get their ViewHolder tag. Recycled entry views
        // already carry one.
        if (view == null) {
            view = inflater.inflate(R.layout.favorite_list_item, null);
            final ViewHolder viewHolder = initializeUIComponents(view);
            view.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        if (position > list.size()) {
            Log.e(TAG, "buildView(): Exception-Error: IndexOutOfBoundsException");
        } else {
            // Numbering is 1-based, so position 0 shows "1".
            holder.sequenceNumber.setText(String.valueOf(position + 1));
            Favorite currentFavorite = list.get(position);
            holder.fav_name.setText(currentFavorite.getName());
            // The description is shown only when it has non-blank text. Visibility is set in both
            // branches because a recycled row keeps the previous row's state.
            if (currentFavorite.getDescription() != null && !"".equals(currentFavorite.getDescription().trim())) {
                holder.fav_desc.setText(currentFavorite.getDescription());
                holder.fav_desc.setVisibility(View.VISIBLE);
            } else {
                holder.fav_desc.setVisibility(View.GONE);
            }
        }

        return view;
    }


    /**
     * Looks up the UI-Components of a list item layout.
     *
     * @param layout View containing the UI-Components
     */
    private ViewHolder initializeUIComponents(View layout) {
        ViewHolder holder = new ViewHolder();
        holder.fav_name = (TextView) layout.findViewById(R.id.fav_name);
        holder.fav_desc = (TextView) layout.findViewById(R.id.fav_desc);
        holder.sequenceNumber = (TextView) layout.findViewById(R.id.seq_num);
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // This must agree with the check in getView. With 3 favorites, positions 0–2 are entries
        // and position 3 is the add button.
        if (position == list.size())
            return VIEW_TYPE_ADD_BUTTON;
        return VIEW_TYPE_LIST_ENTRY;
    }

    /**
     * list must not be null here. The count is always one more than the number of favorites.
     */
    @Override
    public int getCount() {
        //Add an additional Item for the button "Add Favorite"
        return list.size() + 1;
    }

    @Override
    public Favorite getItem(int position) {
        // Returns null for the add-button position and for any index past the list.
        if (list != null && position < list.size()) {
            return list.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the list changes.
        return position;
    }

    /**
     * Must equal the number of VIEW_TYPE_ constants. Android requires view types to lie in
     * 0..count-1.
     */
    @Override
    public int getViewTypeCount() {
        //Favorite entries and Add Button
        return 2;
    }

    //region ViewHolder
    static class ViewHolder {
        protected TextView fav_name;
        protected TextView fav_desc;
        protected TextView sequenceNumber;
    }
    //endregion

}
