/*
 * Static helpers that build and show the app's dialogs, mostly through FarmpilotDialogBuilder, and
 * return the Dialog where the caller may need to close it later. Every variant ends in showDialog,
 * which shows the dialog. The yes/no button handlers only forward the dialog to
 * YesNoDialogClickListener and do not dismiss it, while the OK and text-input buttons fall back to
 * dismissing when no listener is given. An OK dialog can close itself after a countdown, driven by
 * a CountDownTimer that relabels its button. The class also reads dialog text sizes from dimension
 * resources and opens the overview of unsent measure forms.
 */
package de.garbenor.farmpilot.app.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate;
import de.garbenor.farmpilot.app.measureform.MeasureFormOverviewFragment;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.utils.broadcaster.OkDialogClickListener;
import de.garbenor.farmpilot.app.utils.broadcaster.TextInputDialogClickListener;

import java.util.List;

public class DialogUtil {

    private static final int DIALOG_WIDTH_IN_DP = 750;
    private static final int DIALOG_HEIGHT_IN_DP = 500;
    /**
     * Progress dialogs pass this shorter height to showDialog instead of DIALOG_HEIGHT_IN_DP.
     */
    private static final int PROGRESS_DIALOG_HEIGHT_IN_DP = 300;

    /**
     * Uses a plain Dialog with the AlertDialogCustom style and the progress_dialog layout rather
     * than the builder. The cancelable flag decides whether the back key can cancel it, and the
     * returned Dialog is how the caller closes it once the work ends.
     */
    public static Dialog showProgressDialog(Activity activity, String headline, String message, boolean cancelable) {
        // Inflated without a parent because the view becomes the dialog's content.
        final View dialogLayout = activity.getLayoutInflater().inflate(R.layout.progress_dialog, null);
        Dialog dialog = new Dialog(activity, R.style.AlertDialogCustom);
        dialog.setContentView(dialogLayout);
        dialog.setCancelable(cancelable);

        ((TextView) dialogLayout.findViewById(R.id.title)).setText(headline);
        ((TextView) dialogLayout.findViewById(R.id.message)).setText(message);

        showDialog(dialog, DIALOG_WIDTH_IN_DP, PROGRESS_DIALOG_HEIGHT_IN_DP);

        return dialog;
    }

    /**
     * Adds a dismiss button next to the items; item clicks go to the given listener.
     */
    public static Dialog showListDialog(Activity activity, int titleResId, String[] items, DialogInterface.OnClickListener listener) {
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(activity);
        builder.setCancelable(true);
        builder.setTitle(titleResId);
        builder.setItems(items, listener, R.layout.dialog_list_item);
        builder.setDismissButtonDisplayed(true);
        Dialog dialog = builder.createWithAdaptiveSize();
        showDialog(dialog, DIALOG_WIDTH_IN_DP, DIALOG_HEIGHT_IN_DP);

        return dialog;
    }

    public static void showYesNoDialog(Activity activity, String title, String message, String yesButton, String noButton, final YesNoDialogClickListener clickListener) {
        // This overload makes the dialog cancelable.
        showYesNoDialog(activity, title, message, yesButton, noButton, clickListener, true);
    }

    public static void showYesNoDialog(Activity activity, String title, String message, String yesButton, String noButton, final YesNoDialogClickListener clickListener, boolean cancelable) {
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);

