package gallaro.georg.locationhistoryviewer;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.mikepenz.materialdrawer.Drawer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import gallaro.georg.locationhistoryviewer.get_data.TimelineFetcher;
import gallaro.georg.locationhistoryviewer.infowindow.MapInfoWindowAdapter;
import gallaro.georg.locationhistoryviewer.infowindow.NavigationDrawer;
import gallaro.georg.locationhistoryviewer.markers.UserManager;
import gallaro.georg.locationhistoryviewer.timeline.TimelineRequest;
import timeline.TimelineServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the timeline stand-in, signs accounts in, launches the app the way Android
 * does, and waits for its background fetches.
 */
public class AppDriver {
    public static final String ALICE = "SID=alice-1";
    public static final String BOB = "SID=bob-2";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in with its data file and clears the app's process-wide state. */
    public static TimelineServer server() {
        TimelineServer server = TimelineServer.start();
        server.resetData();
        TimelineRequest.clearCache();
        ReflectionHelpers.<Map<?, ?>>getStaticField(MapInfoWindowAdapter.class, "infoCache").clear();
        TimelineFetcher.networkErrorShown = false;
        // The previous test's place details, drawer listener and cached current user id
        UserManager.setListener(null);
        UserManager.setCurrentUserId(app(), null);
        return server;
    }

    /** Stores an account the way the sign-in screen does. */
    public static void signIn(String name, String cookie) {
        UserManager.addUser(app(), name, cookie);
    }

    public static ActivityController<MapsActivity> launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MapsActivity.class, intent).setup();
    }

    public static GoogleMap map(MapsActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        return map[0];
    }

    public static NavigationDrawer drawer(MapsActivity activity) {
        return ReflectionHelpers.getField(activity, "navigationDrawer");
    }

    /** Opens the drawer and taps the row of the item with this identifier. */
    public static void tapDrawerItem(MapsActivity activity, long id) {
        Drawer drawer = drawer(activity).drawer;
        drawer.getDrawerLayout().openDrawer(drawer.getSlider(), false);
        drawer.getRecyclerView().scrollToPosition(drawer.getPosition(id));
        idle();
        drawer.getRecyclerView().findViewHolderForAdapterPosition(drawer.getPosition(id)).itemView.performClick();
        idle();
    }

    /** The first view in this view's tree, itself included, that passes the test, or null. */
    public static View find(View view, Predicate<View> test) {
        if (test.test(view))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null)
                return found;
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached in 10 s");
    }
}
