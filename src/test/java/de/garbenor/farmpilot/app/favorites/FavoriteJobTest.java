/*
 * Follows one favourite through the map and list screens. A long press creates it, saving stores
 * it for the current login and adds a star marker, and a tap in the list tab reopens it. Its
 * navigation button starts an activity whose data carries the latitude, and removing it deletes
 * both the stored row and the marker. The map's listener and marker list are private fields read
 * through read, so renaming them makes the test fail with an AssertionError.
 */
package de.garbenor.farmpilot.app.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Favorite;
import de.garbenor.farmpilot.app.map.FarmpilotMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(AppTestRunner.class)
public class FavoriteJobTest {

    @Test
    public void createFromTheMapListNavigateAndDelete() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        FragmentActivity activity = (FragmentActivity) host.activity();
        // The field is declared on ClusterMapFragment, so that class is the owner:
        // getDeclaredField sees only a class's own fields.
        GoogleMap map = (GoogleMap) read(mapFragment(activity), de.garbenor.farmpilot.fieldmap.ClusterMapFragment.class, "defaultMap");
        // long press on the map opens the new favourite's details in edit mode
        ((GoogleMap.OnMapLongClickListener) read(map, GoogleMap.class, "mapLongClickListener")).onMapLongClick(new LatLng(52.52, 7.99));
        assertTrue(host.runUntil(() -> host.fragment("fav_frag") != null && host.fragment("fav_frag").getView() != null, 5000));
        View details = host.fragment("fav_frag").getView();
        ((EditText) details.findViewById(R.id.fav_name_edit)).setText("Silo");
        details.findViewById(R.id.buttonSaveFavorite).performClick();
        // Runs the looper 1.5 s so the save reaches the database before it is queried.
        host.runUntil(() -> false, 1500);
        List<Favorite> stored = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedFavoriteDao().getAllFavoritesForCurrentLogin();
        assertEquals(1, stored.size());
        assertEquals("Silo", stored.get(0).getName());
        // The 1e-9 tolerance only absorbs floating-point error, so the stored latitude must be the
        // pressed one.
        assertEquals(52.52, stored.get(0).getLatitude(), 1e-9);
        // its star marker on the map
        assertTrue(host.runUntil(() -> hasMarkerAt(map, 52.52, 7.99), 5000));
        // the list tab shows it; a tap opens its details
        FavoriteListFragment list = null;
        // If several list fragments exist, the last one wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FavoriteListFragment) list = (FavoriteListFragment) f;
        }
        assertNotNull(list);
        ListView listView = list.getView().findViewById(R.id.favList_listView);
        int position = -1;
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Null adapter items are skipped before the type check.
            if (listView.getAdapter().getItem(i) == null) continue;
            if (listView.getAdapter().getItem(i) instanceof Favorite && "Silo".equals(((Favorite) listView.getAdapter().getItem(i)).getName())) position = i;
        }
        assertTrue(position >= 0);
        // The row is tapped by position only; the view and id passed are null and 0.
        listView.performItemClick(null, position, 0);
        // Waits until the remove button is shown, which marks the reopened details.
        assertTrue(host.runUntil(() -> host.fragment("fav_frag") != null && host.fragment("fav_frag").getView() != null
                && host.fragment("fav_frag").getView().findViewById(R.id.removeFavButton).isShown(), 5000));
        // navigate: the intent to the navigation app carries the favourite's coordinates
        host.fragment("fav_frag").getView().findViewById(R.id.navigationButton).performClick();
        // Takes the next queued activity start, so it must be the navigation one.
        Intent navigation = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(navigation);
        // The message argument prints the URI when the check fails.
        assertTrue(String.valueOf(navigation.getData()), String.valueOf(navigation.getData()).contains("52.52"));
        // delete
        host.fragment("fav_frag").getView().findViewById(R.id.removeFavButton).performClick();
        host.runUntil(() -> false, 1500);
        assertTrue(DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedFavoriteDao().getAllFavoritesForCurrentLogin().isEmpty());
        // The marker must disappear within 5 s of the deletion.
        assertTrue(host.runUntil(() -> !hasMarkerAt(map, 52.52, 7.99), 5000));
    }

    private static boolean hasMarkerAt(GoogleMap map, double lat, double lng) {
        Object content = read(map, GoogleMap.class, "content");
        // The content object's own class is the owner of "objects", found at run time.
        for (Object o : (List<?>) read(content, content.getClass(), "objects")) {
            // A marker matches only within 1e-9 degrees on both axes.
            if (o instanceof Marker && Math.abs(((Marker) o).getPosition().latitude - lat) < 1e-9
                    && Math.abs(((Marker) o).getPosition().longitude - lng) < 1e-9) return true;
        }
        return false;
    }

    private static FarmpilotMapFragment mapFragment(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FarmpilotMapFragment) return (FarmpilotMapFragment) f;
        }
        // Null when no FarmpilotMapFragment is attached.
        return null;
    }

    private static Object read(Object target, Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            // Wraps a missing or inaccessible field in an AssertionError, so the test fails with
            // the cause attached.
            throw new AssertionError(e);
        }
    }
}
