/*
 * Builds a custom-styled Android Dialog from options collected through chained setters. The
 * setters only store values in fields and touch no views. create() inflates the dialog layout,
 * binds its views into this builder with ButterKnife, then runs one build step per section; each
 * step makes its section visible only if it was configured. Buttons live in a map keyed by their
 * text, and the list, checkbox and button views exist only after create(), so getButton,
 * getCheckBox and getCheckedItemPositions need create() to have run first.
 */
package de.garbenor.farmpilot.app.messages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.flexbox.FlexboxLayout;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.utils.DialogFragmentUtil;
import de.garbenor.farmpilot.app.utils.ViewUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The bound view fields belong to the builder itself, so each create() call rebinds them to the
 * newest dialog's views.
 */
public class FarmpilotDialogBuilder {

    private Context context;
    /**
     * The fields marked for binding stay null until create() binds them.
     */
    @BindView(R.id.titleViewContainer) View titleViewContainer;
    @BindView(R.id.title) TextView titleView;
    @BindView(R.id.dialog_dismiss_button) View dialogDismissButton;
    @BindView(R.id.dialogTitleMarginLeft) View dialogTitleMarginLeft;
    @BindView(R.id.buttonBox) FlexboxLayout buttonBox;
    @BindView(R.id.messageView) TextView messageView;
    @BindView(R.id.customViewContainer) FrameLayout customViewContainer;
    @BindView(R.id.contentScrollView) ScrollView contentScrollView;
    @BindView(R.id.contentScrollViewContainer) LinearLayout contentScrollViewContainer;
    @BindView(R.id.listView) ListView listView;
    @BindView(R.id.listViewFrame) View listViewFrame;
    @BindView(R.id.container) LinearLayout container;
    @BindView(R.id.checkbox_container) LinearLayout checkboxContainer;
    @BindView(R.id.checkBox) CheckBox checkBox;
    @BindView(R.id.checkbox_text) TextView checkboxTextView;
    private LayoutInflater inflater;
    private String[] itemList;
    private BaseAdapter listAdapter;
    private DialogInterface.OnClickListener itemClickListener;
    private String title;
    private String message;
    private String checkboxText;
    private int iconResId;
    private View customView;
    /**
     * Zero means no layout was chosen, and initDefaultListAdapter then picks one from the choice
     * mode.
     */
    private int itemLayoutResId;
    private boolean isMultipleChoiceList = false;
    private boolean isCancelable = false;
    private DialogInterface.OnMultiChoiceClickListener multipleChoiceListener;
    private boolean[] checkedItems;
    /**
     * -1 means no preselected row; buildList checks it only when isSingleChoice is set.
     */
    private int checkedItemPosition = -1;
    private boolean isSingleChoice = false;
    /**
     * Package-private and set through setIsMessageWritingDialog; on phones it makes
     * buildCustomView stretch the custom view to full height.
     */
    boolean isMessageWritingDialog = false;
    private boolean isDismissButtonDisplayed = false;
    private boolean checkboxChecked = false;

    /**
     * The key is the button text, so adding a second button with the same text replaces the first.
     * Buttons appear in HashMap iteration order, not in the order they were added.
     */
    private Map<String, DialogButton> dialogButtonList = new HashMap<>();


    public FarmpilotDialogBuilder(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Goes through setCancelable so dialogs are cancelable by default, even though the field
        // starts out false.
        setCancelable(true);
    }

    // Like addButton, but returns the created DialogButton instead of the builder
    public DialogButton addButtonExplicid(String buttonText, DialogInterface.OnClickListener onClickListener) {
        // The returned button's getView() stays null until create() builds the button panel.
        DialogButton dialogButton = new DialogButton(buttonText, onClickListener);
        dialogButtonList.put(buttonText, dialogButton);
        return dialogButton;

    }

    public FarmpilotDialogBuilder addButton(String buttonText, DialogInterface.OnClickListener onClickListener) {
        dialogButtonList.put(buttonText, new DialogButton(buttonText, onClickListener));
        return this;

    }

    public FarmpilotDialogBuilder addButtonWithDrawable(String buttonText, DialogInterface.OnClickListener onClickListener, Drawable drawable) {
        dialogButtonList.put(buttonText, new DialogButton(buttonText, onClickListener, drawable));
        return this;
    }

    public FarmpilotDialogBuilder addButton(int buttonResId, DialogInterface.OnClickListener onClickListener) {
        // The key is the resolved string, so getButton can find this button by its visible text.
        String buttonText = context.getString(buttonResId);
        dialogButtonList.put(buttonText, new DialogButton(buttonResId, onClickListener));
        return this;
    }

