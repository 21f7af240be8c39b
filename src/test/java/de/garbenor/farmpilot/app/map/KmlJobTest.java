/*
 * Checks the whole life of a server KML layer. The test opens the download list and confirms the
 * app sent "Getmaplayerlist", then picks "Drainage". It waits until one KML file and three
 * placemarks are stored and compares their sorted names. It then expects the KML tile overlay to
 * paint near two points. Finally it turns off the layer's visibility switch in the management
 * dialog and waits until the first point is no longer painted. The fragments are found and driven
 * through MapProbe helpers, and each step needs the one before it to have finished.
 */
package de.garbenor.farmpilot.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.m4b.maps.model.TileOverlay;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlPlacemark;
import de.garbenor.farmpilot.app.map.kml.KmlManagementFragment;
import de.garbenor.farmpilot.app.map.kml.KmlTileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KmlJobTest {

    @Test
    public void aLayerFromTheServerIsDownloadedStoredDrawnAndHidden() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        FragmentActivity activity = (FragmentActivity) host.activity();
        // overflow menu "map layers", then "add"
        MapProbe.openKmlDownloadList(host);
        // Polls until the download list shows a row titled "Drainage"; the server command check
        // below is only meaningful after this.
        assertTrue(host.runUntil(() -> MapProbe.kmlItem(activity, "Drainage") != null, 20000));
        assertTrue(AppHost.server().commands.contains("Getmaplayerlist"));
        MapProbe.kmlItem(activity, "Drainage").performClick();
        // Both counts must hold at once: the file and all three of its placemarks, so a
        // half-finished store does not pass.
        assertTrue(host.runUntil(() -> DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlFileDao().getAll().size() == 1
                && DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlPlacemarkDao().dao.loadAll().size() == 3, 20000));
        // the drain's non-ASCII name is stored as the server sent it (UTF-8), not re-encoded
        assertEquals(Arrays.asList("Grüppe", "Main ditch", "Pump"), DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlPlacemarkDao().dao.loadAll()
                .stream().map(KmlPlacemark::getName).sorted().collect(Collectors.toList()));
        // The download list is closed before the management dialog, which returns the screen to
        // the map that owns the tile overlays.
        MapProbe.kmlDownload(activity).getView().findViewById(R.id.closeView).performClick();
        host.fragment(KmlManagementFragment.class.getName()).getView().findViewById(R.id.close).performClick();
        // the map's KML layer draws the ditch and the drain without a style
        assertTrue(host.runUntil(() -> {
            for (TileOverlay overlay : MapProbe.objects(MapProbe.defaultMap(host), TileOverlay.class)) {
                // Each of the two points needs more than 10 sampled non-transparent pixels in its
                // zoom-14 tile; because paintedPixels samples every fourth pixel each way, this
                // means roughly 160 real pixels.
                if (MapProbe.provider(overlay) instanceof KmlTileProvider
                        && MapProbe.paintedPixels(MapProbe.provider(overlay), 52.5100, 7.9910, 14) > 10
                        && MapProbe.paintedPixels(MapProbe.provider(overlay), 52.5105, 8.0250, 14) > 10) return true;
            }
            return false;
        }, 10000));
        // the management dialog's switch hides it
        new KmlManagementFragment().show(activity.getSupportFragmentManager(), KmlManagementFragment.class.getName());
        // The condition is never true, so this simply lets the app run for one second while the
        // dialog's view is created.
        host.runUntil(() -> false, 1000);
        View management = host.fragment(KmlManagementFragment.class.getName()).getView();
        RecyclerView files = management.findViewById(R.id.list);
        // Robolectric does not run a real layout pass, so the list is measured and laid out at
        // 800×1200 by hand; without this the RecyclerView has no child rows to click.
        files.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 800, 1200);
        // Row 0 is the only KML file stored at this point, so its switch belongs to the "Drainage"
        // layer.
        files.getChildAt(0).findViewById(R.id.visibilitySwitch).performClick();
        management.findViewById(R.id.close).performClick();
        // The condition inverts the earlier one: any KML overlay still painting at the first point
        // keeps the wait going, and it passes once none does, including when the overlay has been
        // removed.
        assertTrue(host.runUntil(() -> {
            for (TileOverlay overlay : MapProbe.objects(MapProbe.defaultMap(host), TileOverlay.class)) {
                if (MapProbe.provider(overlay) instanceof KmlTileProvider
                        && MapProbe.paintedPixels(MapProbe.provider(overlay), 52.5100, 7.9910, 14) > 0) return false;
            }
            return true;
        }, 10000));
    }
}
