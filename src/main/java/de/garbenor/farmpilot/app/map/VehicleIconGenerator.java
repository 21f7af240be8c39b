/*
 * Renders vehicle map markers by filling one inflated marker layout with a name, an optional
 * master name, a status warning, an accuracy label and an arrival or leaving arrow, then
 * snapshotting it through the inherited makeIcon(). The full five-argument makeIcon keys each
 * result on all of its inputs in a VehicleIconGeneratorCache and only redraws the layout on a
 * miss. The simpler overloads redraw every time and touch fewer views. All overloads share the
 * same view fields, so each call's output depends on the visibility settings it writes plus
 * whatever earlier calls left in the views it skips.
 */
package de.garbenor.farmpilot.app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.m4b.maps.model.BitmapDescriptor;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.enums.VehicleConnectionStatus;
import de.garbenor.farmpilot.fieldmap.MapIconGenerator;

public class VehicleIconGenerator extends MapIconGenerator {

    private static final String LOGTAG = VehicleIconGenerator.class.getName();

    private final int MAX_TIME_BEFORE_SHOW = 5;
    private final int MAX_ACC_BEFORE_SHOW = 10;

    private TextView vehicleName;
    private TextView masterName;
    private TextView locationInformation;
    private ImageView warning;
    private ImageView directionView;

    /**
     * Holds descriptors already rendered by the five-argument makeIcon, looked up by an IconParams
     * built from all of that method's arguments.
     */
    private VehicleIconGeneratorCache iconCache = new VehicleIconGeneratorCache(20);


    public VehicleIconGenerator(Context context) {
        super(context);
        setLayout(R.layout.member_marker);
    }

    @Override
    public void setLayout(int layoutResId) {
        // The superclass sets up container first, so the view lookups below must come after this
        // call. Calling setLayout again rebinds every field to the new layout.
        super.setLayout(layoutResId);
        vehicleName = (TextView) container.findViewById(R.id.member_name);
        masterName = (TextView) container.findViewById(R.id.master_name);
        locationInformation = (TextView) container.findViewById(R.id.location_information);
        warning = (ImageView) container.findViewById(R.id.member_warning);
        directionView = (ImageView) container.findViewById(R.id.direction);
    }

    public BitmapDescriptor makeIcon(String vehicleName, VehicleConnectionStatus vehicleConnectionState, int accuracy, VehicleRenderer.CalculatedDirection direction) {
        return makeIcon(vehicleName, null, vehicleConnectionState, accuracy, direction);
    }

