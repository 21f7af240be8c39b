/*
 * Shows one geolocation field of a measure form and keeps its value in the form XML as a
 * "latitude,longitude" string. The stored value is parsed when the entry is built. If it is
 * missing, and the customer is not DEFAULT, a point of the pile chosen by the builder fills it in.
 * The coordinates can also be picked through a dialog. Each change updates the two text views, the
 * XML value and the required-field hint together.
 */
package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Pile;

import java.util.List;

import org.jdom2.Element;

public class GeoLocationMeasureFormEntry extends AMeasureFormEntry {
    private String TAG = GeoLocationMeasureFormEntry.class.getSimpleName();

    /**
     * Assigned in initView, which the constructor below needs to have run before it writes to
     * them.
     */
    TextView latTextView;
    TextView lngTextView;
    View requiredHint;

    /**
     * Shared pile list from the builder; pileIndex selects this entry's pile, and isPileStart
     * tells the NZ logic whether to use the pile's first or last point.
     */
    List<Pile> piles;
    final int pileIndex;
    private boolean isPileStart;


    public GeoLocationMeasureFormEntry(final Context context, LinearLayout myLayout, Element MDT,
                                       List<Pile> piles, int pileIndex, boolean isPileStart) {
        super(context, myLayout, MDT);
        this.piles = piles;
        this.pileIndex = pileIndex;
        this.isPileStart = isPileStart;

        // The text views are assigned only in initView, so this relies on the base constructor
        // having run it. Here the pile fallback is added, which initView does not apply.
        LatLng latLng = getGeolocationsData();
        latLng = getUpdatedLatLngNull(latLng);

        if (latLng != null) {
            latTextView.setText(String.valueOf(latLng.latitude));
            lngTextView.setText(String.valueOf(latLng.longitude));
            // Writes pile-derived coordinates into the XML too, so saving the form stores them
            // even if the user never touches the field.
            updateMeasureXML(latLngToXMLValue(latLng));
        }

        updateErrorHint();
    }


