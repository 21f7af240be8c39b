/*
 * Connects the four view fields of EditPhotoDialogFragment to views in a source layout: the layout
 * wrapping image and canvas, the image view, the drawing canvas and the color button. The
 * constructor looks each one up by id and expected type and fails with a message naming the field
 * if one is missing. unbind throws IllegalStateException on a second call, nulls the four fields
 * and then lets the base binding release its views.
 */
package de.garbenor.farmpilot.app.photo;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.measureform.MeasureFormSignatureView;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogFragment_ViewBinding;

public class EditPhotoDialogFragment_ViewBinding extends FarmpilotDialogFragment_ViewBinding {
  private EditPhotoDialogFragment target;

  public EditPhotoDialogFragment_ViewBinding(EditPhotoDialogFragment target, View source) {
    super(target, source);
    this.target = target;

    target.editImageRelativeLayout = Utils.findRequiredViewAsType(source, R.id.editImageRelativeLayout, "field 'editImageRelativeLayout'", RelativeLayout.class);
    target.editImageView = Utils.findRequiredViewAsType(source, R.id.editImageView, "field 'editImageView'", ImageView.class);
    target.canvasView = Utils.findRequiredViewAsType(source, R.id.canvasView, "field 'canvasView'", MeasureFormSignatureView.class);
    target.switchColorButton = Utils.findRequiredViewAsType(source, R.id.switchColorButton, "field 'switchColorButton'", AppCompatImageView.class);
  }

  @Override
  public void unbind() {
    EditPhotoDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editImageRelativeLayout = null;
    target.editImageView = null;
    target.canvasView = null;
    target.switchColorButton = null;

    super.unbind();
  }
}
