/*
 * Implements ButterKnife's Unbinder for ViewHolderSend. The constructor looks up seven views in
 * source by id and stores each in the matching field of target. unbind later sets those fields and
 * its own target reference back to null. Only one unbind is allowed per binding.
 */
package de.garbenor.farmpilot.app.messages;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;

public class ViewHolderSend_ViewBinding implements Unbinder
{
    private ViewHolderSend target;

    public ViewHolderSend_ViewBinding(ViewHolderSend target, View source)
    {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent or the view is not of the given class,
        // and the quoted text names the field in that error.
        target.direction = Utils.findRequiredViewAsType(source, R.id.direction, "field 'direction'", ImageView.class);
        target.location = Utils.findRequiredViewAsType(source, R.id.location, "field 'location'", ImageView.class);
        target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
        target.sender = Utils.findRequiredViewAsType(source, R.id.sender, "field 'sender'", TextView.class);
        target.message = Utils.findRequiredViewAsType(source, androidx.constraintlayout.widget.R.id.message, "field 'message'", TextView.class);
        target.receiver = Utils.findRequiredViewAsType(source, R.id.receiver, "field 'receiver'", TextView.class);
        target.receiverIndicator = Utils.findRequiredViewAsType(source, R.id.receiverIndicator, "field 'receiverIndicator'", ImageView.class);
    }

    @Override
    public void unbind()
    {
        ViewHolderSend target = this.target;
        // target is cleared before the fields, so a second unbind throws instead of clearing the
        // fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.direction = null;
        target.location = null;
        target.date = null;
        target.sender = null;
        target.message = null;
        target.receiver = null;
        target.receiverIndicator = null;
    }
}