    /**
     * When true, the title row shows the close control and hides the left spacer; see buildTitle.
     */
    public FarmpilotDialogBuilder setDismissButtonDisplayed(boolean dismissButtonDisplayed) {
        isDismissButtonDisplayed = dismissButtonDisplayed;
        return this;
    }

    public FarmpilotDialogBuilder setView(View customView) {
        this.customView = customView;
        return this;
    }

    public FarmpilotDialogBuilder setIcon(int iconResId) {
        this.iconResId = iconResId;
        return this;
    }

    /**
     * A nonzero itemLayout is used as is, even for single-choice lists.
     */
    public FarmpilotDialogBuilder setItems(String[] itemList, DialogInterface.OnClickListener listener, int itemLayout) {
        this.itemList = itemList;
        this.itemClickListener = listener;
        this.itemLayoutResId = itemLayout;
        return this;
    }

    public FarmpilotDialogBuilder setMultiChoiceItems(String[] itemList, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        this.itemList = itemList;
        this.multipleChoiceListener = listener;
        this.checkedItems = checkedItems;
        this.isMultipleChoiceList = true;
        return this;
    }

    /**
     * Leaves itemLayoutResId at its current value, so with no earlier layout
     * initDefaultListAdapter chooses the row layout.
     */
    public FarmpilotDialogBuilder setItems(String[] itemList, DialogInterface.OnClickListener listener) {
        this.itemList = itemList;
        this.itemClickListener = listener;
        return this;
    }

    /**
     * A set adapter takes precedence over any itemList in buildList, and the default adapter is
     * not built.
     */
    public FarmpilotDialogBuilder setAdapter(BaseAdapter adapter, DialogInterface.OnClickListener listener) {
        this.itemClickListener = listener;
        this.listAdapter = adapter;
        return this;
    }

    /**
     * Set the adapter
     */
    public FarmpilotDialogBuilder setAdapter(BaseAdapter adapter) {
        this.listAdapter = adapter;
        return this;
    }

    /**
     * Fixes the row layout to dialog_list_item, which replaces the choice-row layout
     * initDefaultListAdapter would otherwise pick for single or multiple choice.
     */
    public FarmpilotDialogBuilder setItems(int itemList, DialogInterface.OnClickListener listener) {
        Resources res = context.getResources();
        this.itemList = res.getStringArray(itemList);
        this.itemClickListener = listener;
        this.itemLayoutResId = R.layout.dialog_list_item;
        return this;
    }

    /**
     * Reads the live ListView state, so it needs create() first. The ListView returns null when
     * its choice mode is none.
     */
    public SparseBooleanArray getCheckedItemPositions() {
        return listView.getCheckedItemPositions();
    }

    public FarmpilotDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public FarmpilotDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public FarmpilotDialogBuilder setCheckboxText(String text) {
        this.checkboxText = text;
        return this;
    }

    public FarmpilotDialogBuilder setCheckboxChecked(boolean isChecked) {
        this.checkboxChecked = isChecked;
        return this;
    }

    /**
     * Null until create() has bound the views.
     */
    public CheckBox getCheckBox() {
        return this.checkBox;
    }

    public FarmpilotDialogBuilder setTitle(int titleResId) {
        this.title = context.getResources().getString(titleResId);
        return this;
    }

    public FarmpilotDialogBuilder setMessage(int messageResId) {
        this.message = context.getResources().getString(messageResId);
        return this;
    }

    public FarmpilotDialogBuilder setCancelable(boolean isCancelable) {
        this.isCancelable = isCancelable;
        return this;
    }

    /**
     * Binding must come after inflation and before the build steps, since every step writes to
     * bound fields.
     */
    public Dialog create() {

        Dialog dialog = new Dialog(context, R.style.AlertDialogCustom);
        // Inflates with no parent and then sets the view as the dialog content.
        View view = inflater.inflate(R.layout.farmpilot_dialog, null, false);

        dialog.setContentView(view);
        ButterKnife.bind(this, view);

        buildTitle(dialog);
        buildMessage();
        buildButtonPanel(dialog);
        buildCustomView();
        buildList(dialog);
        buildCheckboxView();

        return dialog;
    }

    /**
     * On devices other than phones the result is the same as create(). On phones the dialog is
     * shown full screen and the root container takes the full width.
     */
    public Dialog createWithAdaptiveSize() {
        Dialog dialog = create();

        if (AppStatus.getInstance().isPhone()) {
            DialogFragmentUtil.Companion.onStartShowFullscreenIfPhone(dialog);
            ViewUtil.Companion.setWidthToMatchParent(container);
        }
        return dialog;
    }

