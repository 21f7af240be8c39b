/*
 * Copies the nine views that ViewHolderReceived marks with @BindView from a row layout into its
 * fields, and sets them all back to null on unbind.
 */
package de.garbenor.farmpilot.app.messages;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;

public class ViewHolderReceived_ViewBinding implements Unbinder {
  private ViewHolderReceived target;

  public ViewHolderReceived_ViewBinding(ViewHolderReceived target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the layout or, for the typed lookups, if the
    // view has a different class.
    target.direction = Utils.findRequiredViewAsType(source, R.id.direction, "field 'direction'", ImageView.class);
    target.location = Utils.findRequiredViewAsType(source, R.id.location, "field 'location'", ImageView.class);
    target.receivedTitle = Utils.findRequiredViewAsType(source, R.id.receivedTitle, "field 'receivedTitle'", TextView.class);
    target.receivedDate = Utils.findRequiredViewAsType(source, R.id.receivedDate, "field 'receivedDate'", TextView.class);
    target.creationTitle = Utils.findRequiredViewAsType(source, R.id.creationTitle, "field 'creationTitle'", TextView.class);
    target.creationDate = Utils.findRequiredViewAsType(source, R.id.creationDate, "field 'creationDate'", TextView.class);
    target.sender = Utils.findRequiredViewAsType(source, R.id.sender, "field 'sender'", TextView.class);
    // The separator is looked up as a plain View, so any widget type with that id is accepted.
    target.seperator = Utils.findRequiredView(source, R.id.seperator, "field 'seperator'");
    // The message text view is resolved with an id from the constraint layout library's R class,
    // not the app's own R.
    target.message = Utils.findRequiredViewAsType(source, androidx.constraintlayout.widget.R.id.message, "field 'message'", TextView.class);
  }

  @Override
  public void unbind() {
    ViewHolderReceived target = this.target;
    // The first unbind clears target, so calling unbind again throws instead of clearing the
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.direction = null;
    target.location = null;
    target.receivedTitle = null;
    target.receivedDate = null;
    target.creationTitle = null;
    target.creationDate = null;
    target.sender = null;
    target.seperator = null;
    target.message = null;
  }
}
