/*
 * Renders field-map markers into cached bitmap icons. makeIcon looks up an IconParams key in a
 * small insertion-ordered cache. On a miss it pushes the styles, texts, button flags and icon ids
 * from the params into one inflated marker layout, then works out which dividers and detail blocks
 * show from the resulting view visibilities. The base class then draws that layout into a bitmap,
 * and the descriptor is stored in the cache. All views belong to one shared layout, so each render
 * overwrites the previous render's state; calls must run one at a time, after setLayout has
 * resolved the views.
 */
package de.garbenor.farmpilot.fieldmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.m4b.maps.model.BitmapDescriptor;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import de.garbenor.farmpilot.R;

public class FieldIconGenerator extends MapIconGenerator {

    /**
     * Describes one marker's content and styling and also serves as the cache key, so its equals
     * and hashCode decide when a stored bitmap is reused. Changing a params object after passing
     * it to makeIcon changes its hash and can leave the cached entry unreachable.
     */
    public static class IconParams {
        String fieldName;
        String markerNumber;
        String cropType;
        String variableValue;
        String currentRound;
        String comment;
        String keywords;
        String fieldSize;
        String farmerName;
        int fieldNameTextAppearance;
        int farmerNameTextApearance;
        int cropTypeTextApearance;
        int commentTextApearance;
        int keywordsTextAppearance;
        int fieldSizeTextAppearance;
        int currentRoundTextAppearance;
        int planNumberTextAppearance;
        int markerNumberTextAppearance;
        int backgroundColor;
        boolean isAddButtonVisible;
        boolean isRemoveButtonVisible;
        FieldMarkerManager.FieldMarkerType fieldMarkerType;
        /**
         * Defaults to an empty list, which addIcons treats as a request to hide the icon row.
         */
        List<Integer> iconResIds = new ArrayList<Integer>();

        @Override
        public boolean equals(Object o) {
            IconParams param = (IconParams) o;
            if (o == null) {
                return false;
            }
            // Type, button flags and iconResIds are compared here but left out of hashCode. Equal
            // params still hash alike; they only share buckets more often.
            if (fieldNameTextAppearance != param.fieldNameTextAppearance ||
                    markerNumberTextAppearance != param.markerNumberTextAppearance ||
                    farmerNameTextApearance != param.farmerNameTextApearance ||
                    commentTextApearance != param.commentTextApearance ||
                    cropTypeTextApearance != param.cropTypeTextApearance ||
                    keywordsTextAppearance != param.keywordsTextAppearance ||
                    fieldSizeTextAppearance != param.fieldSizeTextAppearance ||
                    currentRoundTextAppearance != param.currentRoundTextAppearance ||
                    planNumberTextAppearance != param.planNumberTextAppearance ||
                    backgroundColor != param.backgroundColor ||
                    isAddButtonVisible != param.isAddButtonVisible ||
                    isRemoveButtonVisible != param.isRemoveButtonVisible ||
                    fieldMarkerType != param.fieldMarkerType) {
                return false;
            }
            // Each string pair matches when both are null or both are equal; a null on only one
            // side fails the comparison.
            if ((fieldName == null && param.fieldName != null) ||
                    fieldName != null && !fieldName.equals(param.fieldName)) {
                return false;
            }
            if ((fieldSize == null && param.fieldSize != null) ||
                    fieldSize != null && !fieldSize.equals(param.fieldSize)) {
                return false;
            }
            if ((currentRound == null && param.currentRound != null) ||
                    currentRound != null && !currentRound.equals(param.currentRound)) {
                return false;
            }
            if ((variableValue == null && param.variableValue != null) ||
                    variableValue != null && !variableValue.equals(param.variableValue)) {
                return false;
            }
            if ((farmerName == null && param.farmerName != null) ||
                    farmerName != null && !farmerName.equals(param.farmerName)) {
                return false;
            }
            if ((markerNumber == null && param.markerNumber != null) ||
                    markerNumber != null && !markerNumber.equals(param.markerNumber)) {
                return false;
            }
            if ((comment == null && param.comment != null) ||
                    comment != null && !comment.equals(param.comment)) {
                return false;
            }
            if ((cropType == null && param.cropType != null) ||
                    cropType != null && !cropType.equals(param.cropType)) {
                return false;
            }
            if ((keywords == null && param.keywords != null) ||
                    keywords != null && !keywords.equals(param.keywords)) {
                return false;
            }
            // List equality is element by element and in order, so the same icons in a different
            // order make a different key.
            if ((iconResIds == null && param.iconResIds != null) ||
                    iconResIds != null && !iconResIds.equals(param.iconResIds)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Folds each int, and then each non-null string, into a running value by multiplying
            // by 37; a null string is skipped rather than mixed in, so it adds nothing to the
            // hash.
            int result = 111;
            result = result * 37 + fieldNameTextAppearance;
            result = result * 37 + markerNumberTextAppearance;
            result = result * 37 + farmerNameTextApearance;
            result = result * 37 + commentTextApearance;
            result = result * 37 + cropTypeTextApearance;
            result = result * 37 + keywordsTextAppearance;
            result = result * 37 + fieldSizeTextAppearance;
            result = result * 37 + currentRoundTextAppearance;
            result = result * 37 + planNumberTextAppearance;
            result = result * 37 + backgroundColor;

            if (fieldName != null) {
                result = result * 37 + fieldName.hashCode();
            }
            if (fieldSize != null) {
                result = result * 37 + fieldSize.hashCode();
            }
            if (currentRound != null) {
                result = result * 37 + currentRound.hashCode();
            }
            if (variableValue != null) {
                result = result * 37 + variableValue.hashCode();
            }
            if (farmerName != null) {
                result = result * 37 + farmerName.hashCode();
            }
            if (markerNumber != null) {
                result = result * 37 + markerNumber.hashCode();
            }
            if (comment != null) {
                result = result * 37 + comment.hashCode();
            }
            if (cropType != null) {
                result = result * 37 + cropType.hashCode();
            }
            if (keywords != null) {
                result = result * 37 + keywords.hashCode();
            }
            return result;
        }
    }

