package de.garbenor.farmpilot.app.settings;

import android.content.Context;
import android.preference.Preference;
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
 * Just a switch preference that can not be changed.
 * The listener can be set and will also be called
 */
public class ParalyzedSwitchPreference extends Preference implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Null until onBindView runs.
     */
    Switch preferenceSwitch;
    /**
     * Fallback for getPersistedBoolean when nothing is stored; the onSetInitialValue parameter of
     * the same name shadows it.
     */
    private boolean defaultValue;
    /**
     * Called for row clicks and switch flips after the switch is reset to the persisted state.
     */
    private View.OnClickListener onClickListener;
    /**
     * The current value of the switch
     */
    private boolean value;

    public ParalyzedSwitchPreference (Context context) {
        super(context);
    }

    public ParalyzedSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParalyzedSwitchPreference (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must contain R.id.preferenceSwitch, which onBindView looks up without a null
        // check.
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

        // Consume all drag events on the switch
        preferenceSwitch.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return true;
            }
        });

        // Row clicks go to onClick, which never changes the stored value.
        view.setOnClickListener(this);
    }
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            value = getPersistedBoolean(false);
        } else {
            value = (boolean) defaultValue;
            persistBoolean(value);
        }

        if (preferenceSwitch != null) {
            preferenceSwitch.setChecked(value);
        }
    }
    /**
     * Resets the switch to the persisted state instead of toggling, then forwards the click; only
     * reached after onBindView has set the switch.
     */
    @Override
    public void onClick(View view) {
        // Do not toggle for preference
        preferenceSwitch.setChecked(getPersistedBoolean(defaultValue));

        // But still make surce the callback gets called
        if (onClickListener != null) {
            onClickListener.onClick(view);
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * The only way here to change the stored value; the listener is detached so the reset in
     * onCheckedChanged does not undo it.
     */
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
    }

    public boolean getValue() {
        return value;
    }

    /**
     * Called in case that the checked state of the preferenceSwitch gets changed
     *
     **/
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Flips the switch back to the persisted state, so a user toggle never sticks.
        preferenceSwitch.setChecked(getPersistedBoolean(defaultValue));
        if (this.onClickListener != null) {
            onClickListener.onClick(compoundButton);
        }
    }
}
