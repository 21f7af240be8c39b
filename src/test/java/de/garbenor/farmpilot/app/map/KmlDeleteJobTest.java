package de.garbenor.farmpilot.app.map;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.m4b.maps.model.TileOverlay;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.map.kml.KmlDownloadFragment;
import de.garbenor.farmpilot.app.map.kml.KmlManagementFragment;
import de.garbenor.farmpilot.app.map.kml.KmlTileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KmlDeleteJobTest {

    @Test
    public void aSavedLayerTappedInTheDownloadListIsDeletedAndNoLongerDrawn() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        FragmentActivity activity = (FragmentActivity) host.activity();
        new KmlManagementFragment().show(activity.getSupportFragmentManager(), KmlManagementFragment.class.getName());
        host.runUntil(() -> false, 1000);
        host.fragment(KmlManagementFragment.class.getName()).getView().findViewById(R.id.add).performClick();
        assertTrue(host.runUntil(() -> item(activity, "Drainage") != null, 20000));
        item(activity, "Drainage").performClick();
        assertTrue(host.runUntil(() -> DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlFileDao().getAll().size() == 1
                && item(activity, "Drainage") != null && item(activity, "Drainage").findViewById(R.id.checkedIcon).getVisibility() == View.VISIBLE, 20000));
        // a tap on the saved layer deletes it
        item(activity, "Drainage").performClick();
        assertTrue(host.runUntil(() -> DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlFileDao().getAll().isEmpty(), 5000));
        downloadFragment(activity).getView().findViewById(R.id.closeView).performClick();
        host.fragment(KmlManagementFragment.class.getName()).getView().findViewById(R.id.close).performClick();
        host.runUntil(() -> false, 2000);
        int kmlOverlays = 0;
        for (TileOverlay overlay : MapProbe.objects(MapProbe.defaultMap(host), TileOverlay.class)) {
            if (MapProbe.provider(overlay) instanceof KmlTileProvider) {
                kmlOverlays++;
                assertTrue(MapProbe.paintedPixels(MapProbe.provider(overlay), 52.5100, 7.9910, 14) == 0);
            }
        }
        assertTrue(kmlOverlays > 0);
    }

    private static KmlDownloadFragment downloadFragment(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof KmlDownloadFragment) return (KmlDownloadFragment) f;
        }
        return null;
    }

    /** The download list's row titled name, or null. */
    private static View item(FragmentActivity activity, String name) {
        KmlDownloadFragment fragment = downloadFragment(activity);
        if (fragment == null || fragment.getView() == null) return null;
        RecyclerView list = fragment.getView().findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && name.equals(title.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }
}
