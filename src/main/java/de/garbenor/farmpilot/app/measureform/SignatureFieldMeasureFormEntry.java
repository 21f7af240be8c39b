/*
 * Shows a captured signature as an image and stores it as Base64 text through the base entry's
 * value, using getValue and updateMeasureXML. When the view is built, the stored value is decoded
 * into a bitmap, which decides whether the image frame is shown and whether the required hint is
 * visible. Tapping the image opens MeasureFormSignatureDialogFragment. Its callback either encodes
 * the new bitmap as a Base64 JPEG and writes it back, or writes an empty string when no bitmap is
 * returned. isEmpty decodes the stored value again each time, so a value that cannot be decoded
 * counts as empty.
 */
package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.utils.ViewUtil;

import java.io.ByteArrayOutputStream;

import org.jdom2.Element;

/**
 * MeasureFormEntry that handles the signature value entry.
 * It will result in showing a field with a hint and requires that the user opens up a new Dialog
 * fragment to enter the signature.
 */
public class SignatureFieldMeasureFormEntry extends AMeasureFormEntry {

    private static final String TAG = SignatureFieldMeasureFormEntry.class.getSimpleName();
    /**
     * Kept as a field because both the signing callback and resetValue change the shown image
     * after initView has returned.
     */
    ImageView signatureImage;

    public SignatureFieldMeasureFormEntry(Context context, LinearLayout group, Element element) {
        super(context, group, element);
    }

    @Override
    void initView(LinearLayout group) {
        // Inflated with attachToRoot false; the finished row is only published through the base
        // field view at the end of this method.
        View v = getInflater().inflate(R.layout.measure_form_element_signature, group,
                false);
        setLabel(v, mdtElement);

        signatureImage = v.findViewById(R.id.measure_form_signing_image);
        final View frame = v.findViewById(R.id.measure_form_signing_image_frame);
        final View requiredHint = v.findViewById(R.id.requiredHint);

        // set layout params for phone if we're running on the phone view
        if (AppStatus.getInstance().isPhone()) {
            setLayoutParamsForPhone(frame, R.id.measure_form_element_label);
            ViewUtil.Companion.setWidthToMatchParent(frame);

            // The phone layout needs the hint anchored to the parent's end before the frame can be
            // placed to its start.
            setPhoneParamsForSignatureFrameAndRequiredHint(frame, requiredHint);
        }

        // Decoded once here and reused for both the frame and the hint decisions below, so they
        // always agree.
        final Bitmap bitmap = getBitmap();

        if (bitmap != null) {
            signatureImage.setImageBitmap(bitmap);
            frame.setVisibility(View.VISIBLE);
        }

        // The hint shows only when the field is required and no decodable signature exists; every
        // other case keeps its space with INVISIBLE.
        if (isFieldRequired(mdtElement) && bitmap == null) {
            requiredHint.setVisibility(View.VISIBLE);
        } else {
            requiredHint.setVisibility(View.INVISIBLE);
        }

        signatureImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The cast needs the entry's context to be a FragmentActivity, because the dialog
                // is shown through its support fragment manager; any other context throws
                // ClassCastException on tap.
                FragmentActivity activity = (FragmentActivity) context;

                MeasureFormSignatureDialogFragment.OnSigningDoneListener listener =
                        new MeasureFormSignatureDialogFragment.OnSigningDoneListener() {
                            @Override
                            public void onSigningDone(Bitmap bitmap, String signatureText) {
                                // A null bitmap from the dialog means the signature was cleared,
                                // so an empty string is stored and getBitmap and isEmpty then
                                // report no signature.
                                if (bitmap != null) {
                                    signatureImage.setImageBitmap(bitmap);
                                    updateMeasureXML(getBase64String(bitmap));
                                    requiredHint.setVisibility(View.INVISIBLE);
                                } else {
                                    signatureImage.setImageBitmap(null);
                                    updateMeasureXML("");
                                    if (isFieldRequired(mdtElement)) {
                                        requiredHint.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        };
                MeasureFormSignatureDialogFragment signatureFragment =
                        MeasureFormSignatureDialogFragment.newInstance(listener, measureId);
                signatureFragment.show(activity.getSupportFragmentManager(), "signature_frag");

            }
        });

        view = v;
    }

    /**
     * Removing the END_OF and RIGHT_OF rules first detaches the hint from the view it followed, so
     * it can sit at the parent's end and the frame can end just before it.
     */
    private void setPhoneParamsForSignatureFrameAndRequiredHint(View frame, View requiredHint) {
        // position required hint at the end of the parent
        RelativeLayout.LayoutParams requiredHintLayoutParams = (RelativeLayout.LayoutParams) requiredHint.getLayoutParams();
        requiredHintLayoutParams.removeRule(RelativeLayout.END_OF);
        requiredHintLayoutParams.removeRule(RelativeLayout.RIGHT_OF);
        requiredHintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        requiredHint.setLayoutParams(requiredHintLayoutParams);

        // position signature image to start before the required hint
        RelativeLayout.LayoutParams frameLayoutParams = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        frameLayoutParams.addRule(RelativeLayout.START_OF, R.id.requiredHint);
        frame.setLayoutParams(frameLayoutParams);
    }

    /**
     * Returns null for a null or blank value and for text that Base64 cannot decode;
     * decodeByteArray also yields null when the bytes are not an image.
     */
    private Bitmap getBitmap() {
        String value = getValue();
        if (value == null || value.trim().equals("")) {
            return null;
        }
        try {
            final byte[] decodedString = Base64.decode(value, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "unable to decode existing signature");
        }


        return null;
    }

    private String getBase64String(Bitmap bitmap) {
        return Base64.encodeToString(getBitmapArray(bitmap), Base64.DEFAULT);
    }

    private byte[] getBitmapArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 100 keeps the most detail the format allows, but JPEG stores no alpha
        // channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    @Override
    boolean isEmpty() {
        // Goes through the stored value rather than the ImageView, so it reflects exactly what
        // updateMeasureXML last wrote.
        return (getBitmap() == null);
    }

    @Override
    public void resetValue() {
        // Clears the stored value and the shown image; the required hint is left as it is.
        updateMeasureXML("");
        signatureImage.setImageBitmap(null);
    }
}
