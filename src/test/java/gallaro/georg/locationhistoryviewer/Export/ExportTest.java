/*
 * Tests ExportActivity through its views. Each test opens it with a PartialDate extra, works the
 * switches, date pickers, file name and file type spinner by view id, and checks labels,
 * snackbars, toasts and the written KML or GPX files. Exports run in the background, so helpers
 * wait for the toast that ends them, then read the file from the cache's exports folder for
 * sharing or from the public downloads folder for saving, and parse it as XML. Data comes from the
 * TimelineServer that AppDriver.server starts, and one test replaces it with its own lines.
 * Preferences written before open change the whole-track day limit.
 */
package gallaro.georg.locationhistoryviewer.Export;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import gallaro.georg.locationhistoryviewer.AppDriver;
import gallaro.georg.locationhistoryviewer.MapsActivity;
import gallaro.georg.locationhistoryviewer.R;
import gallaro.georg.locationhistoryviewer.markers.PartialDate;
import gallaro.georg.locationhistoryviewer.markers.UserManager;
import timeline.TimelineServer;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * Passed back into onRequestPermissionsResult as the permissions the activity asked for.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int ADVANCED = R.id.export_advanced_container, TRACK = R.id.export_whole_track_container,
            RAW = R.id.export_whole_track_no_filter_container, TRACK_SWITCH = R.id.export_whole_track_switch,
            WARNING = R.id.export_whole_track_warning, START = R.id.export_date_complex_start,
            END = R.id.export_date_complex_end, NAME = R.id.file_name_edit_text;
    /**
     * Snackbar text at a 31-day limit, the limit in force when no pro setting changes it.
     */
    private static final String LIMIT_31 = "The whole track can only be exported for up to 31 days";
    private TimelineServer server;

    @Before
    public void setUp() throws Exception {
        // State Robolectric keeps between tests: an earlier test's drawer listener, and the
        // FileProvider roots read with an earlier test's cache folder.
        UserManager.setListener(null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Also stores the ALICE account, whose data every export here reads.
        server = AppDriver.server();
        AppDriver.signIn("Alice", AppDriver.ALICE);
    }

    /** ExportActivity as the drawer starts it. */
    private static ActivityController<ExportActivity> open(PartialDate date) {
        // The date travels in the extra-starting-date extra.
        Intent intent = new Intent(AppDriver.app(), ExportActivity.class).putExtra("extra-starting-date", date);
        return Robolectric.buildActivity(ExportActivity.class, intent).setup();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, String name) {
        ((TextView) a.findViewById(NAME)).setText(name);
    }

    private static boolean checked(Activity a, int id) {
        return ((android.widget.Switch) a.findViewById(id)).isChecked();
    }

    private static boolean enabled(Activity a, int id) {
        return a.findViewById(id).isEnabled();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Position 0 writes KML and 1 writes GPX, as the file names in the tests show.
     */
    private static void fileType(Activity a, int position) {
        ((Spinner) a.findViewById(R.id.export_file_type_spinner)).setSelection(position);
    }

    /** Taps a date button, checks the day the platform picker opens at, and picks another one. */
    private static void pick(Activity a, int button, String opensAt, int year, int month, int day) {
        click(a, button);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();
        // DatePicker months are zero-based, so one is added to compare with the calendar month,
        // and updateDate below subtracts one for the same reason.
        assertEquals(opensAt, picker.getYear() + "-" + (picker.getMonth() + 1) + "-" + picker.getDayOfMonth());
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static boolean snackbarShows(Activity a, String text) {
        AppDriver.idle();
        View found = AppDriver.find(a.getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
        // The match counts only when it is the snackbar's own text view, so the same words in
        // another label do not pass.
        return found != null && found.getId() == com.google.android.material.R.id.snackbar_text;
    }

    private static void setPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().putString(key, value).commit();
    }

    /** Waits for the toast that ends an export. */
    private static String awaitToast() {
        // Callers reset the toast first; otherwise a toast from an earlier step would satisfy the
        // wait at once.
        AppDriver.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Shares one export with the given rows switched on and returns the written file. */
    private static File share(PartialDate date, boolean track, boolean raw, boolean gpx, String name) {
        ExportActivity a = open(date).get();
        if (track)
            click(a, TRACK);
        if (raw)
            click(a, RAW);
        fileType(a, gpx ? 1 : 0);
        if (name != null)
            type(a, name);
        // Clears the toast of an earlier share in the same test, so the wait sees this export's
        // toast.
        ShadowToast.reset();
        click(a, R.id.export_share_button);
        assertEquals("Export finished", awaitToast());
        File[] files = new File(a.getCacheDir(), "exports").listFiles();
        // Exactly one file is expected, so each share must leave only its own file in the exports
        // folder.
        assertEquals(1, files.length);
        return files[0];
    }

    private static Element xml(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    private static int count(Element root, String tag) {
        return root.getElementsByTagName(tag).getLength();
    }

    private static Element nth(Element root, String tag, int index) {
        return (Element) root.getElementsByTagName(tag).item(index);
    }

    private static String first(Element root, String tag) {
        return nth(root, tag, 0).getTextContent();
    }

    @Test
    public void drawerExportOpensExportWithTheShownDate() throws Exception {
        MapsActivity maps = AppDriver.launch().get();
        ((ViewGroup) maps.findViewById(R.id.back_button_container)).getChildAt(0).performClick();
        // The back button moves the map from today to yesterday, and the export must carry that
        // date.
        PartialDate yesterday = new PartialDate(CalendarDay.today()).plusDays(-1);
        assertEquals(yesterday.toString(), text(maps, R.id.floating_bar_date_text));

        // Drawer item 31 is the one whose tap starts ExportActivity, as the next assertions check.
        AppDriver.tapDrawerItem(maps, 31);

        Intent started = shadowOf(maps).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), started.getComponent().getClassName());
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, started).setup().get();
        assertEquals(yesterday.toString(), text(export, R.id.export_date_simple));
        assertEquals("Location History " + yesterday.toShortString(), text(export, NAME));
    }

    @Test
    public void shareWritesTheDaysVisitsAndStartsTheChooser() throws Exception {
        ExportActivity a = open(new PartialDate(2020, 3, 5)).get();
        File exports = new File(a.getCacheDir(), "exports");
        // A stale file placed in exports beforehand must be gone afterwards, because only one file
        // is counted below.
        assertTrue(exports.mkdirs() && new File(exports, "old.kml").createNewFile());
        click(a, R.id.export_share_button);
        assertEquals("Export finished", awaitToast());
        assertTrue(a.isFinishing());
        File file = new File(exports, "Location History 2020–Mar–5.kml");
        assertEquals(1, exports.listFiles().length);

        Element kml = xml(file);
        assertEquals("Location History 2020–Mar–5", first(kml, "name"));
        assertEquals(4, count(kml, "Placemark")); // Home's two spans, Stephansplatz, the empty track
        // Without the whole-track row, no gx:coord is written, only the visits and an empty track.
        assertEquals(0, count(kml, "gx:coord"));
        Element steph = nth(kml, "Placemark", 0);
        assertTrue(first(steph, "name").startsWith("Stephansplatz "));
        assertEquals("16.3731,48.2085", first(steph, "coordinates"));
        // Times are written in UTC to the minute.
        assertEquals("2020-03-05T08:00Z", first(steph, "begin"));
        assertEquals("2020-03-05T11:30Z", first(steph, "end"));

        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.google-earth.kml+xml", send.getType());
        // The stream is the FileProvider content URI for the written file under the app's
        // authority, not a file path.
        assertEquals(FileProvider.getUriForFile(a, "gallaro.georg.locationhistoryviewer.fileprovider", file),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void advancedRangePicksDatesNamesTheFileAndLimitsTheWholeTrack() {
        ExportActivity a = open(new PartialDate(2020, 3, null)).get();
        assertFalse(shown(a, R.id.export_date_container_complex));
        // Switching advanced on spreads the month into its first and last day and renames the
        // default file to that range, writing the end without its repeated year and month.
        click(a, ADVANCED);
        assertTrue(shown(a, R.id.export_date_container_complex));
        assertEquals("2020 – Mar – 1", text(a, START));
        assertEquals("2020 – Mar – 31", text(a, END));
        assertEquals("Location History 2020-3-1 – 31", text(a, NAME));
        assertTrue(enabled(a, TRACK_SWITCH));
        assertFalse(shown(a, WARNING));

        // Moving the start back to the middle of the previous December makes the range longer than
        // 31 days: the track switch turns off, the limit snackbar shows, the warning appears and
        // the name now writes the end's year because the years differ.
        pick(a, START, "2020-3-1", 2019, 12, 15);
        assertEquals("2019 – Dec – 15", text(a, START));
        assertEquals("Location History 2019-12-15 – 2020-3-31", text(a, NAME));
        assertFalse(enabled(a, TRACK_SWITCH));
        assertTrue(snackbarShows(a, LIMIT_31));
        assertTrue(shown(a, WARNING));

        // A typed name survives later date changes, and the shorter range of 26 days enables the
        // track switch again.
        type(a, "Trip");
        pick(a, END, "2020-3-31", 2020, 1, 10);
        assertEquals("2020 – Jan – 10", text(a, END));
        assertEquals("Trip", text(a, NAME));
        assertTrue(enabled(a, TRACK_SWITCH));
        assertFalse(shown(a, WARNING));
    }

    @Test
    public void saveToDownloadsAsksForStorageAndTakesTheFirstFreeName() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // A file of the same name already in downloads makes the save take the first free name,
        // Track 01.gpx, and the old empty file is left as it was.
        assertTrue(new File(downloads, "Track.gpx").createNewFile());
        ExportActivity a = open(new PartialDate(2020, 3, 5)).get();
        fileType(a, 1);
        type(a, "Track");

        click(a, R.id.export_export_downloads);
        assertEquals(STORAGE[0], shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // A denied answer only shows a snackbar; the later granted answer is what runs the export.
        a.onRequestPermissionsResult(9, STORAGE, new int[]{PERMISSION_DENIED});
        assertTrue(snackbarShows(a, "Saving needs the storage permission"));

        shadowOf(AppDriver.app()).grantPermissions(STORAGE);
        a.onRequestPermissionsResult(9, STORAGE, new int[]{PERMISSION_GRANTED});
        assertEquals("Export finished", awaitToast());
        assertTrue(a.isFinishing());
        File saved = new File(downloads, "Track 01.gpx");
        Element gpx = xml(saved);
        assertEquals("Track", first(gpx, "name"));
        // Two waypoints, one for each place visited that day.
        assertEquals(2, count(gpx, "wpt"));
        assertEquals(0, new File(downloads, "Track.gpx").length());

        // Saving also registers the file as a completed download, and its title, path and GPX MIME
        // type are checked here.
        ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getCompletedDownloadsCount());
        assertEquals("Track 01.gpx", dm.getCompletedDownload(0).getTitle());
        assertEquals(saved.getAbsolutePath(), dm.getCompletedDownload(0).getPath());
        assertEquals("application/gpx+xml", dm.getCompletedDownload(0).getMimeType());
    }

    @Test
    public void cancelingTheProgressDialogStopsAWholeTrackExport() {
        ExportActivity a = open(new PartialDate(2020, 3, null)).get();
        click(a, TRACK);
        click(a, R.id.export_share_button);
        // Right after the click, the latest dialog is the whole-track export's progress dialog;
        // its negative button cancels.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("Export canceled", awaitToast());
        // A canceled export keeps the activity open and leaves no exports folder behind.
        assertFalse(a.isFinishing());
        assertFalse(new File(a.getCacheDir(), "exports").exists());
    }

    @Test
    public void recreationKeepsEveryField() {
        ActivityController<ExportActivity> controller = open(new PartialDate(2020, 3, null));
        ExportActivity a = controller.get();
        click(a, ADVANCED);
        pick(a, START, "2020-3-1", 2020, 3, 2);
        type(a, "Trip");
        click(a, TRACK);
        click(a, RAW);
        fileType(a, 1);

        // recreate destroys and rebuilds the activity through its saved state; the checks cover
        // the name, advanced switch, range, both track switches and file type.
        a = controller.recreate().get();
        assertEquals("Trip", text(a, NAME));
        assertTrue(checked(a, R.id.export_advanced_switch));
        assertTrue(shown(a, R.id.export_date_container_complex));
        // The simple date keeps the month the activity was opened with, while the advanced start
        // shows the picked day.
        assertEquals("2020 – Mar", text(a, R.id.export_date_simple));
        assertEquals("2020 – Mar – 2", text(a, START));
        assertEquals("2020 – Mar – 31", text(a, END));
        assertTrue(checked(a, TRACK_SWITCH));
        assertTrue(checked(a, R.id.export_whole_track_no_filter_switch));
        assertEquals(1, ((Spinner) a.findViewById(R.id.export_file_type_spinner)).getSelectedItemPosition());
    }

    // rules: collectTrack reads the range from its first day; the raw read takes months 1-12
    @Test
    public void wholeTrackAndRawExportsReadEveryDayOfTheRange() throws Exception {
        // One day with the whole track gives 2 waypoints and 6 track points, and the first time is
        // the earliest point's.
        Element gpx = xml(share(new PartialDate(2020, 3, 5), true, false, true, null));
        assertEquals(2, count(gpx, "wpt"));
        assertEquals(6, count(gpx, "trkpt"));
        assertEquals("2020-03-05T07:40Z", first(gpx, "time"));

        // The raw track puts all 6 coordinates into one Placemark, longitude first and separated
        // by a space.
        Element raw = xml(share(new PartialDate(2020, 3, 5), true, true, false, null));
        assertEquals(1, count(raw, "Placemark"));
        assertEquals(6, count(raw, "gx:coord"));
        assertEquals("16.3452 48.1975", first(raw, "gx:coord"));
    }

    // rules: GPX waypoints once per place, KML placemarks once per place and span, titles kept as
    // they are, and buildFileName's dropped trailing period and empty name
    @Test
    public void buildersDedupVisitsAndKeepTheTitles() throws Exception {
        // One pipe-separated visit line whose title needs XML escaping; it is repeated, so one
        // span appears twice, and a third line adds a span on the next day.
        String pub = "visit|0x1:0x9|Pub|Tom & Jerry <Bar>|Gasse 1|48.2|16.3|";
        server.setData("account|" + AppDriver.ALICE + "\n"
                + pub + "2020-03-05T18:00:00Z|2020-03-05T20:00:00Z\n"
                + pub + "2020-03-05T18:00:00Z|2020-03-05T20:00:00Z\n"
                + pub + "2020-03-06T18:00:00Z|2020-03-06T19:00:00Z\n");
        File file = share(new PartialDate(2020, 3, null), true, false, true, "Fish & Chips <2>.");
        // The trailing period is dropped before the .gpx extension, but the document's name keeps
        // it.
        assertEquals("Fish & Chips <2>.gpx", file.getName());
        Element gpx = xml(file);
        assertEquals("Fish & Chips <2>.", first(gpx, "name"));
        // One waypoint for the place, despite three visit lines.
        assertEquals(1, count(gpx, "wpt"));
        assertEquals("Tom & Jerry <Bar>", first(nth(gpx, "wpt", 0), "name"));

        Element kml = xml(share(new PartialDate(2020, 3, null), false, false, false, "Fish & Chips"));
        assertEquals("Fish & Chips", first(kml, "name"));
        Element places = nth(kml, "Folder", 0);
        // The repeated span collapses, so the places folder holds two placemarks, one for each
        // distinct span.
        assertEquals(2, count(places, "Placemark"));
        assertTrue(first(nth(places, "Placemark", 0), "name").startsWith("Tom & Jerry <Bar> "));
        // An empty name leaves only the extension.
        assertEquals(".kml", share(new PartialDate(2020, 3, null), false, false, false, "").getName());
    }

    // rules: the default start and end dates from the simple date, and updateLabels' name
    @Test
    public void advancedRangeDefaultsFollowTheSimpleDate() {
        CalendarDay today = CalendarDay.today();
        int year = today.getYear();
        // Each case holds the opening date, the default name or null to skip it, the advanced
        // start, the advanced end, and the range part of the renamed file or null; a leap-year
        // February ends on the 29th.
        Object[][] cases = {
                {new PartialDate(2019, null, null), "Location History 2019", "2019 – Jan – 1", "2019 – Dec – 31", "2019-1-1 – 12-31"},
                {new PartialDate(2020, 2, null), "Location History 2020–Feb", "2020 – Feb – 1", "2020 – Feb – 29", "2020-2-1 – 29"},
                {new PartialDate(2020, 3, 5), "Location History 2020–Mar–5", "2020 – Mar – 5", "2020 – Mar – 5", "2020-3-5"},
                {new PartialDate(), "Location History *", year + " – Jan – 1", year + " – Dec – 31", year + "-1-1 – 12-31"},
                // a month's end is today at most
                {new PartialDate(year, today.getMonth(), null), null,
                        new PartialDate(year, today.getMonth(), 1).toString(), new PartialDate(today).toString(), null},
        };
        for (Object[] c : cases) {
            ExportActivity a = open((PartialDate) c[0]).get();
            if (c[1] != null)
                assertEquals(c[1], text(a, NAME));
            click(a, ADVANCED);
            assertEquals(c[2], text(a, START));
            assertEquals(c[3], text(a, END));
            if (c[4] != null)
                assertEquals("Location History " + c[4], text(a, NAME));
        }
    }

    // rules: refreshState's whole-track limit ("max day span", 0 = none) and long-range warning
    @Test
    public void wholeTrackLimitAndWarningFollowTheRange() {
        // the limit is a pro setting
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().putBoolean("pref-is-pro", true).commit();
        // 0 means no limit: a whole year keeps the switch enabled but shows the long-range
        // warning.
        setPref("max-day-span", "0");
        ExportActivity a = open(new PartialDate(2019, null, null)).get();
        assertTrue(enabled(a, TRACK_SWITCH));
        assertTrue(shown(a, WARNING));

        // With a 31-day limit, a year disables both track switches, and a click on the row leaves
        // the switch unchecked.
        setPref("max-day-span", "31");
        a = open(new PartialDate(2019, null, null)).get();
        assertFalse(enabled(a, TRACK_SWITCH));
        assertFalse(enabled(a, R.id.export_whole_track_no_filter_switch));
        assertTrue(snackbarShows(a, LIMIT_31));
        click(a, TRACK);
        assertFalse(checked(a, TRACK_SWITCH));

        // The span is the difference between start and end: an end 7 days after the start keeps
        // the switch enabled, and 8 days disables it.
        setPref("max-day-span", "7");
        a = open(new PartialDate(2020, 3, 5)).get();
        click(a, ADVANCED);
        pick(a, END, "2020-3-5", 2020, 3, 12);
        assertTrue(enabled(a, TRACK_SWITCH));
        pick(a, END, "2020-3-12", 2020, 3, 13);
        assertFalse(enabled(a, TRACK_SWITCH));
        assertTrue(snackbarShows(a, "The whole track can only be exported for up to 7 days"));
        // The warning follows the range as well: an end 31 days after the start shows none, and 32
        // days shows it.
        pick(a, END, "2020-3-13", 2020, 4, 5);
        assertFalse(shown(a, WARNING));
        pick(a, END, "2020-4-5", 2020, 4, 6);
        assertTrue(shown(a, WARNING));
    }
}
