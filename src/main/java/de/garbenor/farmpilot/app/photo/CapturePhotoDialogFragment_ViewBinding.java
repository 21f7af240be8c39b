/*
 * Connects the three view fields of CapturePhotoDialogFragment to views in a source layout and
 * clears them again. The constructor looks each one up by id and type and fails with a message
 * naming the field if one is missing. unbind throws when called twice, nulls the fields and then
 * lets the base binding release its own views.
 */
package de.garbenor.farmpilot.app.photo;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogFragment_ViewBinding;

public class CapturePhotoDialogFragment_ViewBinding extends FarmpilotDialogFragment_ViewBinding {
  private CapturePhotoDialogFragment target;

  public CapturePhotoDialogFragment_ViewBinding(CapturePhotoDialogFragment target, View source) {
    super(target, source);
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.photoPreview, "field 'imageView'", ImageView.class);
    target.editTextRemark = Utils.findRequiredViewAsType(source, R.id.editTextRemarkId, "field 'editTextRemark'", EditText.class);
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.checkBoxMail, "field 'checkBox'", CheckBox.class);
  }

  @Override
  public void unbind() {
    CapturePhotoDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.editTextRemark = null;
    target.checkBox = null;

    super.unbind();
  }
}
