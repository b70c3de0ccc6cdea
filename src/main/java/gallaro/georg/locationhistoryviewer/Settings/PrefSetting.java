/*
 * Pairs a shared-preferences key with the resource id of its default value, and reads that default
 * from the activity's resources as an int or a boolean.
 */
package gallaro.georg.locationhistoryviewer.Settings;

import android.app.Activity;

public class PrefSetting {
    public final String key;
    public final Integer defaultResId;

    public PrefSetting(String key, Integer defaultResId) {
        this.key = key;
        this.defaultResId = defaultResId;
    }

    public Integer resolveInt(Activity activity) {
        // Without a default resource id there is nothing to look up, so null is returned.
        if (defaultResId != null) {
            return activity.getResources().getInteger(defaultResId);
        }
        return null;
    }

    public Boolean resolveBool(Activity activity) {
        if (defaultResId != null) {
            return activity.getResources().getBoolean(defaultResId);
        }
        return null;
    }
}
