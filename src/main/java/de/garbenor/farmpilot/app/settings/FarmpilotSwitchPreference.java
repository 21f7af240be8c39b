/*
 * Shows a boolean setting with a custom switch layout and keeps one in-memory value, the persisted
 * preference and the on-screen switch in step. Clicking the row and flipping the switch both go
 * through setValue. setValue persists the inverted value, updates the switch with its change
 * listener detached and then tells an optional OnValueChangeListener. Afterwards dependents are
 * notified, so they are disabled while the value is false. onSetInitialValue loads the value
 * before binding, and onBindView must have run before setValue can reach the switch.
 */
package de.garbenor.farmpilot.app.settings;

import android.content.Context;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import de.garbenor.farmpilot.app.R;

/**
 * Custom switch preference that works like a regular preference
 * but the {@link View.OnClickListener} will also be called for the
 * switch button and for every area in the view binded to this {@link Preference}
 */

public class FarmpilotSwitchPreference extends SwitchPreference implements CompoundButton.OnCheckedChangeListener,View.OnClickListener {

    /**
     * Set on each bind and null until then, so every use outside onBindView checks it first.
     */
    private Switch preferenceSwitch;
    /**
     * Holds the state itself; the switch widget only mirrors it.
     */
    private boolean value;

    interface OnValueChangeListener {
        void onValueChanged (boolean value);
    }

    private OnValueChangeListener onValueChangeListener;

    public FarmpilotSwitchPreference(Context context) {
        super(context);
    }

    public FarmpilotSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FarmpilotSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FarmpilotSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view built by the superclass is discarded, so the custom layout must contain
        // R.id.preferenceSwitch or onBindView fails on a null switch.
        return inflater.inflate(R.layout.custom_switch_preference, parent, false);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        preferenceSwitch = view.findViewById(R.id.preferenceSwitch);

        // Detach the listener while setting the initial state so it is not triggered
        preferenceSwitch.setOnCheckedChangeListener(null);

        preferenceSwitch.setChecked(value);

        preferenceSwitch.setOnCheckedChangeListener(this);
        // Passing the inverse disables dependents while the switch is off: value false sends true.
        notifyDependencyChange(!value);

        // Consume all drag events on the switch
        preferenceSwitch.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return true;
            }
        });

        view.setOnClickListener(this);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // Reads false when nothing has been persisted yet.
            value = getPersistedBoolean(false);
        } else {
            // The cast unboxes, so defaultValue must be a non-null Boolean here.
            value = (boolean) defaultValue;
            persistBoolean(value);
        }

        if (preferenceSwitch != null) {
            preferenceSwitch.setChecked(value);
        }
    }

    @Override
    public void onClick(View view) {
        // Example: value true becomes false and is persisted, then notifyDependencyChange(true)
        // disables the dependents.
        setValue(!getValue());
        notifyDependencyChange(!getValue());
    }

    public void setValue(boolean value) {
        persistBoolean(value);
        this.value=value;
        if(preferenceSwitch!=null) {
            // Detach the listener while updating the state so it is not triggered
            preferenceSwitch.setOnCheckedChangeListener(null);
            preferenceSwitch.setChecked(value);
            preferenceSwitch.setOnCheckedChangeListener(this);
        } else {
            Log.e(getClass().getName(), "View not binded, this should never happen. See: FAR-1559");
        }
        // Runs on every setValue, including those caused by row clicks and switch flips, after the
        // value is already persisted.
        if (this.onValueChangeListener != null) {
            onValueChangeListener.onValueChanged(value);
        }
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {

        if (preferenceSwitch != null) {
            // Disables the switch widget itself while a dependency disables this preference.
            preferenceSwitch.setEnabled(!disableDependent);
        }

        super.onDependencyChanged(dependency, disableDependent);
    }
    public boolean getValue() {
        return this.value;
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }
    /**
     * Called in case that the checked state of the preferenceSwitch gets changed
     *
     **/
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Toggles the stored value instead of using b. Because setValue detaches this listener
        // before calling setChecked, the change it makes does not call back in here again.
        setValue(!getValue());
        notifyDependencyChange(!b);
    }
}