    /**
     * Shrinks the list to its content only when that saves room. Example: 5 rows of 100 px with a
     * 1 px divider give 500 + 4 + 5 + 1 = 510, and 510 + 200 = 710. A current height of 800
     * becomes 710; a height of 650 stays, since 710 is not below it. Negative heights such as
     * MATCH_PARENT or WRAP_CONTENT are never changed.
     */
    private void adjustListViewHeight() {
        ListAdapter mAdapter = listView.getAdapter();
        int totalHeight = 0;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            // Passing null as the recycled view makes the adapter create a new row for each
            // position, which is then measured without limits.
            View mView = mAdapter.getView(i, null, listView);

            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );

            totalHeight += mView.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        int additionalSpace = 200;
        // Row heights, plus one divider between each pair of rows, plus count + 1 pixels.
        int netto = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1)) + mAdapter.getCount() + 1;
        if (netto < params.height) {
            if (netto + additionalSpace < params.height) {
                params.height = netto + additionalSpace;
                listView.setLayoutParams(params);
                listView.requestLayout();
                // The frame gets the same params object, so list and frame share one height.
                listViewFrame.setLayoutParams(params);
                listViewFrame.requestLayout();
            }
        }
    }

    public void setIsMessageWritingDialog(boolean isMessageWritingDialog) {
        this.isMessageWritingDialog = isMessageWritingDialog;
    }

    /**
     * Besides preselecting a row, this makes initDefaultListAdapter use the choice-row layout when
     * no layout was given.
     */
    public void setOneCheckedItem(int checkedPosition) {
        this.checkedItemPosition = checkedPosition;
        this.isSingleChoice = true;
    }

    /**
     * Leaves the list hidden when neither an adapter nor items were set, but always applies
     * cancelability and any single-choice selection.
     */
    private void buildList(Dialog dialog) {
        if (listAdapter != null) {
            listView.setAdapter(listAdapter);
        } else if (itemList != null) {
            // The choice mode is set before the checked states are applied, because ListView
            // ignores setItemChecked in CHOICE_MODE_NONE.
            if (isMultipleChoiceList) {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }

            initDefaultListAdapter();
            // Must run after initDefaultListAdapter so the rows exist.
            setListCheckedStatus();
        }

        if (listAdapter != null || itemList != null) {
            listViewFrame.setVisibility(View.VISIBLE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // itemClickListener runs first; plain and single-choice lists then close the
                    // dialog, while multiple-choice lists stay open and also report the toggled
                    // state.
                    if (itemClickListener != null) {
                        itemClickListener.onClick(dialog, position);
                    }
                    if (!isMultipleChoiceList) {
                        dialog.dismiss();
                    } else {
                        if (multipleChoiceListener != null) {
                            // ListView has already toggled the row before it calls this listener,
                            // so isItemChecked returns the new state.
                            multipleChoiceListener.onClick(dialog, position, listView.isItemChecked(position));
                        }
                    }
                }
            });

            // Runs after the adapter is set, because it measures rows through
            // listView.getAdapter().
            adjustListViewHeight();

            if (isMultipleChoiceList) {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }
        }
        // Applied here rather than in create(), whether or not the dialog has a list.
        dialog.setCancelable(isCancelable);
        // Applies to custom adapters too, and overrides any choice mode set above.
        if (isSingleChoice && checkedItemPosition != -1) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setItemChecked(checkedItemPosition, true);
        }
    }

    /**
     * Entries are matched to rows by index, starting at position 0.
     */
    private void setListCheckedStatus() {
        if (checkedItems != null) {
            for (int position = 0; position < checkedItems.length; position++) {
                listView.setItemChecked(position, checkedItems[position]);
            }
        }
    }

    private void initDefaultListAdapter() {
        int itemLayout = itemLayoutResId;
        // Multiple-choice and single-choice lists share the choice-row layout when none was given.
        if (itemLayout == 0) {
            if (isMultipleChoiceList || isSingleChoice) {
                itemLayout = R.layout.dialog_multiple_choice_list_item;
            } else {
                itemLayout = R.layout.dialog_list_item;
            }
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, itemLayout, itemList);
        listView.setAdapter(adapter);
    }

    private void buildCustomView() {
        if (customView != null) {
            // A message-writing dialog on a phone stretches the custom view, its container and the
            // scroll view to full height. fillViewport makes the scroll content fill the scroll
            // view's height.
            if (AppStatus.getInstance().isPhone() && isMessageWritingDialog) {
                customViewContainer.addView(customView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                ViewUtil.Companion.setHeightToMatchParent(customViewContainer);
                ViewUtil.Companion.setHeightToMatchParent(contentScrollViewContainer);
                ViewUtil.Companion.setHeightToMatchParent(contentScrollView);


                contentScrollView.setFillViewport(true);
            } else {
                // Otherwise the custom view keeps its own height and scrolls with the message.
                customViewContainer.addView(customView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            customViewContainer.setVisibility(View.VISIBLE);
            contentScrollView.setVisibility(View.VISIBLE);
        }
    }

    private void buildMessage() {
        // The scroll view also holds the custom view, so either section makes it visible.
        if (message != null) {
            this.messageView.setText(message);
            this.messageView.setVisibility(View.VISIBLE);
            contentScrollView.setVisibility(View.VISIBLE);
        }
    }

    private void buildCheckboxView() {
        // The checked state is applied only when checkbox text was given.
        if (checkboxText != null) {
            checkboxContainer.setVisibility(View.VISIBLE);
            checkboxTextView.setText(checkboxText);
            checkBox.setChecked(checkboxChecked);
        }
    }

    private void buildTitle(Dialog dialog) {

        if (title != null) {
            titleView.setText(title);
            titleViewContainer.setVisibility(View.VISIBLE);
        }

        // With the close control shown, the left spacer is GONE and takes no room. Without it the
        // spacer is INVISIBLE and keeps its width, so the title stays offset.
        if (isDismissButtonDisplayed) {
            dialogDismissButton.setVisibility(View.VISIBLE);
            dialogTitleMarginLeft.setVisibility(View.GONE);
        } else {
            dialogDismissButton.setVisibility(View.GONE);
            dialogTitleMarginLeft.setVisibility(View.INVISIBLE);
        }

        // The listener is attached even when the control is hidden.
        dialogDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    private void buildButtonPanel(Dialog dialog) {
        if (!dialogButtonList.isEmpty()) {
            addButtonsToButtonBox(dialog);
            buttonBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null for unknown text, and also before create(), because getView() is null until
     * buildView runs.
     */
    public Button getButton(String text) {
        Set<String> keySet = dialogButtonList.keySet();
        if (keySet.contains(text)) {
            DialogButton dialogButton = dialogButtonList.get(text);
            Button buttonView = dialogButton.getView();
            return buttonView;
        }
        return null;
    }

    private void addButtonsToButtonBox(Dialog dialog) {
        // count is the button's place in iteration order and is passed to its listener as the
        // which argument.
        int count = 0;
        for (String key : dialogButtonList.keySet()) {
            DialogButton dialogButton = dialogButtonList.get(key);
            View buttonView = dialogButton.buildView(buttonBox);
            buttonBox.addView(buttonView);
            setButtonClickListener(dialog, dialogButton, count, buttonView);

            count++;

        }
    }

    /**
     * A button added without a listener gets no click handler, so clicking it neither runs code
     * nor closes the dialog.
     */
    private void setButtonClickListener(Dialog alertDialog, DialogButton dialogButton, int finalI, View buttonView) {
        if (dialogButton.clickListener != null) {
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogButton.clickListener.onClick(alertDialog, finalI);
                }
            });

        }
    }

    // DialogButton Class
    public class DialogButton {

        /**
         * Inner class, so it uses the builder's context and inflater.
         */
        String text;
        DialogInterface.OnClickListener clickListener;
        Drawable drawable = null;
        /**
         * Set by buildView; null until the builder's create() runs.
         */
        Button buttonView;

        public DialogButton(String text, DialogInterface.OnClickListener onClickListener) {
            this.text = text;
            this.clickListener = onClickListener;
        }

        public DialogButton(String text, DialogInterface.OnClickListener onClickListener, Drawable drawable) {
            this.text = text;
            this.clickListener = onClickListener;
            this.drawable = drawable;
        }

        public DialogButton(int buttonResId, DialogInterface.OnClickListener onClickListener) {
            this.text = context.getResources().getString(buttonResId);
            this.clickListener = onClickListener;
        }

        public View buildView(ViewGroup buttonBox) {

            // Passing the parent lets the layout's params be built for the button box, but the
            // view is not attached; addButtonsToButtonBox adds it.
            buttonView = (Button) inflater.inflate(R.layout.farmpilot_dialog_button, buttonBox, false);
            buttonView.setText(text);
            if (drawable != null)
                buttonView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            return buttonView;
        }

        public Button getView() {
            return buttonView;
        }
    }
}