    @Override
    void initView(LinearLayout myLayout) {
        View memberView = getInflater().inflate(R.layout.measure_form_element_geocoordinate, myLayout, false);
        setLabel(memberView, mdtElement);
        LinearLayout textLayout = (LinearLayout) memberView.findViewById(R.id.measure_form_element_geo_texts);
        // On phones the label no longer sits vertically centred; it is placed below the top line.
        if (AppStatus.getInstance().isPhone()) {
            setLayoutParamsForPhone(textLayout, R.id.measure_form_element_label);

            TextView labelTv = (TextView) memberView.findViewById(R.id.measure_form_element_label);
            RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) labelTv.getLayoutParams();
            labelParams.removeRule(RelativeLayout.CENTER_VERTICAL);
            labelParams.addRule(RelativeLayout.BELOW, R.id.measure_form_element_geo_top_line);

        }
        ImageView locationBtn = (ImageView) memberView.findViewById(R.id.btn_location);
        locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker's result replaces both text views and the stored value, and then the
                // hint is refreshed, so a picked location clears a required-field warning.
                DialogFragment dialogFragment = GeoLocationMeasureFormPicker.createInstance(new GeoLocationMeasureFormPicker.OnGeoResultListener() {
                    @Override
                    public void onResult(LatLng latLng) {
                        latTextView.setText(latLng.latitude + "");
                        lngTextView.setText(latLng.longitude + "");
                        updateMeasureXML(latLngToXMLValue(latLng));
                        updateErrorHint();

                    }
                });
                MainActivity.getInstance().showDialogFragment(dialogFragment, dialogFragment.getTag());

            }
        });
        requiredHint = memberView.findViewById(R.id.requiredHint);
        latTextView = (TextView) memberView.findViewById(R.id.measure_form_element_edit2);

        lngTextView = (TextView) memberView.findViewById(R.id.measure_form_element_edit3);

        LatLng latLng = getGeolocationsData();
        if (latLng != null) {
            latTextView.setText(String.valueOf(latLng.latitude));
            lngTextView.setText(String.valueOf(latLng.longitude));
            updateMeasureXML(latLngToXMLValue(latLng));
        }
        updateErrorHint();
        this.view = memberView;

    }

    /**
     * Uses INVISIBLE rather than GONE, so the hint keeps its space in the layout.
     */
    private void updateErrorHint() {
        if (isRequiredFieldEmpty()) {
            requiredHint.setVisibility(View.VISIBLE);
        } else {
            requiredHint.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Parses the stored value, not the text views. For example, "52.1,8.3" gives LatLng(52.1,
     * 8.3). "52.1" (no comma), "1,2,3" (three parts) and "52.1," (split drops the trailing empty
     * part, leaving one) all give null.
     */
    private LatLng getGeolocationsData() {
        LatLng latLng = null;
        String value = getValue();
        String[] latlngArr = null;
        if (value != null && value.contains(",")) {
            latlngArr = value.split("\\,");
        }
        if (latlngArr != null && latlngArr.length == 2) {
            latLng = convertStringsToLatLng(latlngArr[0], latlngArr[1]);

        }
        return latLng;
    }


    /**
     * Any parse failure, including an empty string from a missing pile coordinate, is caught and
     * yields null instead of a partial LatLng.
     */
    private LatLng convertStringsToLatLng(String latString, String lngString) {
        LatLng latLng = null;
        try {
            double lat = Double.parseDouble(latString);
            double lng = Double.parseDouble(lngString);
            latLng = new LatLng(lat, lng);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return latLng;
    }

    /**
     * Falls back to the pile only when the stored value is missing and the customer identification
     * is not DEFAULT; an existing stored value always wins.
     */
    private LatLng getUpdatedLatLngNull(LatLng latLng) {
        if (latLng == null) {
            boolean isDefaultCustomer = CustomerIdentification.getFarmpilotCustomerIdentification() == CustomerIdentification.DEFAULT;
            if (!isDefaultCustomer) {
                latLng = getLatLngOfPile();
            }
        }
        return latLng;
    }


    /**
     * Returns null when piles is null or pileIndex is past its end. For a pile with points [A, B,
     * C], an NZ end entry gets C and any other entry gets A. An NZ end entry on a one-point pile
     * gets null.
     */
    private LatLng getLatLngOfPile() {
        LatLng latLng = null;
        if (piles != null && piles.size() > pileIndex) {

            Pile pile = piles.get(pileIndex);
            PartfieldPoint partfieldPoint = null;

            boolean isNz = CustomerIdentification.getFarmpilotCustomerIdentification() == CustomerIdentification.NZ;

            // NZ: the entry following the pile start takes the last point of the pile
            if (!isPileStart && isNz) {
                if (pile.getPoints() != null && pile.getPoints().size() > 1)
                    partfieldPoint = pile.getPoints().get(pile.getPoints().size() - 1);
            } else if (pile.getPoints() != null && pile.getPoints().size() > 0) {
                partfieldPoint = pile.getPoints().get(0);
            }
            if (partfieldPoint != null) {
                String lat = partfieldPoint.getLatitude() != null ? "" + partfieldPoint.getLatitude() : "";
                String lng = partfieldPoint.getLongitude() != null ? "" + partfieldPoint.getLongitude() : "";
                latLng = convertStringsToLatLng(lat, lng);
            }
        }
        return latLng;
    }

    /**
     * Empty means the stored value does not parse to two numbers, whatever the text views show.
     */
    @Override
    boolean isEmpty() {
        return getGeolocationsData() == null;
    }

    @Override
    public void resetValue() {
        // An empty stored value has no comma, so isEmpty becomes true and the hint reappears if
        // the field is required.
        updateMeasureXML("");
        latTextView.setText("");
        lngTextView.setText("");
        updateErrorHint();
    }


    private String latLngToXMLValue(LatLng latLng) {
        return latLng.latitude + "," + latLng.longitude;
    }

    private String locationToXMLValue(Location location) {
        return location.getLatitude() + "," + location.getLongitude();
    }

}
