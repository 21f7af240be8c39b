package de.garbenor.farmpilot.app.map;

import static org.junit.Assert.assertTrue;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.TileOverlay;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.map.tiles.FieldTileProvider;
import de.garbenor.farmpilot.app.tasks.TaskSetHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobTest {

    @Test
    public void afterLoginTheMapShowsTheTaskSetsFieldsAndTheOwnPosition() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        assertTrue(host.runUntil(() -> TaskSetHandler.getInstance().fieldIdToPointLists.containsKey("PFD1")
                && !TaskSetHandler.getInstance().getTaskContaining(new LatLng(52.511, 7.988)).isEmpty(), 40000));
        MapProbe.feed(host, 52.5110, 7.9880, 0f);
        GoogleMap map = MapProbe.defaultMap(host);
        // the own position marker moves to the fix
        assertTrue(host.runUntil(() -> {
            for (Marker m : MapProbe.objects(map, Marker.class)) {
                if (Math.abs(m.getPosition().latitude - 52.511) < 1e-6 && Math.abs(m.getPosition().longitude - 7.988) < 1e-6
                        && MapProbe.objects(map, com.google.android.m4b.maps.model.Circle.class).size() > 0) return true;
            }
            return false;
        }, 10000));
        // a field tile overlay whose tile over the field "Long Acre" is painted, and one beside the fields is not
        FieldTileProvider fields = null;
        for (TileOverlay overlay : MapProbe.objects(map, TileOverlay.class)) {
            if (MapProbe.provider(overlay) instanceof FieldTileProvider) fields = (FieldTileProvider) MapProbe.provider(overlay);
        }
        assertTrue(fields != null);
        assertTrue(MapProbe.paintedPixels(fields, 52.5110, 7.9880, 15) > 100);
        assertTrue(MapProbe.paintedPixels(fields, 52.4000, 7.8000, 15) == 0);
        // zoomed in on the field (as the user does), a label marker below the own position marker sits on its centre
        assertTrue(MapProbe.labelShows(host, map, 52.511, 7.988));
    }
}
