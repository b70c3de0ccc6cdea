/*
 * Drives the whole app under Robolectric. Each test launches MapsActivity from the launcher intent
 * through AppDriver, stores accounts with the ALICE and BOB cookies, and checks dialogs, drawer
 * profiles and the map's markers, polylines and camera against what the TimelineServer serves.
 * Loads finish off the main thread, so tests wait with AppDriver.await for a visible outcome, such
 * as the loading indicator hiding or a marker set appearing, instead of idling once. Network
 * failures come from pointing https.proxyHost at a host that cannot resolve, and each such test
 * clears the property in a finally block so later tests reach the server again.
 */
package gallaro.georg.locationhistoryviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import gallaro.georg.locationhistoryviewer.get_data.GoogleLoginActivity;
import gallaro.georg.locationhistoryviewer.infowindow.NavigationDrawer;
import gallaro.georg.locationhistoryviewer.markers.PartialDate;
import gallaro.georg.locationhistoryviewer.markers.UserManager;
import gallaro.georg.locationhistoryviewer.timeline.model.LocationPoint;
import gallaro.georg.locationhistoryviewer.timeline.model.Visit;

import static gallaro.georg.locationhistoryviewer.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start, accounts, the history of a day and of coarser dates, info windows and errors, driven from the app's start against the timeline stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsAndHistoryTest {

    @Before
    public void setUp() {
        // Robolectric runs the tests in one JVM, so server data and the app's static caches,
        // including the cached current user, are reset before each test.
        server();
    }

    @Test
    public void startWithoutAccountOffersLogIn() {
        MapsActivity activity = launch().get();
        // With no stored account, the app opens the not-logged-in dialog on launch, and its
        // positive button starts the sign-in screen.
        Dialog dialog = awaitDialog(R.string.not_logged_in_dialog_title);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so the started activity is recorded before it is read.
        idle();
        assertEquals(GoogleLoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addAccountsFromTheDrawer() {
        MapsActivity activity = launch().get();
        // Each round signs one cookie in through the real sign-in screen; the account added last
        // becomes current and gets the default name with a counter, which is why the second one is
        // Account 2.
        for (String cookie : new String[]{ALICE, BOB}) {
            clickInDrawer(activity, "Add account");
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(GoogleLoginActivity.class.getName(), intent.getComponent().getClassName());
            GoogleLoginActivity login = Robolectric.buildActivity(GoogleLoginActivity.class, intent).setup().get();
            // The cookie must be in place before the page-start callback, because that callback is
            // where the sign-in screen finishes with RESULT_OK.
            CookieManager.getInstance().setCookie("https://www.google.com", cookie);
            WebView web = login.findViewById(R.id.webview);
            shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.google.com/", null);
            assertTrue(login.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
            assertEquals(app().getString(R.string.login_user_name_toast), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(BOB, UserManager.getCurrentUserCookies(app()));
        assertEquals("Account 2", UserManager.getCurrentUserName(app()));
        assertEquals(Arrays.asList("Account", "Account 2"), profileNames(activity));
    }

    @Test
    public void switchAccountReloadsTheMap() {
        // The two cookies serve different visits, so the first awaited set belongs to the current
        // BOB account and the switch shows up as a change of the whole marker set.
        signIn("Alice", ALICE);
        signIn("Bob", BOB);
        MapsActivity activity = launch().get();
        show(activity, new PartialDate(2020, 3, 5));
        awaitVisits(activity, "Office", "Schloßberg");
        clickInDrawer(activity, "Alice");
        awaitVisits(activity, "Home", "Stephansplatz");
        assertEquals("Alice", drawer(activity).accountHeader.getActiveProfile().getName().getText().toString());
    }

    @Test
    public void renameAndLogOut() {
        signIn("Alice", ALICE);
        signIn("Bob", BOB);
        MapsActivity activity = launch().get();
        clickInDrawer(activity, "Manage account");
        ShadowDialog.getLatestDialog().findViewById(R.id.change_name_container).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(10)).setText("Alice");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Renaming the current account to a name already in use gives it a counter, so the two
        // profiles read as the name and the name with 2.
        assertEquals(Arrays.asList("Alice", "Alice 2"), profileNames(activity));

        clickInDrawer(activity, "Manage account");
        // Logging out removes the current account: one name remains, slot 1's cookie reads empty
        // and the remaining account becomes current.
        ShadowDialog.getLatestDialog().findViewById(R.id.logout_container).performClick();
        idle();
        assertEquals(Set.of("Alice"), UserManager.getUserNames(app()));
        assertEquals("", UserManager.getUserCookies(app(), 1));
        assertEquals("Alice", UserManager.getCurrentUserName(app()));
        assertEquals(Arrays.asList("Alice"), profileNames(activity));
    }

    @Test
    public void dayShowsVisitsTrackAndPoints() {
        // Seven markers in all: 2 complete visits and 5 non-estimated points; the track is one
        // polyline of 6 points.
        GoogleMap map = map(aliceDayWithPoints());
        List<Object> tags = map.getMarkers().stream().map(Marker::getTag).collect(Collectors.toList());
        assertEquals(2, tags.stream().filter(t -> t instanceof Visit && ((Visit) t).complete).count());
        assertEquals(5, tags.stream().filter(t -> t instanceof LocationPoint && !((LocationPoint) t).estimated).count());
        assertEquals(1, map.getPolylines().size());
        assertEquals(6, map.getPolylines().get(0).getPoints().size());
        // assertNear compares the camera target to within 1e-6 degrees on each axis.
        assertNear(new LatLng(48.20225, 16.3571), map.getCameraPosition().target);
    }

    @Test
    public void monthYearAndAllTimeShowIncompleteVisits() {
        signIn("Alice", ALICE);
        MapsActivity activity = launch().get();
        // Month, year and all time widen the visit set step by step, from three names to four to
        // five, and every marker there is an incomplete visit.
        show(activity, new PartialDate(2020, 3, null));
        awaitVisits(activity, "Home", "Stephansplatz", "Prater walk");
        assertNear(new LatLng(48.20635, 16.3682), map(activity).getCameraPosition().target);
        show(activity, new PartialDate(2020, null, null));
        awaitVisits(activity, "Home", "Stephansplatz", "Prater walk", "Naschmarkt");
        show(activity, new PartialDate());
        awaitVisits(activity, "Home", "Stephansplatz", "Prater walk", "Naschmarkt", "Schönbrunn");
        for (Marker marker : map(activity).getMarkers())
            assertFalse(((Visit) marker.getTag()).complete);
    }

    @Test
    public void infoWindowsShowTimesCoordinatesAndPlace() {
        MapsActivity activity = aliceDayWithPoints();
        GoogleMap map = map(activity);
        for (Marker marker : map.getMarkers())
            if (marker.getTag() instanceof Visit && ((Visit) marker.getTag()).name.equals("Home"))
                marker.showInfoWindow();
        // The address comes from a place lookup after the window opens, so the test waits for it
        // before reading the other fields.
        await(() -> "Mariahilfer Straße 120, 1070 Wien".equals(text(activity, R.id.address)));
        assertEquals("Mariahilfer Straße 120", text(activity, R.id.name));
        // Times use the default locale's short format, so the expected text is built the same way
        // rather than fixed; a visit's two spans are joined by a newline.
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        assertEquals(time.format(at("05:00")) + " - " + time.format(at("07:30")) + "\n"
                + time.format(at("17:00")) + " - " + time.format(at("22:00")), text(activity, R.id.times));
        assertEquals("Location: 48.1961° N, 16.3406° E", text(activity, R.id.location));

        for (Marker marker : map.getMarkers())
            if (marker.getTag() instanceof LocationPoint && marker.getPosition().latitude == 48.1975)
                marker.showInfoWindow();
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                .format(at("07:40")), text(activity, R.id.time));
        assertEquals("48.1975° N, 16.3452° E", text(activity, R.id.location));

        // a place lookup without network still ends the loading indicator
        System.setProperty("https.proxyHost", "no-network.invalid");
        try {
            for (Marker marker : map.getMarkers())
                if (marker.getTag() instanceof Visit && ((Visit) marker.getTag()).name.equals("Stephansplatz"))
                    marker.showInfoWindow();
            // The failing lookup shows the network error dialog, and settle then checks that the
            // loading indicator still hides.
            awaitDialog(R.string.inet_error_dialog_title);
            settle(activity);
        } finally {
            System.clearProperty("https.proxyHost");
        }
    }

    @Test
    public void unknownHostAndStaleCookieShowTheirDialogs() {
        signIn("Alice", ALICE);
        // The JVM can't resolve the host it must connect to, as on a device without network.
        System.setProperty("https.proxyHost", "no-network.invalid");
        try {
            MapsActivity activity = launch().get();
            awaitDialog(R.string.inet_error_dialog_title);
            settle(activity);
            ((ViewGroup) activity.findViewById(R.id.back_button_container)).getChildAt(0).performClick();
            settle(activity);
        } finally {
            System.clearProperty("https.proxyHost");
        }
        String network = app().getString(R.string.inet_error_dialog_title);
        // Two failed loads give exactly one network error dialog; AppDriver.server resets
        // TimelineFetcher.networkErrorShown so each test can show it again.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> network.equals(title(d))).count());

        // A cookie the server does not know, added while the activity is running, leads to the
        // not-logged-in dialog.
        signIn("Old", "SID=stale");
        awaitDialog(R.string.not_logged_in_dialog_title);
    }

    // --- helpers ---

    /** Waits until the shown date's load is drawn (the loading indicator hides). */
    private static void settle(MapsActivity activity) {
        await(() -> activity.findViewById(R.id.loading_indicator).getVisibility() == View.GONE);
    }

    /** Sets the date as the date picker's OK does, once the previous load is drawn. */
    private static void show(MapsActivity activity, PartialDate date) {
        // Waiting first keeps a date change from starting while the previous load is still being
        // drawn.
        settle(activity);
        activity.onDatePicked(date);
    }

    private static void awaitVisits(MapsActivity activity, String... names) {
        GoogleMap map = map(activity);
        // Both sides are sorted so marker order does not matter; the cast needs every marker to
        // carry a Visit, which holds only when points are not shown.
        Arrays.sort(names);
        await(() -> Arrays.equals(names, map.getMarkers().stream().map(m -> ((Visit) m.getTag()).name).sorted().toArray()));
    }

    private static void assertNear(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-6);
        assertEquals(expected.longitude, actual.longitude, 1e-6);
    }

    private static Date at(String utc) {
        // Builds an instant in UTC on the test day from an hour and minute.
        return Date.from(Instant.parse("2020-03-05T" + utc + ":00Z"));
    }

    private static String text(MapsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String title(Dialog dialog) {
        // String.valueOf turns a null title into "null" so the equals checks do not throw.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static Dialog awaitDialog(int titleId) {
        String title = app().getString(titleId);
        // Only the latest dialog counts, and only while it is showing, so an earlier dialog with
        // the same title cannot satisfy the wait.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(title(ShadowDialog.getLatestDialog())));
        return ShadowDialog.getLatestDialog();
    }

    /** Alice's 2020-03-05 with all points shown, once its 2 visits and 5 points are on the map. */
    private static MapsActivity aliceDayWithPoints() {
        signIn("Alice", ALICE);
        // Written before launch so the activity has the setting when it starts; 7 markers means 2
        // visits plus 5 points.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("show-all-points", true).commit();
        MapsActivity activity = launch().get();
        GoogleMap map = map(activity);
        show(activity, new PartialDate(2020, 3, 5));
        await(() -> map.getMarkers().size() == 7);
        return activity;
    }

    /** The account names the drawer header lists (without its add and manage entries). */
    private static List<String> profileNames(MapsActivity activity) {
        // Keeps identifiers up to Integer.MAX_VALUE; the header's add and manage entries fall
        // outside that range.
        return drawer(activity).accountHeader.getProfiles().stream().filter(p -> p.getIdentifier() <= Integer.MAX_VALUE)
                .map(p -> p.getName().getText().toString()).collect(Collectors.toList());
    }

    /** Opens the drawer, shows the header's account list and clicks the row with this name. */
    private static void clickInDrawer(MapsActivity activity, String name) {
        NavigationDrawer nav = drawer(activity);
        nav.drawer.getDrawerLayout().openDrawer(nav.drawer.getSlider(), false);
        // Tapping the header toggles the account list, so it is tapped only when hidden; a second
        // tap would hide it again.
        if (!nav.accountHeader.isSelectionListShown())
            activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header).performClick();
        idle();
        // Matches the exact label text and clicks the label's parent row.
        View label = find(nav.drawer.getSlider(), v -> v.getId() == com.mikepenz.materialdrawer.R.id.material_drawer_name
                && name.equals(((TextView) v).getText().toString()));
        assertNotNull(name, label);
        ((View) label.getParent()).performClick();
        idle();
    }
}