    public BitmapDescriptor makeIcon(String vehicleName, String masterName, VehicleConnectionStatus vehicleConnectionState, int accuracy, VehicleRenderer.CalculatedDirection direction) {
        VehicleIconGeneratorCache.IconParams iconParams =
                new VehicleIconGeneratorCache.IconParams(vehicleName, masterName, vehicleConnectionState, accuracy, direction);
        // On a hit the layout is left untouched. Views are only changed when a new combination of
        // inputs has to be drawn.
        BitmapDescriptor cachedIcon = iconCache.get(iconParams);
        if (cachedIcon == null) {
            setText(this.vehicleName, vehicleName);
            setText(this.masterName, masterName);

            // The label text is only rewritten when the accuracy is at least 10 or the vehicle is
            // not connected. Otherwise it keeps older text, but the CONNECTED branch hides it in
            // that case.
            if (accuracy >= MAX_ACC_BEFORE_SHOW || vehicleConnectionState != VehicleConnectionStatus.CONNECTED) {
                setLocationInformation(accuracy);
            }

            // Hidden by default because the view is shared between calls. Only the CONNECTED
            // branch can show it again, so other states never carry over an arrow from an earlier
            // icon.
            directionView.setVisibility(View.GONE);

            // A null status throws NullPointerException here, before anything is added to the
            // cache.
            switch (vehicleConnectionState) {
                case CONNECTED:
                    if (accuracy > MAX_ACC_BEFORE_SHOW &&
                            MyApplicationContext.getSharedPreferencesHandler().isShowVehicleLocationInformationOnMap()) {
                        warning.setImageResource(R.drawable.ic_crosshairs_gps_black);
                        warning.setVisibility(View.VISIBLE);
                        locationInformation.setVisibility(View.VISIBLE);
                    } else {
                        warning.setVisibility(View.GONE);
                        locationInformation.setVisibility(View.GONE);
                    }

                    if (direction != VehicleRenderer.CalculatedDirection.UNKNOWN) {
                        directionView.setVisibility(View.VISIBLE);
                        if (direction == VehicleRenderer.CalculatedDirection.ARRIVING) {
                            directionView.setImageResource(R.drawable.ic_arriving);
                            directionView.setColorFilter(ContextCompat.getColor(context, R.color.fp_green));
                        } else {
                            directionView.setImageResource(R.drawable.ic_leaving);
                            directionView.setColorFilter(ContextCompat.getColor(context, R.color.fp_red));
                        }
                    }
                    break;
                case DISCONNECTED:
                    warning.setImageResource(R.drawable.ic_disconnected_warning);
                    warning.setVisibility(View.VISIBLE);
                    locationInformation.setVisibility(View.GONE);
                    break;
                case UNKNOWN:
                case INACTIVE:
                    warning.setImageResource(R.drawable.ic_offline_warning);
                    warning.setVisibility(View.VISIBLE);
                    locationInformation.setVisibility(View.GONE);
                    break;
                default:
                    warning.setVisibility(View.GONE);
                    locationInformation.setVisibility(View.GONE);
                    Log.e(LOGTAG, "displayMemberMarker: State not supported: " + vehicleConnectionState.name());
                    break;
            }
            // The bitmap is taken only after every view above is configured, and it is cached
            // under the same params used for the lookup.
            cachedIcon = BitmapDescriptorFactory.fromBitmap(makeIcon());
            iconCache.add(iconParams, cachedIcon);
        }
        return cachedIcon;
    }

    /**
     * Sets only the name and the warning. The master name, the accuracy label and the arrow keep
     * the visibility the last call gave them.
     */
    public Bitmap makeIcon(String vehicleName, VehicleConnectionStatus vehicleConnectionStatus) {
        setText(this.vehicleName, vehicleName);
        switch (vehicleConnectionStatus) {
            case CONNECTED:
                warning.setVisibility(View.GONE);
                break;
            case DISCONNECTED:
                warning.setImageResource(R.drawable.ic_disconnected_warning);
                warning.setVisibility(View.VISIBLE);
                break;
            case UNKNOWN:
            case INACTIVE:
                warning.setImageResource(R.drawable.ic_offline_warning);
                warning.setVisibility(View.VISIBLE);
                break;

            default:
                warning.setVisibility(View.GONE);
                Log.e(LOGTAG, "displayMemberMarker: State not supported: " + vehicleConnectionStatus.name());
                break;
        }
        return makeIcon();
    }

    public Bitmap makeIconName(String vehicleName) {
        setText(this.vehicleName, vehicleName);
        warning.setVisibility(View.GONE);
        return makeIcon();
    }

    public void setVehicleNameTextAppearance(int resId) {
        // The accuracy label shares the vehicle name's style. Null checks cover a layout that
        // lacks either view.
        if (vehicleName != null) vehicleName.setTextAppearance(context, resId);
        if (locationInformation != null) locationInformation.setTextAppearance(context, resId);
    }

    public void setMasterNameTextAppearance(int resId) {
        if (masterName != null) masterName.setTextAppearance(context, resId);
    }

    private void setText(TextView view, String text) {
        if (text != null && !"".equals(text)) {
            // Only the master name is wrapped, as "(" + the slave_vehicle_from string + " " + text
            // + ")". A null or empty text hides the view instead of clearing it.
            view.setText(view == masterName ? "(" + context.getString(R.string.slave_vehicle_from) + " " + text + ")" : text);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void setLocationInformation(int accuracy) {
        locationInformation.setText("+-" + accuracy + "m");
    }
}
