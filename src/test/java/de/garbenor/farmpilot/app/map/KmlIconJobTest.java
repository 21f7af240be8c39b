/*
 * Checks end to end that a placemark icon from a downloaded KML layer is fetched, saved and
 * painted on the map. The test logs in and opens the layer download list through MapProbe. It
 * picks the "Pumps" layer and waits for its single placemark to reach the device-memory database,
 * then closes the download list and the management dialog. It then checks the icon file on disk
 * and, last, counts orange pixels in the KML tile that covers the pump. Each wait polls through
 * host.runUntil with a time limit, and every check relies on the steps before it having run in
 * this order.
 */
package de.garbenor.farmpilot.app.map;

import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import androidx.fragment.app.FragmentActivity;

import com.google.android.m4b.maps.model.TileOverlay;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.map.kml.KmlManagementFragment;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlPlacemark;
import de.garbenor.farmpilot.app.map.kml.KmlTileProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KmlIconJobTest {

    @Test
    public void theIconOfADownloadedLayersPlacemarkIsFetchedStoredAndDrawn() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        FragmentActivity activity = (FragmentActivity) host.activity();
        MapProbe.openKmlDownloadList(host);
        // The row only exists once the server's layer list has arrived and been bound, so the test
        // polls for up to 20 s instead of looking once.
        assertTrue(host.runUntil(() -> MapProbe.kmlItem(activity, "Pumps") != null, 20000));
        MapProbe.kmlItem(activity, "Pumps").performClick();
        // This layer must yield exactly one placemark; the loadAll().get(0) below relies on that
        // count.
        assertTrue(host.runUntil(() -> DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlPlacemarkDao().dao.loadAll().size() == 1, 20000));
        MapProbe.kmlDownload(activity).getView().findViewById(R.id.closeView).performClick();
        host.fragment(KmlManagementFragment.class.getName()).getView().findViewById(R.id.close).performClick();
        // the icon comes from the server and is stored as a file named by its URL
        KmlPlacemark pump = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlPlacemarkDao().dao.loadAll().get(0);
        assertTrue(pump.getIconUrl().startsWith("https://127.0.0.1:"));
        // The test rebuilds the provider's file key from the URL's String.hashCode(), so a change
        // to how getMarkerIconPath names icon files has to be matched here.
        File icon = new File(KmlTileProvider.getMarkerIconPath(pump.getIconUrl().hashCode()));
        // A non-empty file alone could be a partial write, so the check also requires
        // BitmapFactory to decode it into a bitmap.
        assertTrue(host.runUntil(() -> icon.length() > 0 && BitmapFactory.decodeFile(icon.getPath()) != null, 20000));
        // and the map's KML layer draws it (orange) at the pump
        assertTrue(host.runUntil(() -> {
            for (TileOverlay overlay : MapProbe.objects(MapProbe.defaultMap(host), TileOverlay.class)) {
                // Overlays from other providers are skipped; the pump's point is looked up in a
                // zoom-14 tile.
                if (MapProbe.provider(overlay) instanceof KmlTileProvider && orangePixels(MapProbe.provider(overlay), 52.515, 7.995, 14) > 0) return true;
            }
            return false;
        }, 10000));
    }

    /**
     * Finds the Web Mercator tile holding the point, decodes its PNG or JPEG data and counts every
     * pixel, not a sample. It returns 0 when the provider gives no tile or no data. Example at
     * zoom 14: n = 16384 and lng 7.995 gives x = floor(187.995 / 360 * 16384) = 8555.
     */
    private static int orangePixels(com.google.android.m4b.maps.model.TileProvider provider, double lat, double lng, int zoom) {
        int n = 1 << zoom;
        int x = (int) Math.floor((lng + 180) / 360 * n);
        double r = Math.toRadians(lat);
        // Mercator row: for lat 52.515, ln(tan r + sec r) is about 1.0809, which gives (1 -
        // 0.3440) / 2 * 16384 ≈ 5373.6, so y = 5373.
        int y = (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n);
        com.google.android.m4b.maps.model.Tile tile = provider.getTile(x, y, zoom);
        if (tile == null || tile.data == null) return 0;
        android.graphics.Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        int orange = 0;
        for (int i = 0; i < bitmap.getWidth(); i++) {
            for (int j = 0; j < bitmap.getHeight(); j++) {
                int c = bitmap.getPixel(i, j);
                // A pixel counts as orange when alpha is above 0x40, red is above 0xc0, green lies
                // strictly between 0x4e and 0xae, and blue is below 0x60.
                if ((c >>> 24) > 0x40 && android.graphics.Color.red(c) > 0xc0 && Math.abs(android.graphics.Color.green(c) - 0x7e) < 0x30
                        && android.graphics.Color.blue(c) < 0x60) orange++;
            }
        }
        return orange;
    }
}
