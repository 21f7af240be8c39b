/*
 * Builds a configurable dialog from values that chained setters store before it is shown: a title,
 * a message, custom and captured-image views, a list of strings or an adapter, and a row of
 * buttons. onCreateView inflates the layout, inserts the custom views, binds the remaining views
 * with ButterKnife and then fills each section, making a section visible only when its data was
 * supplied. Setters therefore take effect only if called before onCreateView runs, while
 * showSpinner and getCheckedItemPositions need the bound views and work only after it. On phones,
 * isAdaptiveLayout switches the dialog to a full-screen style at creation and again at start.
 */
package de.garbenor.farmpilot.app.messages;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.flexbox.FlexboxLayout;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.utils.DialogFragmentUtil;

import java.util.ArrayList;
import java.util.List;

public class FarmpilotDialogFragment extends DialogFragment {

    /**
     * ButterKnife.bind in onCreateView fills these fields. They stay null until then, so any
     * method that touches them needs the view created first.
     */
    @BindView(R.id.titleViewContainer)
    View titleViewContainer;
    @BindView(R.id.titleView)
    TextView titleView;
    @BindView(R.id.buttonBox)
    FlexboxLayout buttonBox;
    @BindView(R.id.messageView)
    TextView messageView;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.listViewFrame)
    View listViewFrame;
    @BindView(R.id.spinner)
    View spinner;
    @BindView(R.id.dialogDismissButton)
    View dialogDismissButton;
    @BindView(R.id.dialogTitleMarginLeft)
    View dialogTitleMarginLeft;
    /**
     * onDismiss calls this after the fragment's own dismiss handling. When it is null, nothing is
     * notified.
     */
    DialogInterface.OnDismissListener onDismissListener;
    /**
     * These are found with findViewById rather than bound, because buildCustomView and
     * buildCustomCapturedImageView run before ButterKnife.bind.
     */
    FrameLayout customViewContainer;
    FrameLayout capuredImageContainer;
    protected View customView;
    private View captureImageView;
    private String message;
    private String title;
    private String[] itemList;
    private DialogInterface.OnClickListener itemClickListener;
    private BaseAdapter listAdapter;
    private boolean isMultipleChoiceList = false;
    private boolean hasScrollboxMargin = true;
    /**
     * Only onCreateView reads this flag, so it must be set before the dialog's view is created to
     * move the dialog to the top without dimming.
     */
    boolean isUnObstrusiveDisplayed = false;
    /**
     * Pixel size filled lazily; null means it has not yet been read from resources.
     */
    private Integer defaultItemMargin = null;
    private int iconResId;
    private DialogInterface.OnMultiChoiceClickListener multipleChoiceListener;
    private boolean[] checkedItems;
    ScrollView contentScrollView;
    private LayoutInflater inflater;
    /**
     * Zero when no layout was given, which lets initDefaultListAdapter choose a layout by list
     * mode.
     */
    private int itemLayoutResId;
    /**
     * Must be set before the dialog is created: onCreateDialog picks the style from it, and
     * onStart applies full screen only under the same condition.
     */
    public boolean isAdaptiveLayout = false;
    private boolean isDismissButtonDisplayed = false;

    /**
     * Kept in insertion order. buildButtonPanel lays out the buttons in this order and passes each
     * one's index as the which argument.
     */
    List<DialogButton> dialogButtonList = new ArrayList<>();

    /**
     * An inner class rather than a static one because buildView uses the fragment's inflater. That
     * inflater is only set in onCreateView, so a button cannot be built earlier.
     */
    public class DialogButton {
        String text;
        DialogInterface.OnClickListener clickListener;
        Button buttonView;

        public DialogButton(int antiAliasResId, DialogInterface.OnClickListener clickListener) {
            this.text = MyApplicationContext.getInstance().getResources().getString(antiAliasResId);
            this.clickListener = clickListener;
        }

        public DialogButton(String text, DialogInterface.OnClickListener clickListener) {
            this.text = text;
            this.clickListener = clickListener;
        }

        /**
         * Inflates without attaching so that the caller adds the view. It keeps the Button so
         * getView can change its text later.
         */
        public View buildView(ViewGroup buttonBox) {
            this.buttonView = (Button) inflater.inflate(R.layout.farmpilot_dialog_button, buttonBox, false);
            buttonView.setText(text);
            return buttonView;
        }

        /**
         * Returns null until buildView has run inside onCreateView.
         */
        public Button getView() {
            return this.buttonView;
        }

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;

        // When the fragment is shown as a dialog, DialogFragment creates the Dialog before asking
        // for the view, so it exists here.
        final Dialog dialog = getDialog();
        // requestFeature must come before any content is set on the window, so it runs before the
        // layout is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // set background transparent
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Pins the window to the top edge with no vertical offset. The attributes object is edited
        // in place rather than replaced.
        if (isUnObstrusiveDisplayed) {
            dialog.getWindow().getAttributes().verticalMargin = 0;
            dialog.getWindow().getAttributes().gravity = Gravity.TOP;
            // no dimming behind the dialog
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // Subclasses can override this hook to supply another root layout, but it must still
        // contain every id looked up and bound below.
        View rootView = inflateLayout(inflater, container);

        customViewContainer = rootView.findViewById(R.id.customViewContainer);

        contentScrollView = rootView.findViewById(R.id.contentScrollView);
        // By default the layout's own margins are kept; only an explicit false zeroes all four.
        if ( !hasScrollboxMargin) {
            setMargins(contentScrollView, 0, 0, 0, 0);
        }

        capuredImageContainer = rootView.findViewById(R.id.capturedImageContainer);

        // These two steps use only the views found above, so they can run before binding. The
        // build steps after bind need the ButterKnife fields.
        buildCustomView();
        buildCustomCapturedImageView();

        ButterKnife.bind(this, rootView);
        buildTitle();
        buildMessage();
        buildButtonPanel(dialog);
        buildList(dialog);

        return rootView;
    }

    /**
     * Does nothing when the view's layout params are null or carry no margins.
     */
    public static void setMargins (View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.farmpilot_dialog, container, false);
    }

    /**
     * A button added after onCreateView never appears, because the panel is built from this list
     * only once, at that point.
     */
    public DialogButton addButton(int textResId, DialogInterface.OnClickListener clickListener) {
        DialogButton result = new DialogButton(textResId, clickListener);
        dialogButtonList.add(result);
        return result;
    }

    public DialogButton addButton(String text, DialogInterface.OnClickListener clickListener) {
        DialogButton result = new DialogButton(text, clickListener);
        dialogButtonList.add(result);
        return result;
    }

    public FarmpilotDialogFragment setCapturedImageView(View view) {
        this.captureImageView = view;
        return this;
    }

    public FarmpilotDialogFragment setView(View view) {
        this.customView = view;
        return this;
    }

    public FarmpilotDialogFragment setIcon(int iconResId) {
        this.iconResId = iconResId;
        return this;
    }

    /**
     * create list
     * @param itemList list items
     * @param listener on item listener
     * @param layoutId list item layou
     * @return dialog object
     */
    public FarmpilotDialogFragment setItems(String[] itemList, DialogInterface.OnClickListener listener, int layoutId) {
        this.itemList = itemList;
        this.itemClickListener = listener;
        this.itemLayoutResId = layoutId;
        return this;
    }

    /**
     * Switches the list to multiple choice. checkedItems gives the initial state for each position
     * and may be null.
     */
    public FarmpilotDialogFragment setMultiChoiceItems(String[] itemList, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        this.itemList = itemList;
        this.multipleChoiceListener = listener;
        this.checkedItems = checkedItems;
        isMultipleChoiceList = true;
        return this;
    }

    public FarmpilotDialogFragment setItems(String[] itemList, DialogInterface.OnClickListener listener) {
        this.itemList = itemList;
        this.itemClickListener = listener;
        return this;
    }

    /**
     * An adapter given here wins over any string items in buildList. No default layout or checked
     * states are applied to it.
     */
    public FarmpilotDialogFragment setAdapter(BaseAdapter adapter, DialogInterface.OnClickListener listener) {
        this.itemClickListener = listener;
        this.listAdapter = adapter;
        return this;
    }

    public FarmpilotDialogFragment setAdapter(BaseAdapter adapter) {
        this.listAdapter = adapter;
        return this;
    }

    public FarmpilotDialogFragment setHasScrollboxMargin(boolean b) {
        this.hasScrollboxMargin = b;
        return this;
    }

    /**
     * Sets the single-choice item layout explicitly, so the multi-choice default is never picked
     * for this list.
     */
    public FarmpilotDialogFragment setItems(int textArrayResId, DialogInterface.OnClickListener listener) {
        itemList = MyApplicationContext.getInstance().getResources().getStringArray(textArrayResId);
        itemClickListener = listener;
        itemLayoutResId = R.layout.dialog_list_item;
        return this;
    }

    /**
     * Reads from the bound ListView, so it is only valid after onCreateView. ListView returns null
     * while its choice mode is none, which holds unless multiple choice was set.
     */
    public SparseBooleanArray getCheckedItemPositions() {
        return listView.getCheckedItemPositions();
    }

    public FarmpilotDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public FarmpilotDialogFragment setMessage(String message) {
        this.message = message;
        return this;
    }

    public FarmpilotDialogFragment setTitle(int resId) {
        this.title = MyApplicationContext.getInstance().getResources().getString(resId);;
        return this;
    }

    public FarmpilotDialogFragment setMessage(int resId) {
        this.message = MyApplicationContext.getInstance().getResources().getString(resId);;
        return this;
    }

    /**
     * Uses GONE rather than INVISIBLE so the hidden spinner takes up no space.
     */
    public void showSpinner( boolean b ) {
        if ( b ) {
            spinner.setVisibility(View.VISIBLE);
        }
        else {
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * An adapter from setAdapter takes precedence; otherwise a string list gets a default
     * ArrayAdapter. That default adapter is not stored in listAdapter, which is why the visibility
     * check below also tests itemList.
     */
    private void buildList(final Dialog dialog) {
        if ( listAdapter != null ) {
            listView.setAdapter(listAdapter);
        }
        else if ( itemList != null ) {
            initDefaultListAdapter();
            if ( isMultipleChoiceList ) {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE );
            }
            // Must follow setChoiceMode, because ListView ignores setItemChecked while the choice
            // mode is none.
            setListCheckedStatus();
        }

        if ( listAdapter != null || itemList != null ) {
            listViewFrame.setVisibility(View.VISIBLE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // A single-choice list reports the position and closes. A multiple-choice list
                // stays open and also reports the item's checked state, which the ListView has
                // already toggled for this click.
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if ( itemClickListener != null ) {
                        itemClickListener.onClick( dialog, position );
                    }

                    if ( ! isMultipleChoiceList ) {
                        dialog.dismiss();
                    }
                    else {
                        if ( multipleChoiceListener != null ) {
                            multipleChoiceListener.onClick(dialog, position, listView.isItemChecked(position));
                        }
                    }
                }
            });

            // Sets the mode for the adapter path as well, since that path skipped the earlier
            // branch.
            if ( isMultipleChoiceList ) {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE );
            }
        }
    }

    private void setListCheckedStatus() {
        if ( checkedItems != null ) {
            // Positions follow checkedItems, so with 5 items and an array of 3, items 3 and 4 are
            // left unchecked.
            for ( int i = 0; i < checkedItems.length; i++ ) {
                listView.setItemChecked(i,  checkedItems[i]);
            }
        }
    }

    private void initDefaultListAdapter() {
        int usedItemListLayoutResId = itemLayoutResId;
        // For example, setItems without a layout id plus isMultipleChoiceList false gives
        // dialog_list_item, while setMultiChoiceItems gives dialog_multiple_choice_list_item.
        if (usedItemListLayoutResId == 0) {
            if (isMultipleChoiceList) {
                usedItemListLayoutResId = R.layout.dialog_multiple_choice_list_item;
            } else {
                usedItemListLayoutResId = R.layout.dialog_list_item;
            }
        }
        ArrayAdapter adapter = new ArrayAdapter<String>(getContext(), usedItemListLayoutResId, itemList);
        listView.setAdapter(adapter);
    }

    private void buildCustomView() {
        if ( customView != null ) {
            // The view fills the width and takes its natural height. The content scroll view is
            // made visible along with the container.
            customViewContainer.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            customViewContainer.setVisibility(View.VISIBLE);
            contentScrollView.setVisibility(View.VISIBLE);
        }
    }

    private void buildCustomCapturedImageView() {
        if ( captureImageView != null ) {
            capuredImageContainer.addView(captureImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            capuredImageContainer.setVisibility(View.VISIBLE);
        }
    }

    private void buildMessage() {
        if ( message != null ) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
            contentScrollView.setVisibility(View.VISIBLE);
        }
    }


    private void buildTitle() {
        if ( title != null ) {
            titleView.setText(title);
            titleViewContainer.setVisibility(View.VISIBLE);
        }

        // The dismiss button and the left title spacer swap places. When the button shows, the
        // spacer is removed entirely; otherwise the spacer keeps its space while invisible.
        if ( isDismissButtonDisplayed ) {
            dialogDismissButton.setVisibility(View.VISIBLE);
            dialogTitleMarginLeft.setVisibility(View.GONE);
        }
        else {
            dialogDismissButton.setVisibility(View.GONE);
            dialogTitleMarginLeft.setVisibility(View.INVISIBLE);
        }

        // The click is wired even while the button is hidden, so the button works whenever it is
        // visible.
        dialogDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private LinearLayout getLinearLayoutForButtonGrid() {
        LinearLayout result = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = getDefaultItemMargin();
        result.setLayoutParams(params);
        result.setOrientation(LinearLayout.HORIZONTAL);
        return result;
    }

    /**
     * The resource is read on the first call; later calls return the cached Integer unboxed.
     */
    private int getDefaultItemMargin() {
        if ( defaultItemMargin == null) {
            defaultItemMargin = getResources().getDimensionPixelSize(R.dimen.default_item_margin);
        }
        return defaultItemMargin;
    }

    /**
     * index counts every button, including those without a listener, so which equals the button's
     * position in dialogButtonList. For example, with Cancel (no listener) then OK, OK reports 1.
     * A click does not dismiss the dialog by itself; the listener must do that.
     */
    private void buildButtonPanel(final Dialog dialog) {
        if ( ! dialogButtonList.isEmpty()) {
            int index = 0;

            for ( final DialogButton dialogButton : dialogButtonList ) {

                View currentButton = dialogButton.buildView(buttonBox);
                buttonBox.addView(currentButton);

                if (dialogButton.clickListener != null) {
                    final int finalIndex = index;
                    currentButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogButton.clickListener.onClick(dialog, finalIndex);
                        }
                    });
                }

                index++;
            }

            buttonBox.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Phones with the adaptive layout get a full-screen style; every other case uses the
        // custom alert style.
        if (AppStatus.getInstance().isPhone() && isAdaptiveLayout) {
            final Dialog dialog = new Dialog(getActivity(), R.style.fullScreenDialog);
            return dialog;
        } else {
            final Dialog dialog = new Dialog(getActivity(), R.style.AlertDialogCustom);
            return dialog;
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        if (AppStatus.getInstance().isPhone() && isAdaptiveLayout) {
            DialogFragmentUtil.Companion.onStartShowFullscreenIfPhone(getDialog());
        }
    }

    public void setUnObstrusiveDisplayed(boolean unObstrusiveDisplayed) {
        isUnObstrusiveDisplayed = unObstrusiveDisplayed;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first so the fragment's own dismissal completes before the external listener
        // is told.
        super.onDismiss(dialog);
        if ( onDismissListener != null ) {
            onDismissListener.onDismiss(dialog);
        }
    }

    public void setDismissButtonDisplayed(boolean isDismissButtonDisplayed) {
        this.isDismissButtonDisplayed = isDismissButtonDisplayed;
    }
}
