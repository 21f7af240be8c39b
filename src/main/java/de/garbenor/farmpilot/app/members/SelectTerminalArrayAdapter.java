/*
 * Builds each row of a vehicle list from a VehicleInfo. A row shows the vehicle name, an
 * own-vehicle marker when the vehicle's terminal id matches the id passed at construction, and a
 * warning icon chosen by the communication status string. Recycled rows are reused, so every
 * visibility is set again on each bind.
 */
package de.garbenor.farmpilot.app.members;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.garbenor.farmpilot.app.R;

import java.util.List;

/**
 * Fills a ListView with VehicleInfo items.
 * Each item shows the vehicle name, marks the vehicle matching the terminal id to
 * highlight and shows a warning icon depending on the communication status.
 */

public class SelectTerminalArrayAdapter extends ArrayAdapter<VehicleInfo> {
    @SuppressWarnings("unused")
    public static final String TAG = "de.garbenor.farmpilot.app.members" +
            ".SelectTerminalArrayAdapter";

    /**
     * Context is used to inflate rows, and list is read by position in getView; list is the same
     * list that is handed to the super constructor.
     */
    private Context context = null;
    private List<VehicleInfo> list;

    private String terminalIdToHighlight;

    public SelectTerminalArrayAdapter(Context context, List<VehicleInfo> list) {
        // Without a terminal id no row is ever marked, because isMatchingTerminalId returns false
        // for null.
        this(context, list, null);
    }

    public SelectTerminalArrayAdapter(Context context, List<VehicleInfo> list,
                                      String terminalIdToHighlight) {

        super(context, R.layout.select_vehicle_list_item, list);
        this.context = context;
        this.list = list;
        this.terminalIdToHighlight = terminalIdToHighlight;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView == null) {
            LayoutInflater inflator = LayoutInflater.from(context);
            // With a null parent the layout_* attributes on the item's root are not applied as
            // LayoutParams.
            view = inflator.inflate(R.layout.select_vehicle_list_item, null);
        } else {
            view = convertView;
        }

        final VehicleInfo item = list.get(position);
        TextView name = (TextView) view.findViewById(R.id.selectVehicleName);
        ImageView offlineImage =
                (ImageView) view.findViewById(R.id.selectVehicleOffline);
        ImageView ownVehicleImage =
                (ImageView) view.findViewById(R.id.isOwnVehicle);
        // Set in both branches so that a recycled row does not keep a marker from another vehicle.
        if (item.isMatchingTerminalId(terminalIdToHighlight)) {
            ownVehicleImage.setVisibility(View.VISIBLE);
        } else {
            ownVehicleImage.setVisibility(View.GONE);
        }
        // Reset first so that a row with a null status never shows a leftover icon from a recycled
        // view.
        offlineImage.setVisibility(View.GONE);
        if (item.communicationStatus != null) {
            switch (item.communicationStatus) {
                case VehicleInfo.STATUS_CONNECTED:
                    // INVISIBLE keeps the icon's space for connected vehicles, while a null status
                    // uses GONE and frees it.
                    offlineImage.setVisibility(View.INVISIBLE);
                    break;
                case VehicleInfo.STATUS_DISCONNECTED:
                    offlineImage
                            .setImageResource(R.drawable.ic_disconnected_warning);
                    offlineImage.setVisibility(View.VISIBLE);
                    break;
                // Covers STATUS_INACTIVE and any other unknown status string.
                default:
                    offlineImage.setImageResource(R.drawable.ic_offline_warning);
                    offlineImage.setVisibility(View.VISIBLE);
            }
        }
        name.setText(item.vehicleName);
        return view;
    }
}
