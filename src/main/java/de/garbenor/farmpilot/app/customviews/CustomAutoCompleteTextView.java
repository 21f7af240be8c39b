/*
 * An autocomplete text field with two changes: the back key can hide the soft keyboard before it
 * is handled as usual, and a configurable minimum text length decides when filtering starts. A
 * counter of back presses is reset whenever the field gains focus or the suggestion list is shown.
 * onKeyPreIme reads that counter to decide whether to consume the key. enoughToFilter uses the
 * stored minimum only when it is zero or more.
 */
package de.garbenor.farmpilot.app.customviews;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    /**
     * Back presses already consumed by the keyboard-hiding path; only zero versus non-zero is ever
     * checked.
     */
    int backPressedCount = 0;

    /**
     * Negative (the default -1) means the superclass threshold decides; 0 or more replaces it.
     */
    int minLenghtToShowResults = -1;

    public CustomAutoCompleteTextView(Context context) {
        super(context);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getMinLenghtToShowResults() {
        return minLenghtToShowResults;
    }

    public void setMinLenghtToShowResults(int minLenghtToShowResults) {
        this.minLenghtToShowResults = minLenghtToShowResults;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Resetting on focus gain means the next back press after re-entering the field hides the
        // keyboard again.
        if (focused)
        {
            backPressedCount=0;
        }

        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The first back press only hides the keyboard; further ones are handled as usual
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && backPressedCount == 0) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            backPressedCount++;
            return true;
        }

        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean enoughToFilter() {
        // Example: with a minimum of 2, "a" does not filter and "ab" does; with 0, even empty text
        // filters.
        if(getMinLenghtToShowResults() >= 0) {
            return getText().toString().length() >= getMinLenghtToShowResults();
        } else {
            return super.enoughToFilter();
        }
    }

    @Override
    public void showDropDown() {
        // A newly shown suggestion list re-arms the keyboard-hiding back press.
        backPressedCount = 0;
        super.showDropDown();
    }
}