        // No is added before yes, and every yes/no variant here uses the same order.
        builder.addButton(noButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The handler only forwards the dialog; closing it is left to the
                        // listener.
                        clickListener.onNoPressed(dialog);
                    }
                }
        );

        builder.addButton(yesButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickListener.onYesPressed(dialog);
                    }
                }
        );

        Dialog dialog = builder.create();
        showDialog(dialog, DIALOG_WIDTH_IN_DP, DIALOG_HEIGHT_IN_DP);
    }

    public static Dialog showYesNoDialogWithCustomView(Activity activity, String title, String yesButton, String noButton, final YesNoDialogClickListener clickListener, View customView) {
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(activity);
        builder.setCancelable(true);
        builder.setTitle(title);
        // The custom view becomes the dialog content; the caller reads its values in onYesPressed.
        builder.setView(customView);

        builder.addButton(noButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickListener.onNoPressed(dialog);
                    }
                }
        );

        builder.addButton(yesButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickListener.onYesPressed(dialog);
                    }
                }
        );

        Dialog dialog = builder.createWithAdaptiveSize();
        showDialog(dialog, DIALOG_WIDTH_IN_DP, DIALOG_HEIGHT_IN_DP);

        return dialog;
    }

    public static void showYesNoCancelDialog(Activity activity, String title, String message, String yesButton, String noButton, final YesNoDialogClickListener clickListener) {
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(activity);
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(message);

        // Cancel only dismisses and never reaches the listener, so the listener sees just yes or
        // no.
        builder.addButton(R.string.fp_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );

        builder.addButton(noButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickListener.onNoPressed(dialog);
                    }
                }
        );

        builder.addButton(yesButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickListener.onYesPressed(dialog);
                    }
                }
        );

        Dialog ad = builder.create();
        ad.show();
        showDialog(ad, DIALOG_WIDTH_IN_DP, DIALOG_HEIGHT_IN_DP);
    }

    public static Dialog showOkDialog(Activity activity, int title, int message, int okButton, final OkDialogClickListener clickListener) {
        // Resolves the three string resources and calls the full overload with auto close off.
        return showOkDialog(activity, activity.getString(title), activity.getString(message), activity.getString(okButton), clickListener, false);
    }

    public static Dialog showTextInputDialog(final Activity activity, int title, int textHint, String editText, int okButton, final TextInputDialogClickListener clickListener) {
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(activity);
        builder.setCancelable(true);
        builder.setTitle(activity.getString(title));

        // The EditText is created in code with the hint and initial text. Its content is read only
        // when OK is pressed, so all edits up to that click reach onSavePressed.
        final EditText taskEditText = new EditText(activity);
        taskEditText.setHint(textHint);
        taskEditText.setText(editText);
        builder.setView(taskEditText);

        // Cancel just dismisses without calling the listener.
        builder.addButtonExplicid(activity.getString(R.string.fp_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );

        builder.addButtonExplicid(activity.getString(okButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (clickListener != null)
                            clickListener.onSavePressed(dialog, taskEditText.getText().toString());
                        else
                            dialog.dismiss();
                    }
                }
        );

        Dialog dialog = builder.create();
        showDialog(dialog, DIALOG_WIDTH_IN_DP, DIALOG_HEIGHT_IN_DP);

        return dialog;
    }

    public static Dialog showOkDialog(Activity activity, String title, String message, String okButton, final OkDialogClickListener clickListener, boolean autoClose) {
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(activity);
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(message);

        // A null label falls back to the alertOk string; the returned DialogButton is kept so the
        // countdown can reach its Button view.
        FarmpilotDialogBuilder.DialogButton button = builder.addButtonExplicid(okButton == null ? activity.getResources().getString(R.string.alertOk) : okButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (clickListener != null)
                            clickListener.onOkPressed(dialog);
                        else
                            dialog.dismiss();
                    }
                }
        );

        Dialog dialog = builder.create();
        showDialog(dialog, DIALOG_WIDTH_IN_DP, DIALOG_HEIGHT_IN_DP);
        // The countdown starts only after the dialog has been shown.
        if (autoClose)
            createCountdownAndAutoClosePopUp(dialog, button.getView());

        return dialog;
    }

    /**
     * Each tick replaces the button text with the alertOk string and the remaining whole seconds;
     * integer division truncates, e.g. 9400 ms gives "(9)". A custom OK label is therefore
     * replaced while counting.
     */
    private static void createCountdownAndAutoClosePopUp(final Dialog dialog, final Button okButton) {
        new CountDownTimer(MyApplicationContext.POPUP_AUTO_CLOSE_DURATION_MS, MyApplicationContext.POPUP_AUTO_CLOSE_CHECK_INTERVALL_MS) {//15000 milli seconds is total time, 1000 milli seconds is time interval
            @Override
            public void onTick(long millisUntilFinished) {
                // The timer keeps running after a manual close, and this check stops its ticks
                // from touching a dismissed dialog.
                if (okButton != null && dialog.isShowing())
                    okButton.setText(MyApplicationContext.getInstance().getText(R.string.alertOk) + " (" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                // Closes the dialog only if it is still open, so a dialog already closed by hand
                // is left alone.
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        }.start();
    }

    // The requested size is currently not applied; the dialog is only shown.
    private static void showDialog(Dialog dialog, final int widthInDp, final int highInDp) {
        dialog.show();
    }

    /**
     * Get the default text size of dialogs in pixels (!). Furthermore, the size is scaled to support all different
     * pixel densities.
     *
     * @param context The context may be the application's or a activity's one, because the function only accesses resources
     * @return The default text size in pixels
     */
    public static int getDefaultDialogTextSize(final Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.textsize_dialog);
    }

    /**
     * Same pixel lookup as getDefaultDialogTextSize, but for the smaller text dimension.
     */
    public static int getSmallDialogTextSize(final Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.textsize_smaller);
    }

    /**
     * Opens the measure form overview in UNSENDET mode through MainActivity's fragment manager.
     * Picking a template calls showMeasureForm with that template's GUID and no form, and picking
     * a form passes the form along with its template's GUID.
     */
    public static void showUnsubmittedMeasureFormsDialog(List<MeasureForm> unsentForms) {
        MeasureFormOverviewFragment.MeasureFormOverviewListener listener = new MeasureFormOverviewFragment.MeasureFormOverviewListener() {
            @Override
            public void onTemplateSelected(MeasureFormTemplate template) {
                MainActivity.getInstance().showMeasureForm(template.getGuid(), null, null);
            }

            @Override
            public void onFormSelected(MeasureForm selectedForm) {
                // The template is looked up from the form's template GUID and task idRef, so
                // showMeasureForm gets the template that matches this form and its task.
                MeasureFormTemplate template = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormTemplateDao().getTemplate(selectedForm.getTemplateGuid(), selectedForm.getTaskIdRef());
                MainActivity.getInstance().showMeasureForm(template.getGuid(), null, selectedForm);
            }
        };

        MeasureFormOverviewFragment.createInstance(MeasureFormOverviewFragment.Mode.UNSENDET, null, listener)
                .show(MainActivity.getInstance().getSupportFragmentManager(), MeasureFormOverviewFragment.TAG);
    }
}
