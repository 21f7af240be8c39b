/*
 * Shows a captured photo, read from a file path, with a remark field and a checkbox for also
 * mailing it. The save button resizes the picture to a long edge of IMAGE_LONG_EDGE pixels,
 * Base64-encodes it and broadcasts it with the remark and the task id of the last captured image.
 * It then optionally starts a mail intent with the original file and dismisses the dialog. The
 * edit button opens EditPhotoDialogFragment on the same path and reloads the preview when that
 * dialog closes, since it saves its drawing back into the file. Instances must come from
 * getInstance, the only place imagePath, the title and the button are set.
 */
package de.garbenor.farmpilot.app.photo;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.images.ImageUtils;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogFragment;
import de.garbenor.farmpilot.app.utils.ViewUtil;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;

import java.io.File;

public class CapturePhotoDialogFragment extends FarmpilotDialogFragment {

    /**
     * Target length in pixels of the longer side of the picture sent to the server; the mailed
     * file is not resized.
     */
    public static final int IMAGE_LONG_EDGE = 1000;
    @BindView(R.id.photoPreview)
    ImageView imageView;
    @BindView(R.id.editTextRemarkId)
    EditText editTextRemark;
    @BindView(R.id.checkBoxMail)
    CheckBox checkBox;

    /**
     * File of the captured photo. It is read for the preview and for sending, and the edit dialog
     * overwrites it.
     */
    private String imagePath;

    public static CapturePhotoDialogFragment getInstance(String imagePath) {
        CapturePhotoDialogFragment instance = new CapturePhotoDialogFragment();
        instance.imagePath = imagePath;
        instance.setTitle(R.string.dialog_result_title);
        addDialogButtons(instance);
        return instance;
    }

    public CapturePhotoDialogFragment() {
        isAdaptiveLayout = true;
        setDismissButtonDisplayed(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and handed to the base class before super.onCreateView builds
        // the dialog view; initContent runs afterwards on the same content view.
        View contentView = inflater.inflate(R.layout.image_result_dialog, null, false);

        setCapturedImageView(contentView);
        View view = super.onCreateView(inflater, container, savedInstanceState);

        initContent(contentView);
        return view;
    }

    private static void addDialogButtons(final CapturePhotoDialogFragment instance) {
        instance.addButton(R.string.dialog_result_save_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                instance.onSendClicked();
            }
        });
    }

    /**
     * Reads the remark and the mail address preference first; the address may be null, in which
     * case the mail intent gets no recipient. The server upload always happens and the mail only
     * when the box is checked. The dialog closes in both cases because sendImageByMail logs errors
     * instead of throwing them.
     */
    private void onSendClicked() {
        String pref = MyApplicationContext.getSharedPreferencesHandler().getMailAddressForSendingPicutres();

        String remark = editTextRemark.getText().toString();
        Bitmap originalPicture = ImageUtils.getImage(imagePath, false);
        Bitmap resizedPicture = ImageUtils.getResizedBitmap(originalPicture, IMAGE_LONG_EDGE);

        sendCapturedImageToFarmpilot(resizedPicture, remark, ImageUtils.getTaskIdOfLastCapturedImage());

        // if neccesary send it by mail
        if (checkBox.isChecked())
            sendImageByMail(pref, remark, imagePath);

        getDialog().dismiss();
    }

    private void initContent(View view) {
        updatePreviewImage();

        // Tapping anywhere on the row toggles the checkbox, so the whole row acts as one larger
        // touch target.
        View sendLayout = view.findViewById(R.id.send_image_email_layout);
        sendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        // The initial state comes from the stored preference; this class does not store changes to
        // the box.
        boolean checked = MyApplicationContext.getSharedPreferencesHandler().isPictureSendByMail();
        checkBox.setChecked(checked);

        // On phones the preview, the remark field and the mail row are stretched to the full
        // dialog width.
        if(AppStatus.getInstance().isPhone()){
            ViewUtil.Companion.setWidthToMatchParent(imageView);
            ViewUtil.Companion.setWidthToMatchParent(editTextRemark);
            ViewUtil.Companion.setWidthToMatchParent(sendLayout);
        }


        ImageView editImageButton = view.findViewById(R.id.editImageButton);
        editImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditPhotoDialogFragment dialog = EditPhotoDialogFragment.getInstance(imagePath);
                // Reloading on dismiss shows the drawing EditPhotoDialogFragment saved into
                // imagePath; closing it without saving just reloads the unchanged file.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        updatePreviewImage();
                    }
                });
                dialog.show(MainActivity.getInstance().getSupportFragmentManager(), null);
            }
        });

    }


    private void updatePreviewImage() {
        Bitmap image = ImageUtils.getImage(imagePath, false);
        imageView.setImageBitmap(image);
    }


    /**
     * The intent carries the original file as a file Uri, the remark as the body and a fixed
     * subject. Any Throwable, such as a failing intent start, is only logged.
     */
    private void sendImageByMail(String receiver, String notText, String photoPath) {
        try {
            Uri uri = Uri.fromFile(new File(photoPath));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, notText);

            if (receiver != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiver});
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, MainActivity.getInstance().getResources().getString(R.string.dialog_result_sendPicture_mail_subject));

            MainActivity.getInstance().startActivity(intent);

        } catch (Throwable e) {
            Log.e(getClass().getName(), "Error while reading picture from path " + photoPath, e);
        }
    }

    /**
     * The resized bitmap is sent to the service as a Base64 string through a broadcast, together
     * with the note and the task id.
     */
    private void sendCapturedImageToFarmpilot(Bitmap resizedPicture, String note, String taskId) {
        String base64 = ImageUtils.encodeBase64String(resizedPicture);
        AppToServiceBroadcaster.sendImage(base64, note, taskId);
    }

}
