/*
 * Downloads a KML layer from the download list, then taps it again to delete it and closes the KML
 * screens. It then checks that every KML tile overlay left on the map paints nothing where the
 * layer lay.
 */
package de.garbenor.farmpilot.app.map;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.m4b.maps.model.TileOverlay;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.map.kml.KmlManagementFragment;
import de.garbenor.farmpilot.app.map.kml.KmlTileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives Robolectric real bitmap drawing, which the pixel count below relies
 * on.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KmlDeleteJobTest {

    @Test
    public void aSavedLayerTappedInTheDownloadListIsDeletedAndNoLongerDrawn() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        FragmentActivity activity = (FragmentActivity) host.activity();
        MapProbe.openKmlDownloadList(host);
        assertTrue(host.runUntil(() -> MapProbe.kmlItem(activity, "Drainage") != null, 20000));
        MapProbe.kmlItem(activity, "Drainage").performClick();
        // The first tap downloads the layer: one KML file in the DAO and a visible check icon on
        // the row mark it as saved.
        assertTrue(host.runUntil(() -> DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlFileDao().getAll().size() == 1
                && MapProbe.kmlItem(activity, "Drainage") != null && MapProbe.kmlItem(activity, "Drainage").findViewById(R.id.checkedIcon).getVisibility() == View.VISIBLE, 20000));
        // a tap on the saved layer deletes it
        MapProbe.kmlItem(activity, "Drainage").performClick();
        assertTrue(host.runUntil(() -> DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlFileDao().getAll().isEmpty(), 5000));
        // The download list closes first, then the KML management fragment, which returns to the
        // map.
        MapProbe.kmlDownload(activity).getView().findViewById(R.id.closeView).performClick();
        host.fragment(KmlManagementFragment.class.getName()).getView().findViewById(R.id.close).performClick();
        host.runUntil(() -> false, 2000);
        int kmlOverlays = 0;
        for (TileOverlay overlay : MapProbe.objects(MapProbe.defaultMap(host), TileOverlay.class)) {
            if (MapProbe.provider(overlay) instanceof KmlTileProvider) {
                kmlOverlays++;
                // The overlay's provider must paint no pixel at that point.
                assertTrue(MapProbe.paintedPixels(MapProbe.provider(overlay), 52.5100, 7.9910, 14) == 0);
            }
        }
        // Without at least one KML overlay the loop would check nothing, and the test would pass
        // with no pixel examined.
        assertTrue(kmlOverlays > 0);
    }
}
