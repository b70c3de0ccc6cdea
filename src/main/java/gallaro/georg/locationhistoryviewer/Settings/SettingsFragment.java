/*
 * Builds the settings screen from the preference XML and ties it to the pro-purchase state.
 * onCreate creates a ProManager with this fragment as listener, then runs setupPreferences, which
 * runs again on every pro change so enabled states and shown defaults follow the current status.
 * List preferences show their chosen entry as summary, and pro-only rows are locked to defaults
 * for non-pro users.
 */
package gallaro.georg.locationhistoryviewer.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import gallaro.georg.locationhistoryviewer.R;
import gallaro.georg.locationhistoryviewer.billing.BillingHelper;
import gallaro.georg.locationhistoryviewer.infowindow.ProManager;
import gallaro.georg.locationhistoryviewer.markers.AppLinks;

public class SettingsFragment extends PreferenceFragment implements ProManager.ProChangeListener {
    /**
     * Created in onCreate and disposed in onDestroy; also handed to the host activity for purchase
     * results.
     */
    private ProManager billing;

    /**
     * For list preferences, shows the stored entry as summary and keeps it in step with each new
     * choice; other preferences return early because updateListSummary gives false for them.
     */
    private void bindPreference(final PrefSetting setting) {
        if (!updateListSummary(setting.key, null)) {
            return;
        }

        Preference preference = findPreference(setting.key);
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object value) {
                if (value instanceof String)
                    updateListSummary(setting.key, (String) value);
                // Returning true lets the new value be saved.
                return true;
            }
        });
    }

    /**
     * Runs from onCreate and again from onProChanged; each run replaces the listeners set by the
     * previous one, since a preference holds one listener of each kind.
     */
    private void setupPreferences() {
        bindPreference(Preferences.defaultMapType);
        bindPreference(Preferences.defaultDate);
        bindPreference(Preferences.startDayOfWeek);
        bindPreference(Preferences.maxDaySpan);
        bindPreference(Preferences.backButtonMode);
        // Only these five settings are gated by pro status; the start-day and back-button lists
        // stay editable either way.
        updatePreference(Preferences.defaultMapType);
        updatePreference(Preferences.defaultDate);
        updatePreference(Preferences.showFastSwitch);
        updatePreference(Preferences.maxDaySpan);
        updatePreference(Preferences.showGoToMaps);
        setupPurchases();
        setupLinks();
    }

    // Pro-only preferences are disabled and shown with their defaults for non-pro users.
    private void updatePreference(PrefSetting pref) {
        Preference preference = findPreference(pref.key);
        boolean isPro = billing.isPro();
        preference.setEnabled(isPro);
        if (isPro) {
            return;
        }
        // A list shows its default's entry as summary, so a default of 2 is looked up as "2" among
        // the entry values; a switch is set to its default state.
        if (preference instanceof ListPreference) {
            updateListSummary(pref.key, pref.resolveInt(getActivity()).toString());
        } else if (preference instanceof SwitchPreference) {
            ((SwitchPreference) preference).setChecked(pref.resolveBool(getActivity()));
        }
    }

    private void setupLinks() {
        // The feedback, share and rate rows hand off to AppLinks with the hosting activity.
        Preference preference = findPreference("feedback");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppLinks.feedback(getActivity());
                return true;
            }
        });

        preference = findPreference("share");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppLinks.share(getActivity());
                return true;
            }
        });

        preference = findPreference("rate-us");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppLinks.rate(getActivity());
                return true;
            }
        });

        preference = findPreference("build-version");
        // Disabled so the row only displays the fixed summary.
        preference.setEnabled(false);
        preference.setSummary("1.4.1 | 15");

        preference = findPreference("notice");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), NoticeActivity.class));
                return true;
            }
        });
    }

    private void setupPurchases() {
        Preference buyPro = findPreference("get-pro");
        buyPro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Non-pro users start the purchase flow on the UI thread; users who are already
                // pro only get a thank-you toast.
                if (!billing.isPro()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            billing.purchasePro();
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), R.string.buy_pro_thanks, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        Preference restore = findPreference("restore-purchases");
        restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // On BillingException the error is shown, and the click still counts as handled.
                    billing.queryPurchases();
                } catch (BillingHelper.BillingException e) {
                    billing.showError();
                    e.printStackTrace();
                }
                return true;
            }
        });
    }

    /**
     * Used by SettingsActivity to pass activity results on to the purchase helper.
     */
    public ProManager getBilling() {
        return billing;
    }

    @Override
    public void onProChanged(boolean newValue) {
        // Re-runs the whole setup so enabled states and shown defaults match the new status.
        setupPreferences();
    }

    /** Shows the entry of a list preference as its summary; returns false for other preferences. */
    public boolean updateListSummary(String prefKey, String value) {
        Preference pref = findPreference(prefKey);
        if (pref instanceof ListPreference) {
            ListPreference lp = (ListPreference) pref;
            List<CharSequence> values = Arrays.asList(lp.getEntryValues());
            // Null means show the stored entry; otherwise the value's position among the entry
            // values picks the label, so with entry values {"a","b"} a value of "b" gives index 1
            // and the second entry.
            if (value == null) {
                pref.setSummary(lp.getEntry());
            } else {
                pref.setSummary(lp.getEntries()[values.indexOf(value)]);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rows must be loaded before setup, because every step finds them by key.
        addPreferencesFromResource(R.xml.preference_layout);
        // The ProManager must exist before setupPreferences, since updatePreference asks it
        // whether the user is pro.
        billing = new ProManager(getActivity(), this);

        setupPreferences();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the ProManager created in onCreate.
        if (billing != null) {
            billing.dispose();
        }
    }
}
