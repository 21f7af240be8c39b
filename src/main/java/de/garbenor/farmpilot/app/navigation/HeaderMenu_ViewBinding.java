/*
 * Ties a HeaderMenu's fields to the child views of its layout by id and wires the overflow
 * button's click to openOverflowMenu. The constructor looks up each view and fails if an id is
 * missing or a view has the wrong type. unbind reverses this by setting each field back to null
 * and removing the click listener, and may be called only once.
 */
package de.garbenor.farmpilot.app.navigation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;

/**
 * Holds the header until unbind; a null target marks the bindings as already cleared.
 */
public class HeaderMenu_ViewBinding implements Unbinder
{
    private HeaderMenu target;

    /**
     * Kept separately so unbind can still remove the listener after the header's own field has
     * been set to null.
     */
    private View overflowView;

    /**
     * Uses the header itself as the lookup source, which works because the layout is inflated
     * directly into the header.
     */
    public HeaderMenu_ViewBinding(HeaderMenu target)
    {
        this(target, target);
    }

    /**
     * Writes straight into the header's fields, so they must stay visible within the package and
     * may not be private.
     */
    public HeaderMenu_ViewBinding(final HeaderMenu target, View source)
    {
        this.target = target;

        View view;
        // Each lookup throws when the id is absent or the view has another type; the message
        // includes the quoted field description to show which binding failed.
        target.headerLogoText = Utils.findRequiredViewAsType(source, R.id.header_logo_text, "field 'headerLogoText'", TextView.class);
        target.headerLogoIcon = Utils.findRequiredViewAsType(source, R.id.header_logo_icon, "field 'headerLogoIcon'", ImageView.class);
        target.dayTourEditingTitle = Utils.findRequiredViewAsType(source, R.id.header_day_tour_editing_title, "field 'dayTourEditingTitle'", TextView.class);
        target.dayTourEditingOverlay = Utils.findRequiredViewAsType(source, R.id.dayTourEditingOverlay, "field 'dayTourEditingOverlay'", RelativeLayout.class);
        target.dayTourTaskCounter = Utils.findRequiredViewAsType(source, R.id.dayTourTaskCounter, "field 'dayTourTaskCounter'", TextView.class);
        target.dayTourCounterLabel = Utils.findRequiredViewAsType(source, R.id.counterLabel, "field 'dayTourCounterLabel'", TextView.class);
        target.dayTourSend = Utils.findRequiredViewAsType(source, R.id.actionbutton_daytour_send, "field 'dayTourSend'", ImageView.class);
        target.dayTourFilter = Utils.findRequiredViewAsType(source, R.id.actionbutton_daytour_filter, "field 'dayTourFilter'", ImageView.class);
        target.dayTourBackButton = Utils.findRequiredViewAsType(source, R.id.header_back_handle_day_tour_list, "field 'dayTourBackButton'", ImageView.class);
        target.filterButton = Utils.findRequiredViewAsType(source, R.id.actionbutton_filter, "field 'filterButton'", ImageView.class);
        target.actionbutton_download = Utils.findRequiredViewAsType(source, R.id.actionbutton_download, "field 'actionbutton_download'", ImageView.class);
        target.loadStatusButton = Utils.findRequiredViewAsType(source, R.id.actionbutton_loadstatus, "field 'loadStatusButton'", ImageView.class);
        target.messageButton = Utils.findRequiredViewAsType(source, R.id.actionbutton_message, "field 'messageButton'", ImageView.class);
        target.backButton = Utils.findRequiredViewAsType(source, R.id.header_back_handle, "field 'backButton'", ImageView.class);
        target.drawerButton = Utils.findRequiredViewAsType(source, R.id.header_drawer_handle, "field 'drawerButton'", ImageView.class);
        target.nightModeButton = Utils.findRequiredViewAsType(source, R.id.actionbutton_nightMode, "field 'nightModeButton'", ImageView.class);
        target.editPathButtonSave = Utils.findRequiredViewAsType(source, R.id.actionbutton_editpath_save, "field 'editPathButtonSave'", ImageView.class);
        target.editPathButtonPaste = Utils.findRequiredViewAsType(source, R.id.actionbutton_editpath_paste, "field 'editPathButtonPaste'", ImageView.class);
        target.editPathButtonCopy = Utils.findRequiredViewAsType(source, R.id.actionbutton_editpath_copy, "field 'editPathButtonCopy'", ImageView.class);
        target.editPathButtonDelete = Utils.findRequiredViewAsType(source, R.id.actionbutton_editpath_delete, "field 'editPathButtonDelete'", ImageView.class);
        target.editPathButtonViewGroup = Utils.findRequiredViewAsType(source, R.id.editPathButtonViewGroup, "field 'editPathButtonViewGroup'", ViewGroup.class);
        target.editPileButtonViewGroup = Utils.findRequiredViewAsType(source, R.id.editPileButtonViewGroup, "field 'editPileButtonViewGroup'", ViewGroup.class);
        target.editPileButtonSave = Utils.findRequiredViewAsType(source, R.id.actionbutton_editpile_save, "field 'editPileButtonSave'", ImageView.class);
        // The overflow view is fetched untyped first because it serves both as a field and as the
        // click source, and the description names both uses.
        view = Utils.findRequiredView(source, R.id.actionbutton_overflow, "field 'actionbutton_overflow' and method 'openOverflowMenu'");
        target.actionbutton_overflow = Utils.castView(view, R.id.actionbutton_overflow, "field 'actionbutton_overflow'", ImageView.class);
        overflowView = view;
        // ButterKnife's debouncing listener ignores further clicks until the main thread
        // re-enables it, so a rapid double tap calls openOverflowMenu once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.openOverflowMenu();
            }
        });
    }

    /**
     * The target is cleared before the fields, so a second call throws instead of clearing again.
     */
    @Override
    public void unbind()
    {
        HeaderMenu target = this.target;
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.headerLogoText = null;
        target.headerLogoIcon = null;
        target.dayTourEditingTitle = null;
        target.dayTourEditingOverlay = null;
        target.dayTourTaskCounter = null;
        target.dayTourCounterLabel = null;
        target.dayTourSend = null;
        target.dayTourFilter = null;
        target.dayTourBackButton = null;
        target.filterButton = null;
        target.actionbutton_download = null;
        target.loadStatusButton = null;
        target.messageButton = null;
        target.backButton = null;
        target.drawerButton = null;
        target.nightModeButton = null;
        target.editPathButtonSave = null;
        target.editPathButtonPaste = null;
        target.editPathButtonCopy = null;
        target.editPathButtonDelete = null;
        target.editPathButtonViewGroup = null;
        target.editPileButtonViewGroup = null;
        target.editPileButtonSave = null;
        target.actionbutton_overflow = null;

        // Removing the listener drops the anonymous listener's reference to the header, so the
        // view no longer holds on to it.
        overflowView.setOnClickListener(null);
        overflowView = null;
    }
}
