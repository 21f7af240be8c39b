/*
 * Checks dp and px conversion at xhdpi and that the app and the pdfgenerator library resolve a
 * shared string to the same text.
 */
package de.garbenor.farmpilot.fieldmap;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "xhdpi")
public class SizeUtilTest {

    @Test
    public void convertsWithTheDensityAndLoadsTheResourcesApk() {
        // At density 2, 33 dp gives 66 px, and 33 px gives 16.5 dp, which is expected as 17.
        assertEquals(66, SizeUtil.dpToPx(33));
        assertEquals(17, SizeUtil.pxToDp(33));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(de.garbenor.farmpilot.app.R.string.app_name),
                app.getString(com.soltario.pdfgenerator.R.string.app_name));
        assertEquals("dismissButton", app.getResources().getResourceEntryName(2131230956));
    }
}
