/*
 * Declares each app setting as a key plus a default resource, and reads its current value from the
 * default shared preferences, falling back to that resource when the key is unset. Integer
 * settings are stored and read as strings and then parsed, while boolean settings are read
 * directly. initDefaults seeds stored values from the preference XML.
 */
package gallaro.georg.locationhistoryviewer.Settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gallaro.georg.locationhistoryviewer.R;

public class Preferences {
    public static final PrefSetting defaultMapType = new PrefSetting("default-map-type", R.integer.default_map_type);
    public static final PrefSetting startDayOfWeek = new PrefSetting("start-day-of-week", R.integer.default_start_day_of_week);
    public static final PrefSetting defaultDate = new PrefSetting("default-date", R.integer.default_date);
    public static final PrefSetting showFastSwitch = new PrefSetting("show-fast-switch", R.bool.default_show_fast_switch);
    public static final PrefSetting showAllPoints = new PrefSetting("show-all-points", R.bool.default_show_all_points);
    public static final PrefSetting maxDaySpan = new PrefSetting("max-day-span", R.integer.default_max_date_span);
    public static final PrefSetting backButtonMode = new PrefSetting("back-button-mode", R.integer.default_button_mode);
    public static final PrefSetting showGoToMaps = new PrefSetting("show-go-to-maps", R.bool.default_show_go_to_maps);

    public static int getIntPref(Activity context, PrefSetting pref) {
        Integer def = pref.resolveInt(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Integer settings come from list preferences that store strings, so the default is turned
        // into text as well and the result is parsed; a resource default of 3 becomes "3", then 3
        // again.
        String string = preferences.getString(pref.key, def.toString());
        return Integer.parseInt(string);
    }

    public static void initDefaults(Context context) {
        // With readAgain false, the XML defaults are applied only if they have not been applied
        // before, and values already stored are kept.
        PreferenceManager.setDefaultValues(context, R.xml.preference_layout, false);
    }

    public static boolean getBoolPref(Activity context, PrefSetting pref) {
        boolean defaultValue = pref.resolveBool(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(pref.key, defaultValue);
    }
}
