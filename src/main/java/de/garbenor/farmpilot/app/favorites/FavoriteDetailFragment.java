/*
 * Shows one Favorite's name, description, latitude and longitude, either as a dialog or embedded
 * in the activity. Both a read-only layout and an edit layout are inflated together, and switching
 * modes only toggles which pair is visible. Saving writes the edited fields into the Favorite and
 * adds or updates it through the device-memory favorite DAO. Every exit goes through close().
 * close() uses the static MainActivity.isFavoriteEditMode flag, which the edit button sets, to
 * decide whether to return to view mode or leave the screen, and then asks MainActivity to refresh
 * its favorite views.
 */
package de.garbenor.farmpilot.app.favorites;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.FavoriteMode;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Favorite;
import de.garbenor.farmpilot.app.utils.DialogFragmentUtil;
import de.garbenor.farmpilot.app.utils.NavigationUtil;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class FavoriteDetailFragment extends DialogFragment {


    /**
     * editLayout with editBtns and viewLayout with viewBtns are always shown or hidden as pairs by
     * switchtoEditMode and switchtoViewMode.
     */
    private LinearLayout editLayout, viewLayout;
    private RelativeLayout editBtns, viewBtns;
    private TextView headerTitle;
    /**
     * Each EditText has a TextView twin below it, and updateFavFields writes the same value into
     * both.
     */
    private EditText favNameEdit, favDescEdit, favLatEdit, favLngEdit;
    private TextView favNameTxt, favDescTxt, favLatTxt, favLngTxt;

    private boolean isDialog;

    /**
     * Chosen once in newInstance and read by initView for the first layout. After that, switching
     * is done by the edit button and close().
     */
    private FavoriteMode mode = FavoriteMode.DISPLAY;
    private Favorite favorite;

    private static final String ARG_SHOW_AS_DIALOG = "SHOW_AS_DIALOG";

    public FavoriteDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Only the dialog flag goes into the arguments bundle. Mode and favorite are assigned straight
     * to the new instance's fields.
     */
    public static FavoriteDetailFragment newInstance(boolean isDialog, FavoriteMode mode, Favorite favorite) {
        FavoriteDetailFragment fragment = new FavoriteDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_AS_DIALOG, isDialog);
        fragment.setArguments(args);
        fragment.mode = mode;
        fragment.favorite = favorite;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // The flag defaults to true when the key is absent. If there is no bundle at all,
            // isDialog stays false and setShowsDialog is not called.
            isDialog = args.getBoolean(ARG_SHOW_AS_DIALOG, true);
            setShowsDialog(isDialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogFragmentUtil.Companion.onStartShowFullscreenIfPhone(getDialog());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return initView(inflater.inflate(R.layout.fragment_favorite_detail, container, false));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On a phone in dialog mode, a plain Dialog with the full-screen style replaces the
        // default one.
        if(AppStatus.getInstance().isPhone() && isDialog){
            return new Dialog(getActivity(), R.style.fullScreenDialog);
        }else{
            Dialog d = super.onCreateDialog(savedInstanceState);
            // The window feature must be requested before content is set, which this does while
            // the dialog is still new.
            d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return d;
        }
    }

    private View initView(View view) {
        editLayout = (LinearLayout) view.findViewById(R.id.fav_edit_box_linearLayout);
        editBtns = (RelativeLayout) view.findViewById(R.id.fav_edit_btns);
        viewLayout = (LinearLayout) view.findViewById(R.id.fav_view_box_linearLayout);
        viewBtns = (RelativeLayout) view.findViewById(R.id.fav_toolButtons);
        headerTitle = (TextView) view.findViewById(R.id.fav_details_header_title);

        favNameEdit = (EditText) view.findViewById(R.id.fav_name_edit);
        favDescEdit = (EditText) view.findViewById(R.id.fav_desc_edit);
        favLatEdit = (EditText) view.findViewById(R.id.fav_lat_edit);
        favLngEdit = (EditText) view.findViewById(R.id.fav_lng_edit);

        favNameTxt = (TextView) view.findViewById(R.id.fav_name);
        favDescTxt = (TextView) view.findViewById(R.id.fav_desc);
        favLatTxt = (TextView) view.findViewById(R.id.fav_lat);
        favLngTxt = (TextView) view.findViewById(R.id.fav_lng);

        final Button cancelBtn = (Button) view.findViewById(R.id.buttonCancelFavorite);
        final Button saveBtn = (Button) view.findViewById(R.id.buttonSaveFavorite);


        // Picks the layout before the fields are filled, so the first frame already shows the
        // right pair.
        switch (mode) {
            case EDIT:
                switchtoEditMode();
                break;
            case DISPLAY:
                switchtoViewMode();
                break;
        }

        updateFavFields();
        //Cancel button
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();

            }
        });

        //Edit save button
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = favNameEdit.getText().toString();
                String description = favDescEdit.getText().toString();
                String lat = favLatEdit.getText().toString();
                String lng = favLngEdit.getText().toString();
                // Latitude is checked first, so when both are blank only the latitude field shows
                // the error. Name and description may stay empty.
                if (lat.equals("")) {
                    favLatEdit.setError(getString(R.string.edit_text_blank_error));
                } else if (lng.equals("")) {
                    favLngEdit.setError(getString(R.string.edit_text_blank_error));
                } else {

                    favorite.setName(name);
                    favorite.setDescription(description);
                    favorite.setLatitude(Double.valueOf(lat));
                    favorite.setLongitude(Double.valueOf(lng));
                    // A null id means the Favorite was never stored. For example, a new Favorite
                    // is added, while one loaded from the DAO is updated in place.
                    if (favorite.get_id() == null) {
                        DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedFavoriteDao().addFavorite(favorite);
                    } else {
                        DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedFavoriteDao().updateFavorite(favorite);
                    }
                    close();
                }
            }
        });


        //close button
        ImageView closeButton = (ImageView) view.findViewById(R.id.fav_details_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }
        });
        //nav button
        ImageButton navigationButton = (ImageButton) view.findViewById(R.id.navigationButton);
        navigationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the Favorite's stored coordinates and name, not the text in the edit
                // fields.
                NavigationUtil.navigateToFavorite((getActivity()),
                        NavigationUtil.GOOGLE_NAV,
                        NavigationUtil.GOOGLE_KEY,
                        favorite.getLatitude(),
                        favorite.getLongitude(),
                        favorite.getName(),
                        null);
            }
        });
        //delete button
        ImageButton removeFavButton = (ImageButton) view.findViewById(R.id.removeFavButton);
        removeFavButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deletes before close(). When the edit flag is false, close() then dismisses the
                // dialog or goes back.
                removeFavorite(favorite);
                close();
            }
        });

        //edit button
        ImageButton editFavButton = (ImageButton) view.findViewById(R.id.editFavButton);
        editFavButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sets the shared static flag that close() reads. This routes the next cancel,
                // close or save back into view mode instead of leaving the screen.
                MainActivity.isFavoriteEditMode = true;
                switchtoEditMode();
            }
        });
        return view;
    }


    private void removeFavorite(Favorite fav){
        DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedFavoriteDao().delete(fav);

    }

    private void close(){
        hideSoftKeyboard();
        // In edit mode, close() resets the flag, reloads and shows the view layout, so after
        // saving or cancelling an edit the fragment stays open.
        if (MainActivity.isFavoriteEditMode) {
            MainActivity.isFavoriteEditMode = false;
            //GUI gets updated in the MainActivity
            reload();
            switchtoViewMode();
        }else if (isDialog){
            getDialog().dismiss();
        } else{
            getActivity().onBackPressed();
        }

        // Runs after every branch, including a dismissal, so the activity's favorite list reflects
        // adds, updates and deletes.
        MainActivity.getInstance().updateFavoriteViews();
    }

    private void switchtoEditMode(){
        headerTitle.setText(getString(R.string.fav_details_edit_header_title));
        viewLayout.setVisibility(View.GONE);
        viewBtns.setVisibility(View.GONE);
        editLayout.setVisibility(View.VISIBLE);
        editBtns.setVisibility(View.VISIBLE);

    }

    public void switchtoViewMode(){
        headerTitle.setText(getString(R.string.fav_details_view_header_title));
        editLayout.setVisibility(View.GONE);
        editBtns.setVisibility(View.GONE);
        viewLayout.setVisibility(View.VISIBLE);
        viewBtns.setVisibility(View.VISIBLE);
    }


    private void reload(){
        // An unsaved favorite has no id to look up, so it keeps its in-memory values.
        if (favorite.get_id() != null) {
            favorite = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedFavoriteDao().getFavoriteById(favorite.get_id());
            updateFavFields();
        }
    }

    private void updateFavFields(){
        if(favorite == null) return;
        // A null coordinate becomes 0, and 0 counts as missing below. For example, a null latitude
        // leaves both latitude fields as they were.
        double fav_latitude = 0;
        double fav_longitude = 0;
        if (favorite.getLatitude() != null) fav_latitude = favorite.getLatitude();
        if (favorite.getLongitude() != null) fav_longitude = favorite.getLongitude();

            // A stored coordinate of exactly 0.0 is also skipped, so it is never written into the
            // fields.
            if (fav_latitude != 0) {
                favLatEdit.setText(String.valueOf(fav_latitude));
                favLatTxt.setText(String.valueOf(fav_latitude));
            }
            if (fav_longitude != 0) {
                favLngEdit.setText(String.valueOf(fav_longitude));
                favLngTxt.setText(String.valueOf(fav_longitude));
            }

            String fav_name = favorite.getName();
            // Null name or description becomes an empty string, so the fields are cleared rather
            // than left holding old text.
            if (fav_name == null) fav_name = "";
            favNameEdit.setText(String.valueOf(fav_name));
            favNameTxt.setText(String.valueOf(fav_name));

            String fav_desc = favorite.getDescription();
            if (fav_desc == null) fav_desc = "";
            favDescEdit.setText(String.valueOf(fav_desc));
            favDescTxt.setText(String.valueOf(fav_desc));


    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        View focusedView = getActivity().getCurrentFocus();
        // The window token comes from the focused view, so with nothing focused there is no
        // keyboard to hide and the call is skipped.
        if (focusedView!= null)
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }



}
