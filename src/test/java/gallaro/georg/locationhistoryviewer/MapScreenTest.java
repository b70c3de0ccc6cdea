/*
 * Robolectric tests that drive MapsActivity from a fresh launch through its views, dialogs, drawer
 * and map. Each test starts the app's test server and, when given a cookie, signs in as "Alice"
 * before launching. After every click the test advances the main looper's clock, so animations and
 * posted work finish before the next assertion. The private helpers open the date dialog, choose
 * rows and day cells, find markers and info windows, and read the date bar and clipboard. Shared
 * preferences written during a test take effect on the next tap, without restarting the activity.
 */
package gallaro.georg.locationhistoryviewer;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mikepenz.materialdrawer.Drawer;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import gallaro.georg.locationhistoryviewer.custom_gui.MapScaleBar;
import gallaro.georg.locationhistoryviewer.markers.PartialDate;
import gallaro.georg.locationhistoryviewer.timeline.model.LocationPoint;
import gallaro.georg.locationhistoryviewer.timeline.model.Visit;
import timeline.TimelineServer;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static gallaro.georg.locationhistoryviewer.AppDriver.app;
import static gallaro.georg.locationhistoryviewer.AppDriver.await;
import static gallaro.georg.locationhistoryviewer.AppDriver.drawer;
import static gallaro.georg.locationhistoryviewer.AppDriver.find;
import static gallaro.georg.locationhistoryviewer.AppDriver.tapDrawerItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen from the app's start: the date picker, stepping and going back, map taps and types, info windows, go to Maps, the scale bar and recreation; the back button's rules and the side cards of pro users. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * Container ids of the floating back, forward and history cards and of the date bar; tap()
     * clicks the first child of a card, not the container itself.
     */
    private static final int BACK = R.id.back_button_container, NEXT = R.id.forward_button_container,
            HISTORY = R.id.history_button_container, BAR = R.id.floating_bar_card_view;

    /** Runs the main looper with the clock moving, so the screen's animations end. */
    private static void settle() {
        // One second of simulated time runs every task due in that window; a shorter idle could
        // leave animations running, so a view would not yet be GONE or VISIBLE when it is
        // asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A null cookie launches the app signed out; the server must be started before launch so the
     * first load has something to reach.
     */
    private static ActivityController<MapsActivity> start(String cookie) {
        AppDriver.server();
        if (cookie != null)
            AppDriver.signIn("Alice", cookie);
        ActivityController<MapsActivity> controller = AppDriver.launch();
        settle();
        return controller;
    }

    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app()).edit();
    }

    /**
     * Returns the date bar's current text, such as "2020 – Mar – 5" for a day, "2020" for a year,
     * or "*" for all time.
     */
    private static String bar(MapsActivity a) {
        return ((TextView) a.findViewById(R.id.floating_bar_date_text)).getText().toString();
    }

    private static int vis(MapsActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static void click(View view) {
        view.performClick();
        settle();
    }

    private static void tap(MapsActivity a, int card) {
        click(((ViewGroup) a.findViewById(card)).getChildAt(0));
    }

    private static void tapMap(MapsActivity a) {
        click(a.getSupportFragmentManager().findFragmentById(R.id.map).getView());
    }

    private static Dialog picker(MapsActivity a) {
        return ((DialogFragment) a.getFragmentManager().findFragmentByTag("date_chooser")).getDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Clicks every row whose adapter item equals the label, without stopping at the first match; a
     * label that matches no row clicks nothing and fails silently.
     */
    private static void row(Dialog d, int list, String item) {
        ListView view = d.findViewById(list);
        for (int i = 0; i < view.getCount(); i++)
            if (view.getAdapter().getItem(i).equals(item))
                view.performItemClick(null, i, i);
        settle();
    }

    /**
     * Finds the calendar cell whose tag equals the given CalendarDay, so the month shown in the
     * day tab must contain that day.
     */
    private static TextView dayCell(Dialog d, CalendarDay day) {
        return (TextView) find(d.findViewById(R.id.tab_day), v -> day.equals(v.getTag()));
    }

    /** Picks a date in the date bar's dialog; a null part stays "all". */
    private static void pick(MapsActivity a, Integer year, Integer month, Integer day) {
        // Opening the dialog shows the last chosen tab, so the year button is clicked first to
        // start every pick from the year list.
        click(a.findViewById(R.id.floating_bar_date_text));
        Dialog d = picker(a);
        click(d.findViewById(R.id.button_year));
        row(d, R.id.tab_year, year == null ? "All years" : year.toString());
        if (month != null)
            row(d, R.id.tab_month, new DateFormatSymbols().getMonths()[month - 1]);
        // CalendarDay.from unboxes year and month, so a day may only be passed together with a
        // year and a month.
        if (day != null)
            dayCell(d, CalendarDay.from(year, month, day)).performClick();
        click(d.findViewById(R.id.positive_button));
    }


    /**
     * Returns the first marker whose tag is a Visit with that name, or null while the data has not
     * loaded; await() polls on that null.
     */
    private static Marker marker(GoogleMap map, String name) {
        for (Marker m : map.getMarkers())
            if (m.getTag() instanceof Visit && ((Visit) m.getTag()).name.equals(name))
                return m;
        return null;
    }

    /**
     * Returns the map view's last child, which holds the info window only right after
     * showInfoWindow has been called.
     */
    private static View infoWindow(MapsActivity a) { // shown inside the map's placeholder view
        ViewGroup map = (ViewGroup) a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        return map.getChildAt(map.getChildCount() - 1);
    }

    private static String clip() {
        // Reads only the first item of the primary clip, so it fails if nothing has been copied
        // yet.
        return app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void pickerFromBarOrDrawerSetsTheDateAndReloads() throws Exception {
        ActivityController<MapsActivity> controller = start(AppDriver.ALICE);
        MapsActivity a = controller.get();
        GoogleMap map = AppDriver.map(a);
        click(a.findViewById(R.id.floating_bar_date_text));
        Dialog d = picker(a);
        Calendar now = Calendar.getInstance();
        ListView years = d.findViewById(R.id.tab_year), months = d.findViewById(R.id.tab_month);
        // One "All years" row plus every year from 2009 to now; in 2024 that is 1 + 16 = 17 rows.
        assertEquals(now.get(Calendar.YEAR) - 2009 + 2, years.getCount());
        assertEquals("All years 2009", years.getAdapter().getItem(0) + " " + years.getAdapter().getItem(years.getCount() - 1));
        // In the current year the month list ends at the current month plus one extra row; in May,
        // month index 4, that gives 6 rows.
        assertEquals(now.get(Calendar.MONTH) + 2, months.getCount());
        CharSequence today = dayCell(d, CalendarDay.today()).getText();
        // Today's cell must carry exactly one DotSpan.
        assertEquals(1, ((Spanned) today).getSpans(0, today.length(), DotSpan.class).length);

        click(d.findViewById(R.id.button_year));
        row(d, R.id.tab_year, "2020");
        assertEquals(VISIBLE, months.getVisibility());
        // A past year lists all twelve months plus one extra row, 13 in total.
        assertEquals(13, months.getCount());
        row(d, R.id.tab_month, "March");
        assertEquals(VISIBLE, d.findViewById(R.id.tab_day).getVisibility());
        assertEquals(CalendarDay.from(2020, 3, 1), ((MaterialCalendarView) d.findViewById(R.id.tab_day)).getCurrentDate());
        dayCell(d, CalendarDay.from(2020, 3, 5)).performClick();
        click(d.findViewById(R.id.positive_button));
        assertEquals("2020 – Mar – 5", bar(a));
        // Data for that day arrives asynchronously; the day shows two markers joined by one
        // polyline.
        await(() -> map.getMarkers().size() == 2 && map.getPolylines().size() == 1);

        // Item 1 is tapped before recreate(), so the dialog it opens must survive the rebuild and
        // be found again in the new activity.
        tapDrawerItem(a, 1); // "choose date" reopens on the shown date, also after recreation
        controller.recreate();
        settle();
        a = controller.get();
        d = picker(a);
        assertEquals("2020 Mar 5", text(d, R.id.button_year) + " " + text(d, R.id.button_month) + " " + text(d, R.id.button_day));
        click(d.findViewById(R.id.button_year));
        // Choosing only the year and confirming widens the date to "2020"; the recreated activity
        // owns a new GoogleMap, so it is fetched again before waiting for its four markers.
        row(d, R.id.tab_year, "2020");
        click(d.findViewById(R.id.positive_button));
        assertEquals("2020", bar(a));
        GoogleMap newMap = AppDriver.map(a);
        await(() -> newMap.getMarkers().size() == 4);
    }

    @Test
    public void previousAndNextStepByThePrecision() {
        MapsActivity a = start(null).get();
        CalendarDay today = CalendarDay.today();
        // On today the forward card is hidden, since there is no later date to step to.
        assertEquals(GONE, vis(a, NEXT));
        tap(a, BACK);
        assertEquals(new PartialDate(CalendarDay.from(today.getDate().minusDays(1))).toString(), bar(a));
        assertEquals(VISIBLE, vis(a, NEXT));
        tap(a, NEXT);
        assertEquals(new PartialDate(today).toString(), bar(a));
        assertEquals(GONE, vis(a, NEXT));

        // Steps follow the shown precision: one month back from January 2020 crosses into December
        // 2019, and one year forward from 2020 gives 2021.
        pick(a, 2020, 1, null);
        tap(a, BACK);
        assertEquals("2019 – Dec", bar(a));
        pick(a, 2020, null, null);
        tap(a, NEXT);
        assertEquals("2021", bar(a));
    }

    @Test
    public void backReturnsThroughTheHistoryOrUpOneLevel() {
        MapsActivity a = start(null).get();
        String today = bar(a);
        // The history card appears only once there is an earlier date to return to.
        assertEquals(GONE, vis(a, HISTORY));
        pick(a, 2020, 3, 5);
        tap(a, BACK);
        assertEquals(VISIBLE, vis(a, HISTORY));
        tap(a, HISTORY);
        assertEquals("2020 – Mar – 5", bar(a));
        tap(a, HISTORY);
        assertEquals(today, bar(a));
        assertEquals(GONE, vis(a, HISTORY));

        // With mode "1" the history card goes up one level at a time instead of returning to
        // earlier dates, ending at "*" for all time, after which it hides.
        prefs().putString("back-button-mode", "1").commit();
        pick(a, 2020, 3, 5);
        for (String up : new String[]{"2020 – Mar", "2020", "*"}) {
            tap(a, HISTORY);
            assertEquals(up, bar(a));
        }
        assertEquals(GONE, vis(a, HISTORY));
    }

    @Test
    public void backButtonRules() {
        MapsActivity a = start(null).get();
        String today = bar(a);
        pick(a, 2020, 3, 5);
        // Picking the date that is already shown must not push a duplicate, or the history taps
        // below would land on it twice.
        pick(a, 2020, 3, 5); // the shown date again adds nothing to the history
        prefs().putString("back-button-mode", "1").commit();
        // Going up to "2020 – Mar" is itself stored, so in mode "0" the next tap returns to the
        // day it came from.
        tap(a, HISTORY); // a level up is recorded in the history
        prefs().putString("back-button-mode", "0").commit();
        tap(a, HISTORY);
        assertEquals("2020 – Mar – 5", bar(a));
        tap(a, HISTORY);
        assertEquals(today, bar(a));

        prefs().putString("back-button-mode", "1").commit();
        pick(a, null, null, null);
        assertEquals("*", bar(a));
        // Two map taps hide and then show the cards again, so the history card's visibility is
        // checked after the cards are shown again.
        tapMap(a);
        tapMap(a);
        assertEquals(VISIBLE, vis(a, BAR));
        assertEquals(GONE, vis(a, HISTORY)); // no level above all time
    }

    @Test
    public void proWithoutFastSwitchGetsNeitherCard() {
        // Pro users who turned off fast switching see neither the back nor the forward card, even
        // after the map tap that would otherwise bring the cards back.
        prefs().putBoolean("pref-is-pro", true).putBoolean("show-fast-switch", false).commit();
        MapsActivity a = start(null).get();
        pick(a, 2020, 3, 5);
        assertEquals(GONE, vis(a, BACK));
        assertEquals(GONE, vis(a, NEXT));
        tapMap(a);
        assertEquals(GONE, vis(a, NEXT));
    }

    @Test
    public void tapOnTheMapHidesAndShowsTheBarAndCards() {
        MapsActivity a = start(null).get();
        // The first tap hides the bar and cards and the second shows them again; the forward card
        // stays hidden because the date is still today.
        tapMap(a);
        assertEquals(GONE, vis(a, BAR));
        assertEquals(GONE, vis(a, BACK));
        tapMap(a);
        assertEquals(VISIBLE, vis(a, BAR));
        assertEquals(VISIBLE, vis(a, BACK));
        assertEquals(GONE, vis(a, NEXT));
    }

    @Test
    public void drawerMapTypesToggleWithNormal() throws Exception {
        MapsActivity a = start(null).get();
        GoogleMap map = AppDriver.map(a);
        Drawer drawer = drawer(a).drawer;
        View scaleBar = a.findViewById(R.id.scaleBar);
        // Pairs of drawer item id and the map type it must set; each tap must also select the item
        // and invalidate the scale bar so it redraws for the new type.
        for (long[] item : new long[][]{{11, 2}, {12, 4}, {13, 3}}) {
            shadowOf(scaleBar).clearWasInvalidated();
            tapDrawerItem(a, item[0]);
            assertEquals(item[1], map.getMapType());
            assertEquals(item[0], drawer.getCurrentSelection());
            assertTrue(shadowOf(scaleBar).wasInvalidated());
        }
        // Tapping the selected item again switches to type 1 and clears the drawer selection to
        // -1.
        tapDrawerItem(a, 13);
        assertEquals(1, map.getMapType());
        assertEquals(-1, drawer.getCurrentSelection());
    }

    @Test
    public void monthInfoWindowGivesTheLastVisit() {
        MapsActivity a = start(AppDriver.ALICE).get();
        String cafe = "visit|0x1:0x12|Cafe|Cafe|Gasse 2|48.2|16.3|";
        // Two visits to the same place in June 2023, on the 14th and the 20th; the month's info
        // window must name the later one.
        TimelineServer.start().setData("account|" + AppDriver.ALICE + "\n"
                + cafe + "2023-06-14T08:00:00Z|2023-06-14T09:00:00Z\n"
                + cafe + "2023-06-20T08:00:00Z|2023-06-20T09:00:00Z\n");
        pick(a, 2023, 6, null);
        GoogleMap map = AppDriver.map(a);
        await(() -> marker(map, "Cafe") != null);
        marker(map, "Cafe").showInfoWindow();
        // GregorianCalendar months are zero-based, so 5 is June, giving 20 June 2023 in the
        // default medium date format.
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new GregorianCalendar(2023, 5, 20).getTime());
        assertEquals("Last visited on " + date, ((TextView) infoWindow(a).findViewById(R.id.last_date)).getText().toString());
    }

    @Test
    public void infoWindowTapsCopyDetailsOrOpenTheDay() {
        // Showing all points adds LocationPoint markers, which are needed for the second copy
        // check below.
        prefs().putBoolean("show-all-points", true).commit();
        MapsActivity a = start(AppDriver.ALICE).get();
        GoogleMap map = AppDriver.map(a);
        pick(a, 2020, 3, 5);
        await(() -> marker(map, "Stephansplatz") != null);
        marker(map, "Stephansplatz").showInfoWindow();
        await(() -> "Stephansplatz".equals(((TextView) infoWindow(a).findViewById(R.id.name)).getText().toString()));
        click(infoWindow(a));
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new GregorianCalendar(2020, 2, 5).getTime());
        // A copied visit holds its date, name, address and coordinates on separate lines.
        assertEquals(date + " - Stephansplatz\nStephansplatz 1, 1010 Wien\n48.2085° N, 16.3731° E", clip());
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());

        // Selects the location point by its exact position; a point's copied text must end with
        // its coordinates.
        for (Marker m : map.getMarkers())
            if (m.getTag() instanceof LocationPoint && m.getPosition().equals(new LatLng(48.1975, 16.3452)))
                m.showInfoWindow();
        click(infoWindow(a));
        assertTrue(clip(), clip().endsWith("\n48.1975° N, 16.3452° E"));

        // In a month view, tapping a visit's info window opens that visit's day instead of copying
        // it.
        pick(a, 2020, 3, null);
        await(() -> marker(map, "Prater walk") != null);
        marker(map, "Prater walk").showInfoWindow();
        click(infoWindow(a));
        assertEquals("2020 – Mar – 6", bar(a));
    }

    @Test
    public void goToMapsOpensTheDayInMapsElseAnyAppElseTellsToInstall() {
        prefs().putBoolean("pref-is-pro", true).commit();
        MapsActivity a = start(AppDriver.ALICE).get();
        assertEquals(VISIBLE, vis(a, R.id.go_to_maps_button));
        // Without activity checking, Robolectric records the intent even with no handler, which
        // shows which package the app prefers.
        click(a.findViewById(R.id.go_to_maps_button)); // unchecked, to learn the app's first choice
        String mapsPackage = shadowOf(a).getNextStartedActivity().getPackage();
        // From here an intent no installed activity can handle is not started, so the app must
        // instead show its install message.
        shadowOf(app()).checkActivities(true);
        click(a.findViewById(R.id.go_to_maps_button));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNotNull(find(a.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals(a.getString(R.string.install_google_maps))));

        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // First only a browser that handles https is installed, so the intent must go out with no
        // package; once the maps package is added it must be aimed at that package.
        for (String pkg : new String[]{"org.example.browser", mapsPackage}) {
            ComponentName component = new ComponentName(pkg, pkg + ".View");
            shadowOf(a.getPackageManager()).addActivityIfNotPresent(component);
            shadowOf(a.getPackageManager()).addIntentFilterForActivity(component, filter);
            click(a.findViewById(R.id.go_to_maps_button));
            Intent started = shadowOf(a).getNextStartedActivity();
            // The link carries the shown day's ISO date, for example 2020-03-05.
            assertEquals("https://www.google.com/maps/timeline?pb=!1m2!1m1!1s" + CalendarDay.today().getDate(),
                    started.getDataString());
            assertEquals(pkg == mapsPackage ? pkg : null, started.getPackage());
        }
        pick(a, 2020, 3, null);
        // With a month shown instead of a single day, the button is hidden.
        assertEquals(GONE, vis(a, R.id.go_to_maps_button));
    }

    @Test
    public void scaleBarShowsARoundDistanceForZoomAndLatitude() {
        MapsActivity a = start(AppDriver.ALICE).get();
        GoogleMap map = AppDriver.map(a);
        MapScaleBar scaleBar = a.findViewById(R.id.scaleBar);
        assertEquals("2000 km", scaleBar.scaleText()); // 120 px at zoom 2 over the equator: 4696 km
        pick(a, 2020, 3, 5);
        await(() -> map.getPolylines().size() == 1);
        CameraPosition camera = map.getCameraPosition();
        // Metres covered by the bar's width: the equator's length times cos(latitude), divided by
        // the world width in pixels, 256 × 2^zoom.
        double fits = scaleBar.getWidth() * 40075016.686 * Math.cos(Math.toRadians(camera.target.latitude))
                / (256 * Math.pow(2, camera.zoom));
        String text = scaleBar.scaleText();
        // The label must be a round value, 1, 2 or 5 followed by zeros, in m or km.
        assertTrue(text, text.matches("[125]0* k?m"));
        double meters = Double.parseDouble(text.split(" ")[0]) * (text.endsWith("km") ? 1000 : 1);
        // Round values step 1, 2, 5, 10, so no gap between neighbours is wider than 2.5×; the
        // label must be the largest round value the bar's width can hold.
        assertTrue(text + " for " + fits, meters <= fits && fits < 2.5 * meters);
    }

    @Test
    public void recreationKeepsDateHistoryHiddenBarDialogsAndMapType() throws Exception {
        ActivityController<MapsActivity> controller = start(AppDriver.ALICE);
        MapsActivity a = controller.get();
        String today = bar(a);
        pick(a, 2020, 3, 5);
        // Sets up a selected date, a map type, an open account dialog and a hidden bar, all of
        // which must survive recreate().
        tapDrawerItem(a, 11);
        drawer(a).accountHeader.toggleSelectionList(a);
        tapDrawerItem(a, 2147483649L); // manage account
        tapMap(a);

        controller.recreate();
        settle();
        a = controller.get();
        assertEquals("2020 – Mar – 5", bar(a));
        assertEquals(GONE, vis(a, BAR));
        assertEquals(2, AppDriver.map(a).getMapType());
        Dialog userDialog = ShadowDialog.getLatestDialog();
        assertTrue(userDialog.isShowing());
        assertEquals("Alice", text(userDialog, R.id.dialog_title));

        // The name field's text is set but not saved before recreate(), so the typed text itself
        // must be restored.
        click(userDialog.findViewById(R.id.change_name_container));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(10)).setText("Alicia");
        controller.recreate();
        settle();
        a = controller.get();
        assertEquals("Alicia", text(ShadowDialog.getLatestDialog(), 10));
        tapMap(a);
        // The history recorded before both recreations still leads back to today.
        tap(a, HISTORY);
        assertEquals(today, bar(a));
    }
}
