/*
 * Hosts the settings fragment as the whole screen content and routes activity results to the
 * fragment's billing helper, so results of a purchase flow started from the fragment come back to
 * it.
 */
package gallaro.georg.locationhistoryviewer.Settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SettingsActivity extends Activity {

    private SettingsFragment fragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (fragment == null) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        if (!fragment.getBilling().billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Handled by IABUtil.
            Log.d("IAP", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is kept in a field so that onActivityResult can reach its ProManager.
        fragment = new SettingsFragment();
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commit();
    }
}
