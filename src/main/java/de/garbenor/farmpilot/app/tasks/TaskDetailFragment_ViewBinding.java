/*
 * Binds the location name text and the variables layout of a TaskDetailFragment from its view, and
 * releases them again in unbind. A missing or wrongly typed view makes the constructor throw, and
 * a second unbind throws IllegalStateException.
 */
package de.garbenor.farmpilot.app.tasks;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;

public class TaskDetailFragment_ViewBinding implements Unbinder {
  private TaskDetailFragment target;

  public TaskDetailFragment_ViewBinding(TaskDetailFragment target, View source) {
    this.target = target;

    target.locationName = Utils.findRequiredViewAsType(source, R.id.locationName, "field 'locationName'", TextView.class);
    target.szVariablesLayout = Utils.findRequiredViewAsType(source, R.id.taskDetail_sz_variables_layout, "field 'szVariablesLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    TaskDetailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that a repeated unbind hits the null check above.
    this.target = null;

    target.locationName = null;
    target.szVariablesLayout = null;
  }
}