    /**
     * Inflates the marker layout right away, so every view field is resolved before any makeIcon
     * call.
     */
    public FieldIconGenerator(Context context) {
        super(context);
        setLayout(R.layout.field_marker);
    }

    private TextView fieldName;
    private TextView fieldNameSmall;
    private TextView farmerNameSmall;
    private TextView markerNumber;
    private TextView comment;
    private TextView cropType;
    private TextView keywords;
    private TextView farmerName;
    private TextView fieldSize;
    private TextView currentRound;
    private TextView variableValue;

    private ImageView dayTourAddButton;
    private ImageView dayTourRemoveButton;

    private LinearLayout iconContainer;
    private View divider;
    private View rightDivider;
    private View dayTourDivider;
    /**
     * Holds at most 20 rendered descriptors, and older entries are dropped in the order they were
     * added.
     */
    private Cache<IconParams, BitmapDescriptor> iconCache = new Cache<IconParams, BitmapDescriptor>(20);
    private View detailContainer;
    private View secondDetailContainer;

    @Override
    public void setLayout(int layoutResId) {
        // The base class inflates container first, and the lookups below depend on it.
        // findViewById gives null for an id the layout lacks, which is why the text-appearance
        // setters check for null.
        super.setLayout(layoutResId);
        fieldName = (TextView) container.findViewById(R.id.fieldName);
        fieldNameSmall = (TextView) container.findViewById(R.id.fieldNameSmall);
        farmerNameSmall = (TextView) container.findViewById(R.id.farmerNameSmall);
        farmerName = (TextView) container.findViewById(R.id.farmerName);
        comment = (TextView) container.findViewById(R.id.comment);
        cropType = (TextView) container.findViewById(R.id.cropType);
        keywords = (TextView) container.findViewById(R.id.keywords);
        markerNumber = (TextView) container.findViewById(R.id.markerNumber);
        divider = container.findViewById(R.id.divider);
        rightDivider = container.findViewById(R.id.divider2);
        iconContainer = (LinearLayout) container.findViewById(R.id.iconContainer);
        fieldSize = (TextView) container.findViewById(R.id.fieldSize);
        currentRound = (TextView) container.findViewById(R.id.currentRound);
        variableValue = (TextView) container.findViewById(R.id.variableValue);
        dayTourDivider = container.findViewById(R.id.divider3);
        dayTourAddButton = (ImageView) container.findViewById(R.id.day_tour_editing_add_button);
        dayTourRemoveButton = (ImageView) container.findViewById(R.id.day_tour_editing_remove_button);
        detailContainer = container.findViewById(R.id.detailContainer);
        secondDetailContainer = container.findViewById(R.id.second_detail_container);
    }

