package de.garbenor.farmpilot.app.frame;

import static org.junit.Assert.fail;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.R;

/** Steps a user takes in the app's frame, shared by the job tests. */
public final class Steps {

    private Steps() {
    }

    /** Clicks the navigation drawer's row with that label, as the user would. */
    public static void clickDrawer(AppHost host, int label) {
        ListView list = host.activity().findViewById(R.id.drawer_list_primary);
        String text = host.app.getString(label);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no drawer entry " + text);
    }

    /** True when the latest dialog shown holds a text view with that text. */
    public static boolean latestDialogShows(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && holdsText(dialog.getWindow().getDecorView(), text);
    }

    /** Clicks the view with that text in the latest dialog (a button, as the user would). */
    public static void clickInLatestDialog(String text) {
        View view = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (view == null) fail("no " + text + " in the dialog");
        view.performClick();
    }

    /** Types into the latest dialog's first text field. */
    public static void typeInLatestDialog(String text) {
        View view = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), null);
        if (view == null) fail("no text field in the dialog");
        ((EditText) view).setText(text);
    }

    /** The view showing that text, or with a null text the first text field. */
    static View find(View view, String text) {
        if (text == null ? view instanceof EditText
                : view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of that class under the view, or null. */
    public static View findView(View view, Class<? extends View> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findView(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean holdsText(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (holdsText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Fills in the login dialog and presses its login button. */
    public static void enterLogin(View view, String user, String password) {
        ((EditText) view.findViewById(R.id.textUsername)).setText(user);
        ((EditText) view.findViewById(R.id.textPassword)).setText(password);
        view.findViewById(R.id.loginFragment_buttonSaveName).performClick();
    }
}
