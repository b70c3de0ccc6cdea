/*
 * Drives the settings screen end to end under Robolectric. AppDriver launches MapsActivity, drawer
 * item 22 is tapped, and the intent it starts is used to build SettingsActivity, whose
 * SettingsFragment is then found through the fragment manager. Helpers look up preferences by key,
 * click their rows in the list, and read the chooser or dialog a tap leaves behind. Every test
 * shares the app's default SharedPreferences: values written before a launch shape what the map
 * and the settings show, and "pref-is-pro" decides whether the keys in PRO_ONLY apply. Billing
 * can't be set up here, so buying and restoring always end in the error dialog.
 */
package gallaro.georg.locationhistoryviewer.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import gallaro.georg.locationhistoryviewer.AppDriver;
import gallaro.georg.locationhistoryviewer.MapsActivity;
import gallaro.georg.locationhistoryviewer.R;
import gallaro.georg.locationhistoryviewer.billing.BillingHelper;
import gallaro.georg.locationhistoryviewer.infowindow.ProManager;
import gallaro.georg.locationhistoryviewer.markers.PartialDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Keys of the settings that stay disabled, and keep showing their defaults, until
     * "pref-is-pro" is true.
     */
    private static final String[] PRO_ONLY = {"default-map-type", "default-date", "show-fast-switch", "max-day-span", "show-go-to-maps"};

    /**
     * Tests seed and inspect stored values here, before or between launches.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppDriver.app());
    }

    /** Opens SettingsActivity from the intent the drawer's settings item starts. */
    static SettingsActivity openSettings(MapsActivity activity) throws Exception {
        // Drawer item 22 is the settings entry, as drawerSettingsItemOpensSettings checks through
        // the component name.
        AppDriver.tapDrawerItem(activity, 22);
        // Robolectric records started activities instead of running them, so the intent is taken
        // back and the activity is built by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Runs queued main-looper work so the fragment's view and list exist before a caller reads
        // them.
        AppDriver.idle();
        return settings;
    }

    static SettingsActivity openSettings() throws Exception {
        // Launches a fresh MapsActivity for tests that need no handle on it.
        return openSettings(AppDriver.launch().get());
    }

    static SettingsFragment fragment(SettingsActivity settings) {
        // The cast throws ClassCastException if anything other than a SettingsFragment fills
        // android.R.id.content.
        return (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static Preference pref(SettingsActivity settings, String key) {
        return fragment(settings).findPreference(key);
    }

    /** Taps the preference's row in the settings list. */
    static void tap(SettingsActivity settings, String key) {
        // Rows are clicked through the ListView so the fragment's real click handling runs, not
        // just the preference's own listener.
        ListView list = fragment(settings).getView().findViewById(android.R.id.list);
        ListAdapter adapter = fragment(settings).getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by identity with the preference object, so the row of the exact instance the
            // fragment holds is found.
            if (adapter.getItem(i) == pref(settings, key)) {
                // ListView positions count header views but adapter indexes don't, so the header
                // count is added; with one header, adapter row 3 is list position 4.
                list.performItemClick(null, i + list.getHeaderViewsCount(), adapter.getItemId(i));
                AppDriver.idle();
                return;
            }
        }
        // Reached when no top-level row holds the key, for example a misspelt key.
        fail("no row " + key);
    }

    /** The billing error dialog is showing; dismisses it with OK. */
    static void assertErrorDialogShownAndDismiss() {
        String message = AppDriver.app().getString(R.string.buy_pro_error_dialog_message);
        Dialog shown = null;
        // ShadowDialog keeps every dialog shown so far, including ones dismissed by earlier calls;
        // the isShowing and message checks pick the live billing error, and the last match wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.equals(text.getText().toString()))
                shown = dialog;
        }
        assertNotNull("no error dialog", shown);
        // button1 is an AlertDialog's positive button; the follow-up check proves that OK really
        // closes the dialog.
        shown.findViewById(android.R.id.button1).performClick();
        AppDriver.idle();
        assertFalse(shown.isShowing());
    }

    static Intent chooserTarget(Activity activity) {
        // Mail and sharing go through a chooser, whose real target intent is wrapped in
        // EXTRA_INTENT; a plain intent here makes the action check fail.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void drawerSettingsItemOpensSettings() throws Exception {
        MapsActivity activity = AppDriver.launch().get();
        AppDriver.tapDrawerItem(activity, 22);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AppDriver.idle();
        ListView list = fragment(settings).getView().findViewById(android.R.id.list);
        // Counts every row of the root adapter, so adding or removing a row in the settings screen
        // changes this number.
        assertEquals(18, list.getAdapter().getCount());
        assertEquals("Settings", settings.getTitle().toString());
    }

    @Test
    public void feedbackRateAndShareStartTheirIntents() throws Exception {
        MapsActivity activity = AppDriver.launch().get();
        // Both the market URI and the web page are built from this path, so they point at the same
        // listing.
        String details = "details?id=" + activity.getPackageName();
        String web = "https://play.google.com/store/apps/" + details;
        // Drawer item 21 sends feedback by mail, and item 23 opens the store listing.
        AppDriver.tapDrawerItem(activity, 21);
        Intent mail = chooserTarget(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        AppDriver.tapDrawerItem(activity, 23);
        assertEquals("market://" + details, shadowOf(activity).getNextStartedActivity().getDataString());

        SettingsActivity settings = openSettings(activity);
        tap(settings, "feedback");
        assertEquals("mailto:feedback@example.com", chooserTarget(settings).getDataString());
        tap(settings, "share");
        Intent share = chooserTarget(settings);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(": " + web));
        tap(settings, "rate-us");
        assertEquals("market://" + details, shadowOf(settings).getNextStartedActivity().getDataString());

        // no store app: only a browser handles the web page
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "test.browser";
        browser.activityInfo.name = "test.browser.Main";
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(AppDriver.app()).checkActivities(true);
        tap(settings, "rate-us");
        assertEquals(web, shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void buyProShowsTheErrorAndStaysUnpaid() throws Exception {
        MapsActivity activity = AppDriver.launch().get();
        // Drawer item 24 is the buy-pro entry; with no billing it ends in the error dialog, just
        // as the settings row does.
        AppDriver.tapDrawerItem(activity, 24);
        assertErrorDialogShownAndDismiss();
        SettingsActivity settings = openSettings(activity);
        tap(settings, "get-pro");
        assertErrorDialogShownAndDismiss();
        // Uses contains rather than getBoolean, so a failed purchase that wrote even false would
        // be caught.
        assertFalse(prefs().contains("pref-is-pro"));
        assertFalse(pref(settings, "default-map-type").isEnabled());

        // commit writes synchronously, so the next tap already sees the pro flag and shows the
        // thanks toast instead of the error.
        prefs().edit().putBoolean("pref-is-pro", true).commit();
        tap(settings, "get-pro");
        assertEquals(AppDriver.app().getString(R.string.buy_pro_thanks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restorePurchasesShowsTheErrorAndChangesNothing() throws Exception {
        SettingsActivity settings = openSettings();
        tap(settings, "restore-purchases");
        assertErrorDialogShownAndDismiss();
        assertFalse(prefs().contains("pref-is-pro"));
        assertFalse(pref(settings, "show-go-to-maps").isEnabled());
    }

    @Test
    public void proStateAppliesToAdDrawerStartAndSettings() throws Exception {
        // Stores pro-only values while unpaid; the launch below must ignore them and show map type
        // 1, today's full date and the switch checked.
        prefs().edit().putString("default-map-type", "2").putString("default-date", "1")
                .putBoolean("show-fast-switch", false).commit();
        MapsActivity activity = AppDriver.launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // While unpaid the ad is visible and drawer item 24 stays enabled, so it can start a
        // purchase.
        assertTrue(AppDriver.drawer(activity).drawer.getDrawerItem(24L).isEnabled());
        assertEquals(1, AppDriver.map(activity).getMapType());
        assertEquals(new PartialDate(CalendarDay.today()).toString(),
                ((TextView) activity.findViewById(R.id.floating_bar_date_text)).getText().toString());
        SettingsActivity settings = openSettings(activity);
        for (String key : PRO_ONLY)
            assertFalse(key, pref(settings, key).isEnabled());
        // Unpaid, the summaries show the defaults ("Normal", "Today") rather than the stored "2"
        // and "1".
        assertEquals("Normal", pref(settings, "default-map-type").getSummary());
        assertEquals("Today", pref(settings, "default-date").getSummary());
        assertTrue(((SwitchPreference) pref(settings, "show-fast-switch")).isChecked());

        // A new launch reads the stored values again; no restart of the settings screen is needed
        // beyond opening it anew.
        prefs().edit().putBoolean("pref-is-pro", true).putBoolean("show-fast-switch", false).commit();
        activity = AppDriver.launch().get();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertFalse(AppDriver.drawer(activity).drawer.getDrawerItem(24L).isEnabled());
        // Stored "2" now applies as map type 2, and default-date "1" leaves a year-only date in
        // the bar.
        assertEquals(2, AppDriver.map(activity).getMapType());
        assertEquals(new PartialDate(CalendarDay.today().getYear(), null, null).toString(),
                ((TextView) activity.findViewById(R.id.floating_bar_date_text)).getText().toString());
        settings = openSettings(activity);
        for (String key : PRO_ONLY)
            assertTrue(key, pref(settings, key).isEnabled());
        assertEquals("Satellite", pref(settings, "default-map-type").getSummary());
        assertFalse(((SwitchPreference) pref(settings, "show-fast-switch")).isChecked());
    }

    @Test
    public void listSummariesShowTheEntryAndFollowAChange() throws Exception {
        SettingsActivity settings = openSettings();
        assertEquals("Monday", pref(settings, "start-day-of-week").getSummary());
        assertEquals("Go back in history", pref(settings, "back-button-mode").getSummary());
        tap(settings, "back-button-mode");
        // Tapping the row opens the ListPreference dialog; clickOnItem(1) picks the second entry,
        // whose value "1" is stored as a string and whose entry becomes the summary.
        shadowOf((AlertDialog) ((ListPreference) pref(settings, "back-button-mode")).getDialog()).clickOnItem(1);
        AppDriver.idle();
        assertEquals("Go up one level", pref(settings, "back-button-mode").getSummary());
        assertEquals("1", prefs().getString("back-button-mode", null));
    }

    @Test
    public void noticeOpensTheNoticeText() throws Exception {
        SettingsActivity settings = openSettings();
        tap(settings, "notice");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), intent.getComponent().getClassName());
        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class, intent).setup().get();
        String text = ((TextView) notice.findViewById(R.id.notice_text)).getText().toString();
        // Checks only how the notice begins and that it names the billing library, so other
        // changes to the text don't break the test.
        assertTrue(text, text.startsWith("Location History\n"));
        assertTrue(text, text.contains("Play Billing Library"));
    }

    @Test
    public void buildVersionIsShownDisabled() throws Exception {
        Preference version = pref(openSettings(), "build-version");
        // The summary joins the version name and the version code with " | ", and the row is
        // disabled so it can't be tapped.
        assertEquals("1.4.1 | 15", version.getSummary());
        assertFalse(version.isEnabled());
    }

    @Test
    public void preferencesReadStoredValuesElseTheResourceDefaults() {
        // A plain created Activity serves as the context; no settings screen is opened.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // With nothing stored, the values come from the resource defaults: map type 1, a maximum
        // span of 31 days, fast switch on, all points off.
        assertEquals(1, Preferences.getIntPref(activity, Preferences.defaultMapType));
        assertEquals(31, Preferences.getIntPref(activity, Preferences.maxDaySpan));
        assertTrue(Preferences.getBoolPref(activity, Preferences.showFastSwitch));
        assertFalse(Preferences.getBoolPref(activity, Preferences.showAllPoints));
        // List values are kept as strings; getIntPref turns "4" into 4.
        prefs().edit().putString("default-map-type", "4").putBoolean("show-fast-switch", false)
                .putBoolean("show-all-points", true).commit();
        assertEquals(4, Preferences.getIntPref(activity, Preferences.defaultMapType));
        assertFalse(Preferences.getBoolPref(activity, Preferences.showFastSwitch));
        assertTrue(Preferences.getBoolPref(activity, Preferences.showAllPoints));

        // the settings screen's XML defaults, stored at start, agree with the resource defaults
        prefs().edit().clear().commit();
        Preferences.initDefaults(activity);
        for (PrefSetting s : new PrefSetting[]{Preferences.defaultMapType, Preferences.startDayOfWeek,
                Preferences.defaultDate, Preferences.maxDaySpan, Preferences.backButtonMode})
            assertEquals(s.key, (int) s.resolveInt(activity), Preferences.getIntPref(activity, s));
        for (PrefSetting s : new PrefSetting[]{Preferences.showFastSwitch, Preferences.showAllPoints, Preferences.showGoToMaps})
            assertEquals(s.key, s.resolveBool(activity), prefs().getBoolean(s.key, !s.resolveBool(activity)));
        // A setting built with a null default resolves to null for both int and boolean.
        assertNull(new PrefSetting("none", null).resolveInt(activity));
        assertNull(new PrefSetting("none", null).resolveBool(activity));
    }

    @Test
    public void updateListSummaryShowsTheEntryOfAValueOnlyForLists() throws Exception {
        // Stored "7" is what a null value falls back to in updateListSummary below.
        prefs().edit().putString("start-day-of-week", "7").commit();
        SettingsActivity settings = openSettings();
        SettingsFragment fragment = fragment(settings);
        // Given a value, the summary shows that value's entry ("1" is Sunday) and the method
        // returns true; given null, it uses the stored "7", Saturday.
        assertTrue(fragment.updateListSummary("start-day-of-week", "1"));
        assertEquals("Sunday", pref(settings, "start-day-of-week").getSummary());
        assertTrue(fragment.updateListSummary("start-day-of-week", null));
        assertEquals("Saturday", pref(settings, "start-day-of-week").getSummary());
        // For keys that aren't list preferences it returns false and leaves the summary as it was,
        // still null for get-pro.
        assertFalse(fragment.updateListSummary("show-all-points", "true"));
        assertFalse(fragment.updateListSummary("get-pro", null));
        assertNull(pref(settings, "get-pro").getSummary());
    }

    @Test
    public void proStateChangesOnlyThroughSetPro() throws Exception {
        // Pro is stored as true, so "3" (Terrain) applies and the setting is enabled even though
        // billing can't confirm it.
        prefs().edit().putBoolean("pref-is-pro", true).putString("default-map-type", "3").commit();
        SettingsActivity settings = openSettings();
        ProManager billing = fragment(settings).getBilling();
        // billing could not be set up: the stored state stands and purchases can't be queried
        assertTrue(billing.isPro());
        // queryPurchases throws BillingException when no billing connection exists.
        assertThrows(BillingHelper.BillingException.class, billing::queryPurchases);
        assertTrue(pref(settings, "default-map-type").isEnabled());
        assertEquals("Terrain", pref(settings, "default-map-type").getSummary());

        // setPro stores the state and the settings follow it
        Method setPro = ProManager.class.getDeclaredMethod("setPro", boolean.class);
        setPro.setAccessible(true);
        setPro.invoke(billing, false);
        // The default passed is true, so reading false proves setPro wrote the key.
        assertFalse(prefs().getBoolean("pref-is-pro", true));
        assertFalse(billing.isPro());
        assertFalse(pref(settings, "default-map-type").isEnabled());
        assertEquals("Normal", pref(settings, "default-map-type").getSummary());
        // With the key gone, isPro still reports false, so a missing flag counts as unpaid.
        prefs().edit().remove("pref-is-pro").commit();
        assertFalse(billing.isPro());
    }
}
