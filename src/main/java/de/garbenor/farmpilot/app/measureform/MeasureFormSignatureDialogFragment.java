/*
 * Shows a fullscreen signature pad and hands the drawn signature to a delegate as a bitmap tied to
 * a measure id. On OK, the sign layout is saved to a bitmap and scaled so that its longer side is
 * at most MAX_SIGNATURE_SIZE pixels. The delegate then gets that bitmap, or null if nothing was
 * drawn. Reset clears the pad and cancel closes it without a result. newInstance sets delegate and
 * measureId straight on the fields, and all views are built in onCreateDialog.
 */
package de.garbenor.farmpilot.app.measureform;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.utils.ViewUtil;

public class MeasureFormSignatureDialogFragment extends DialogFragment {

    /**
     * Upper limit in pixels for the longer edge of the delivered bitmap; smaller signatures keep
     * their size.
     */
    public static final double MAX_SIGNATURE_SIZE = 300d;

    public interface OnSigningDoneListener {
        void onSigningDone(Bitmap bitmap, String measureId);
    }

    /**
     * A result is delivered only when both delegate and measureId are non-null; otherwise OK just
     * clears and closes.
     */
    public OnSigningDoneListener delegate;
    public String measureId;

    private MeasureFormSignatureView mMeasureFormSignatureView;
    private View mView;
    private RelativeLayout mSignLayout;
    private Bitmap mBitmap;

    private Button okButton;
    private Button cancelButton;
    private Button resetButton;

    public static MeasureFormSignatureDialogFragment newInstance(OnSigningDoneListener delegate, String measureId) {
        MeasureFormSignatureDialogFragment measureFormSignatureDialog = new MeasureFormSignatureDialogFragment();
        measureFormSignatureDialog.delegate = delegate;
        measureFormSignatureDialog.measureId = measureId;
        return measureFormSignatureDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.SignatureDialogTheme);

        // The title feature is requested before setContentView, which is the order Android needs
        // for window features.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setContentView(R.layout.measure_form_signature_dialog);

        mSignLayout = (RelativeLayout) dialog.findViewById(R.id.signLayout);
        // The signature view is created in code and added to signLayout at full width and
        // wrap-content height.
        mMeasureFormSignatureView = new MeasureFormSignatureView(getActivity(), null);

        mMeasureFormSignatureView.setBackgroundColor(Color.WHITE);
        mSignLayout.addView(mMeasureFormSignatureView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // A transparent window background leaves only the layout's own backgrounds visible around
        // the pad.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mView = mSignLayout;
        okButton = (Button) dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The snapshot is taken of mView, which is the whole sign layout. Scaling runs
                // before the empty check, so a blank pad is still scaled and then reported as
                // null.
                mBitmap = mMeasureFormSignatureView.save(mView);
                double scale = getSignatureScaling();
                mBitmap = Bitmap.createScaledBitmap(mBitmap, (int) (scale * mBitmap.getWidth()), (int) (scale * mBitmap.getHeight()), false);
                if(delegate != null && measureId != null) {
                    if (mMeasureFormSignatureView.isEmtpy()) {
                        delegate.onSigningDone(null, measureId);
                    } else {
                        delegate.onSigningDone(mBitmap, measureId);
                    }
                }
                // The pad is cleared after delivery, so no leftover strokes appear if the dialog
                // is shown again.
                mMeasureFormSignatureView.clear();
                dismiss();
            }
        });

        resetButton = (Button) dialog.findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset only clears the drawing; the dialog stays open.
                mMeasureFormSignatureView.clear();
            }
        });

        cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes without calling the delegate.
                dismiss();
            }
        });

        // On phones the buttons are stacked vertically and each one is stretched to full width.
        if (AppStatus.getInstance().isPhone()) {
            LinearLayout containerButtons = (LinearLayout) dialog.findViewById(R.id.buttonContainer);
            LinearLayout subContainerButtons = (LinearLayout) dialog.findViewById(R.id.subButtonContainer);

            containerButtons.setOrientation(LinearLayout.VERTICAL);

            ViewUtil.Companion.setWidthToMatchParent(subContainerButtons);
            ViewUtil.Companion.setWidthToMatchParent(cancelButton);
            ViewUtil.Companion.setWidthToMatchParent(resetButton);
            ViewUtil.Companion.setWidthToMatchParent(okButton);
        }

        return dialog;
    }

    /**
     * Reads mBitmap, so it must run after the snapshot is assigned. Only when a side exceeds the
     * limit does it return the limit divided by the longer side, e.g. 600x400 gives 300/600 = 0.5
     * and a 300x200 result. An edge of exactly 300 returns 1.0 and leaves the bitmap unscaled.
     */
    private double getSignatureScaling() {
        if (mBitmap.getWidth() > MAX_SIGNATURE_SIZE || mBitmap.getHeight() > MAX_SIGNATURE_SIZE) {
            return (MAX_SIGNATURE_SIZE / (mBitmap.getWidth() > mBitmap.getHeight() ? mBitmap.getWidth() : mBitmap.getHeight()));
        }
        return 1.0;
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog's teardown during
        // view destruction from posting a dismiss that would remove the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