    /**
     * Makes an icon with the specified text at the specified style.
     */
    public BitmapDescriptor makeIcon(IconParams iconParams) {
        // A hit returns the stored descriptor without touching any view, so the shared layout
        // keeps whatever the last miss configured.
        BitmapDescriptor bd = iconCache.get(iconParams);
        if (bd == null) {
            // Styles are applied before texts; the field name, small field name and small farmer
            // name lines all take the field name style.
            setFieldNameTextAppearance(iconParams.fieldNameTextAppearance);
            setFieldNameSmallTextAppearance(iconParams.fieldNameTextAppearance);
            setFarmerNameSmallTextAppearance(iconParams.fieldNameTextAppearance);
            setMarkerNumberTextAppearance(iconParams.markerNumberTextAppearance);
            setFarmerNameTextAppearance(iconParams.farmerNameTextApearance);
            setCommentTextAppearance(iconParams.commentTextApearance);
            setCropTypeTextAppearance(iconParams.cropTypeTextApearance);
            setKeywordsTextAppearance(iconParams.keywordsTextAppearance);
            setFieldSizeTextAppearance(iconParams.fieldSizeTextAppearance);
            setPlanNumberTextAppearance(iconParams.planNumberTextAppearance);
            setCurrentRoundTextAppearance(iconParams.currentRoundTextAppearance);
            setBackgroundColor(iconParams.backgroundColor);

            // Any type other than ALL_DETAILS renders a compact marker: the number, plus the small
            // name and farmer lines only for NUMBER_AND_NAME, while every detail field, the icon
            // row and both buttons are hidden.
            if (iconParams.fieldMarkerType != FieldMarkerManager.FieldMarkerType.ALL_DETAILS) {
                // Cleared first so that a type other than NUMBER_AND_NAME leaves these lines
                // hidden even if a previous render showed them.
                setText(fieldNameSmall, null);
                setText(farmerNameSmall, null);
                if (iconParams.fieldMarkerType == FieldMarkerManager.FieldMarkerType.NUMBER_AND_NAME) {
                    setText(fieldNameSmall, iconParams.fieldName);
                    setText(farmerNameSmall, iconParams.farmerName);
                }
                setText(fieldName, null);
                setText(markerNumber, iconParams.markerNumber);
                setText(cropType, null);
                setText(variableValue, null);
                setText(fieldSize, null);
                setText(comment, null);
                setText(farmerName, null);
                setText(keywords, null);
                setText(currentRound, null);
                // An empty list hides the icon row, so compact markers never show icons whatever
                // the params hold.
                addIcons(new ArrayList<Integer>());
                initDayTourEditingButton(false, dayTourAddButton);
                initDayTourEditingButton(false, dayTourRemoveButton);
            } else {
                setText(fieldName, iconParams.fieldName);
                setText(fieldNameSmall, null);
                setText(farmerNameSmall, null);
                setText(markerNumber, iconParams.markerNumber);
                setText(cropType, iconParams.cropType);
                setText(variableValue, iconParams.variableValue);
                setText(fieldSize, iconParams.fieldSize);
                setText(comment, iconParams.comment);
                setText(farmerName, iconParams.farmerName);
                setText(keywords, iconParams.keywords);
                setText(currentRound, iconParams.currentRound);
                initDayTourEditingButton(iconParams.isAddButtonVisible, dayTourAddButton);
                initDayTourEditingButton(iconParams.isRemoveButtonVisible, dayTourRemoveButton);
                addIcons(iconParams.iconResIds);
            }
            // Must follow the setText and addIcons calls, because it picks the dividers from the
            // visibilities they just set.
            updateDivider(iconParams);

            // Measures and draws the shared container as configured above; the resulting
            // descriptor is cached under this params object itself.
            Bitmap icon = makeIcon();
            bd = BitmapDescriptorFactory.fromBitmap(icon);
            iconCache.add(iconParams, bd);
        }
        return bd;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden button takes no room in the measured bitmap.
     */
    private void initDayTourEditingButton(boolean isDayTouEditingVisible, ImageView dayTouEditingButton) {
        if (isDayTouEditingVisible) {
            dayTouEditingButton.setVisibility(View.VISIBLE);
        } else {
            dayTouEditingButton.setVisibility(View.GONE);
        }
    }

    private void addIcons(List<Integer> iconResIds) {
        // The old icon views stay in place but are not drawn, since a GONE container takes no
        // space and is not rendered.
        if (iconResIds.isEmpty()) {
            iconContainer.setVisibility(View.GONE);
        } else {
            iconContainer.removeAllViews();

            // Tracks ids already added so a repeated id yields one icon; for example the ids a, b,
            // a give two views.
            Set<Integer> currentIconResIds = new HashSet<Integer>();
            for (int iconResId : iconResIds) {
                if (!currentIconResIds.contains(iconResId)) {
                    ImageView iconView = new ImageView(container.getContext());
                    iconView.setBackgroundResource(R.drawable.circle_white_transparent);
                    iconView.setImageResource(iconResId);
                    iconView.setScaleType(ScaleType.CENTER_INSIDE);

                    // Reads the size preference again for every icon view added.
                    int size = getSizeInPx();

                    // Padding and right margin are both an eighth of the side; a 48 px icon gets 6
                    // px padding on each side and a 6 px gap to the next icon.
                    int padding = size / 8;
                    iconView.setPadding(padding, padding, padding, padding);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                    lp.setMargins(0, 0, padding, 0);

                    iconContainer.addView(iconView, lp);
                    currentIconResIds.add(iconResId);
                }
            }
            iconContainer.setVisibility(View.VISIBLE);
        }
    }

    private int getSizeInPx() {
        // The preference is stored as a string; when it is absent, "3" is used.
        String sizePrefStr = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_key_map_marker_size", "3");
        boolean isPhone = context.getResources().getBoolean(R.bool.is_phone);
        int sizePref;
        // "0" to "3" run from mini to large, and any other string falls into the large case.
        // Devices flagged as phones use the separate phone dimensions. getDimension returns pixels
        // as a float, which is rounded to the nearest int.
        switch (sizePrefStr) {
            case "0":
                sizePref = (isPhone) ? Math.round(context.getResources().getDimension(R.dimen.field_marker_icon_size_mini_phone)) :
                        Math.round(context.getResources().getDimension(R.dimen.field_marker_icon_size_mini));
                break;
            case "1":
                sizePref = (isPhone) ? Math.round(context.getResources().getDimension(R.dimen.field_marker_icon_size_small_phone)) :
                        Math.round(context.getResources().getDimension(R.dimen.field_marker_icon_size_small));
                break;
            case "2":
                sizePref = (isPhone) ? Math.round(context.getResources().getDimension(R.dimen.field_marker_icon_size_medium_phone)) :
                        Math.round(context.getResources().getDimension(R.dimen.field_marker_icon_size_medium));
                break;
            case "3":
            default:
                sizePref = (isPhone) ? Math.round(context.getResources().getDimension(R.dimen.field_marker_icon_size_large_phone)) :
                        Math.round(context.getResources().getDimension(R.dimen.field_marker_icon_size_large));
        }
        return sizePref;
    }

    /**
     * Bounded map with first-in, first-out eviction: list keeps keys in insertion order and map
     * holds the values. get does not reorder keys, so a frequently used icon is still evicted once
     * enough newer ones arrive.
     */
    private class Cache<K, V> {
        private HashMap<K, V> map = new HashMap<K, V>();
        private LinkedList<K> list = new LinkedList<K>();

        int maxSize;

        public Cache(int maxSize) {
            this.maxSize = maxSize;
            list = new LinkedList<K>();
            // A capacity of maxSize / 0.75 + 1, which is 27 for 20, lets the map hold maxSize
            // entries under the default 0.75 load factor without resizing.
            map = new HashMap<K, V>((int) (maxSize / 0.75 + 1));
        }

        public V get(K key) {
            return map.get(key);
        }

        public void add(K key, V value) {
            // Evicts from the oldest end until one slot is free; with 20 keys and maxSize 20,
            // numToRemove is 20 - 20 + 1 = 1.
            if (list.size() >= maxSize) {
                int numToRemove = list.size() - maxSize + 1;
                for (int i = 0; i < numToRemove; i++) {
                    K oldKey = list.removeFirst();
                    map.remove(oldKey);
                }
            }
            list.addLast(key);
            map.put(key, value);
        }
    }

    /**
     * Sets the dividers and detail containers from the current view visibilities and the marker
     * type, so it must run after all texts and icons are set.
     */
    private void updateDivider(IconParams iconParams) {
        // The left divider shows only when the name, farmer or comment block and the number or
        // icon row are both present; crop type and keywords are not counted here.
        if ((fieldName.getVisibility() != View.GONE ||
                farmerName.getVisibility() != View.GONE ||
                comment.getVisibility() != View.GONE) &&
                (markerNumber.getVisibility() != View.GONE ||
                        iconContainer.getVisibility() !=
                                View.GONE)) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }
        // The right divider shows when the size, plan value or round block is present and at least
        // one of number, icons, name, farmer or comment is shown too.
        if ((fieldSize.getVisibility() != View.GONE ||
                variableValue.getVisibility() != View.GONE ||
                currentRound.getVisibility() != View.GONE) &&
                (markerNumber.getVisibility() != View.GONE ||
                        iconContainer.getVisibility() !=
                                View.GONE || fieldName.getVisibility() != View
                        .GONE ||
                        farmerName
                                .getVisibility() != View
                                .GONE ||
                        comment
                                .getVisibility() != View
                                .GONE)) {
            rightDivider.setVisibility(View.VISIBLE);
        } else {
            rightDivider.setVisibility(View.GONE);
        }
        // The day tour divider depends only on the button flags in the params, not on view
        // visibilities.
        if (iconParams.isAddButtonVisible || iconParams.isRemoveButtonVisible) {
            dayTourDivider.setVisibility(View.VISIBLE);
        } else {
            dayTourDivider.setVisibility(View.GONE);
        }

        // Compact markers override the decisions above and hide all three dividers and both detail
        // containers.
        if (iconParams.fieldMarkerType == FieldMarkerManager.FieldMarkerType.ALL_DETAILS) {
            detailContainer.setVisibility(View.VISIBLE);
            secondDetailContainer.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
            rightDivider.setVisibility(View.GONE);
            dayTourDivider.setVisibility(View.GONE);
            detailContainer.setVisibility(View.GONE);
            secondDetailContainer.setVisibility(View.GONE);
        }
    }

