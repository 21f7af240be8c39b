/*
 * Builds a field icon with one status icon at xhdpi and reads the generator's private icon
 * container by reflection to check that the first child's width is the large size dimension,
 * rounded.
 */
package de.garbenor.farmpilot.fieldmap;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.LinearLayout;

import de.garbenor.farmpilot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "xhdpi")
public class FieldIconGeneratorRulesTest {

    /** A field marker's status icons take the size setting's dimension, which is in pixels already. */
    @Test
    public void statusIconsAreAsLargeAsTheSizeSetting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FieldIconGenerator generator = new FieldIconGenerator(app);
        FieldIconGenerator.IconParams params = new FieldIconGenerator.IconParams();
        params.fieldMarkerType = FieldMarkerManager.FieldMarkerType.ALL_DETAILS;
        params.fieldName = "Meadow";
        params.iconResIds.add(R.drawable.ic_launcher);
        generator.makeIcon(params);
        // The test depends on this private field's name.
        Field container = FieldIconGenerator.class.getDeclaredField("iconContainer");
        container.setAccessible(true);
        // Which dimension counts depends on the configuration's is_phone flag.
        int large = app.getResources().getBoolean(R.bool.is_phone) ? R.dimen.field_marker_icon_size_large_phone : R.dimen.field_marker_icon_size_large;
        // getDimension already applies the xhdpi density, so scaling the value again would double
        // the width.
        assertEquals(Math.round(app.getResources().getDimension(large)),
                ((LinearLayout) container.get(generator)).getChildAt(0).getLayoutParams().width);
    }
}
