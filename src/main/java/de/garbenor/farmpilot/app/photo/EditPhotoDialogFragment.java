/*
 * Lets the user draw over a photo: the image is shown under a transparent MeasureFormSignatureView
 * canvas, the pen starts red and a button toggles it between red and green. Reset clears the
 * strokes. OK asks the canvas for a bitmap of the layout holding image and canvas, saves it over
 * the same file and dismisses, so a caller listening for dismissal can reload the file. Instances
 * must be made through getInstance, which sets the path, the title and the two buttons.
 */
package de.garbenor.farmpilot.app.photo;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.images.ImageUtils;
import de.garbenor.farmpilot.app.measureform.MeasureFormSignatureView;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogFragment;

public class EditPhotoDialogFragment extends FarmpilotDialogFragment {

    @BindView(R.id.editImageRelativeLayout)
    RelativeLayout editImageRelativeLayout;
    @BindView(R.id.editImageView)
    ImageView editImageView;
    @BindView(R.id.canvasView)
    MeasureFormSignatureView canvasView;
    @BindView(R.id.switchColorButton)
    AppCompatImageView switchColorButton;

    private String imagePath;

    public static EditPhotoDialogFragment getInstance(String imagePath) {
        EditPhotoDialogFragment instance = new EditPhotoDialogFragment();
        instance.imagePath = imagePath;
        instance.setTitle(R.string.dialog_result_edit_picture);
        addDialogButtons(instance);
        return instance;
    }

    public EditPhotoDialogFragment() {
        isAdaptiveLayout = true;
        setDismissButtonDisplayed(true);
    }

    @Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.farmpilot_edit_photo_dialog, container, false);
        return contentView;
    }

    private static void addDialogButtons(final EditPhotoDialogFragment instance) {

        // Buttons are added in this order, Reset before OK.
        instance.addButton(R.string.alertReset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                instance.onResetClicked();
            }
        });

        instance.addButton(R.string.alertOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                instance.onOkClicked();
            }
        });
    }

    private void onOkClicked() {
        // The edited bitmap overwrites the photo at imagePath.
        Bitmap editedImage = canvasView.save(editImageRelativeLayout);
        ImageUtils.saveBitmap(editedImage, imagePath);
        getDialog().dismiss();
    }

    private void onResetClicked() {
        canvasView.clear();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View contentView = inflater.inflate(R.layout.edit_image_dialog, null, false);
        setCapturedImageView(contentView);

        View ok = super.onCreateView(inflater, container, savedInstanceState);

        // Content setup follows super.onCreateView; it loads the photo and sets the canvas colors.
        initContent();
        return ok;
    }

    /**
     * Uses Resources.getColor(int) from the application context, so the colors do not depend on
     * this dialog's theme.
     */
    private int getColor(int field) {
        return MyApplicationContext.getInstance().getResources().getColor(field);
    }

    private void initContent() {
        Bitmap image = ImageUtils.getImage(imagePath, true);
        editImageView.setImageBitmap(image);

        // A transparent canvas background keeps the photo in editImageView visible under the
        // strokes.
        canvasView.setBackgroundColor(getColor(R.color.always_transparent));
        canvasView.setColor(getColor(R.color.alwaysRed));
        initSwitchColorButton();
    }

    private void initSwitchColorButton() {
        switchColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchColorAndColorButton();
            }
        });

        updateColorSwitcher();
    }

    /**
     * Any pen color other than green switches to green, so red becomes green and green becomes red
     * again.
     */
    private void switchColorAndColorButton() {
        int previousColor = canvasView.getColor();
        int greenColor = getColor(R.color.edit_picture_green);
        int redColor = getColor(R.color.alwaysRed);

        if (previousColor == greenColor)
            canvasView.setColor(redColor);
        else
            canvasView.setColor(greenColor);

        updateColorSwitcher();
    }

    private void updateColorSwitcher(){
        int colorSwitcher = canvasView.getColor();
        // The button shows the pen color at alpha 119 of 255, so red 0xFFFF0000 becomes
        // 0x77FF0000. SRC_IN paints that color only where the button icon is opaque.
        colorSwitcher = Color.argb(119, Color.red(colorSwitcher), Color.green(colorSwitcher), Color.blue(colorSwitcher));
        switchColorButton.setColorFilter(colorSwitcher, PorterDuff.Mode.SRC_IN);
    }


}