    private void setText(TextView view, String text) {
        // Null and empty text both hide the view; its previous text stays set but is not drawn.
        if ((text == null) || "".equals(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    public void setFieldNameTextAppearance(int fieldNameTextAppearance) {
        if (fieldName != null) {
            fieldName.setTextAppearance(context, fieldNameTextAppearance);
        }
    }

    /**
     * Applies the style, then passes a quarter of the styled text size, read in pixels, to
     * setTextSize.
     */
    private void setFieldNameSmallTextAppearance(int fieldNameTextAppearance) {
        if (fieldNameSmall != null) {
            fieldNameSmall.setTextAppearance(context, fieldNameTextAppearance);
            fieldNameSmall.setTextSize(fieldNameSmall.getTextSize() * 0.25f);
        }
    }

    private void setFarmerNameSmallTextAppearance(int farmerNameTextAppearance) {
        if (farmerNameSmall != null) {
            farmerNameSmall.setTextAppearance(context, farmerNameTextAppearance);
            farmerNameSmall.setTextSize(farmerNameSmall.getTextSize() * 0.25f);
        }
    }

    public void setMarkerNumberTextAppearance(int markerNumberTextAppearance) {
        if (markerNumber != null) {
            markerNumber.setTextAppearance(context, markerNumberTextAppearance);
        }
    }

    public void setFarmerNameTextAppearance(int farmerNameTextAppearance) {
        if (farmerName != null) {
            farmerName.setTextAppearance(context, farmerNameTextAppearance);
        }
    }

    public void setFieldSizeTextAppearance(int fieldSizeTextAppearance) {
        if (fieldSize != null) {
            fieldSize.setTextAppearance(context, fieldSizeTextAppearance);
        }
    }

    /**
     * Styles the variableValue view; makeIcon passes planNumberTextAppearance here.
     */
    public void setPlanNumberTextAppearance(int planNumberTextAppearance) {
        if (variableValue != null) {
            variableValue.setTextAppearance(context, planNumberTextAppearance);
        }
    }

    public void setCurrentRoundTextAppearance(int currentRoundTextAppearance) {
        if (currentRound != null) {
            currentRound.setTextAppearance(context, currentRoundTextAppearance);
        }
    }

    public void setCommentTextAppearance(int commentTextAppearance) {
        if (comment != null) {
            comment.setTextAppearance(context, commentTextAppearance);
        }
    }

    public void setCropTypeTextAppearance(int cropTypeTextAppearance) {
        if (cropType != null) {
            cropType.setTextAppearance(context, cropTypeTextAppearance);
        }
    }

    public void setKeywordsTextAppearance(int keywordsTextAppearance) {
        if (keywords != null) {
            keywords.setTextAppearance(context, keywordsTextAppearance);
        }
    }
}
