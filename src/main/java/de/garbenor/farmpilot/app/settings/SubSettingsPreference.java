/*
 * Replaces the default preference row with the settings_subsettings layout and discards the view
 * the superclass creates; it adds no other behaviour.
 */
package de.garbenor.farmpilot.app.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.garbenor.farmpilot.app.R;

/**
 * Preference that shows the custom sub settings layout.
 */

public class SubSettingsPreference extends Preference {
    public SubSettingsPreference (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing parent with attachToRoot false applies the parent's layout params without adding
        // the view to it.
        return inflater.inflate(R.layout.settings_subsettings, parent, false);
    }
}
