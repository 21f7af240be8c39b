/*
 * Small helpers that show text in a TextView only when a condition holds, hiding either the view
 * or its parent otherwise, plus a null-or-blank string test.
 */
package de.garbenor.farmpilot.app.utils;

import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

public class TextUtil {

    /**
     * When the condition is false the view is set to GONE and its old text is left in place.
     */
    public static void displayTextWithCondition(TextView textView, String text, boolean isConditionTrue) {
        if (isConditionTrue) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Whitespace-only text counts as empty: "  " returns true.
     */
    public static boolean isEmpty(String text) {
        return text == null || "".equals(text.trim());
    }


    /**
     * Shows or hides the parent view of the text view instead of the text view itself.
     */
    public static void displayTextWithConditionHidingByParent(TextView textView, String text, boolean isConditionTrue) {
        ViewParent parent = textView.getParent();
        if (isConditionTrue) {
            // The parent may be null or not a View (for example when the view is detached); then
            // no visibility changes, but the text is still set.
            if (parent instanceof View) {
                ((View) parent).setVisibility(View.VISIBLE);
            }
            textView.setText(text);
        } else {
            if (parent instanceof View) {
                ((View) parent).setVisibility(View.GONE);
            }
        }
    }

}
