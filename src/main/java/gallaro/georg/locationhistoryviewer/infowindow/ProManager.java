/*
 * Tracks whether the pro upgrade has been bought, caching the answer in default shared preferences
 * under pref-is-pro and reporting each change to a ProChangeListener. The constructor starts
 * billing setup, and once setup succeeds it queries owned purchases; whether the upgrade item is
 * owned sets the flag. purchasePro runs the purchase flow for the same item and shows an error
 * dialog if the flow cannot start. isPro reads only the cached flag, so it returns false until a
 * query or purchase has stored true. dispose releases the billing helper and clears the field.
 */
package gallaro.georg.locationhistoryviewer.infowindow;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import gallaro.georg.locationhistoryviewer.R;
import gallaro.georg.locationhistoryviewer.billing.BillingConfig;
import gallaro.georg.locationhistoryviewer.billing.BillingHelper;
import gallaro.georg.locationhistoryviewer.billing.BillingResult;
import gallaro.georg.locationhistoryviewer.billing.Inventory;
import gallaro.georg.locationhistoryviewer.billing.Purchase;

public class ProManager {
    public interface ProChangeListener {
        void onProChanged(boolean isPro);
    }

    private Activity activity;
    private ProChangeListener listener;
    public BillingHelper billing;

    public ProManager(Activity activity, ProChangeListener listener) {
        this.activity = activity;
        billing = new BillingHelper(activity, BillingConfig.defaultConfig());
        this.listener = listener;

        billing.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // A setup failure is only logged, and the cached flag keeps its previous value.
                if (!result.isSuccess()) {
                    Log.e("IAP", "Problem setting up In-app Billing: " + result);
                    return;
                }

                try {
                    queryPurchases();
                } catch (BillingHelper.BillingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stores the flag with apply, which writes asynchronously, then notifies the listener on the
     * calling thread.
     */
    private void setPro(boolean isPro) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref-is-pro", isPro).apply();
        listener.onProChanged(isPro);
    }

    public void queryPurchases() throws BillingHelper.BillingException {
        List<String> additionalSkuList = new ArrayList<> ();
        additionalSkuList.add("non_consumable_coffee");
        // true requests item details, and the extra list holds the upgrade item. A failed query
        // only logs and keeps the previous flag. A successful one can also turn the flag off when
        // the item is not owned.
        billing.queryInventoryAsync(true, additionalSkuList, null, new BillingHelper.InventoryListener() {
            @Override
            public void onInventoryFinished(BillingResult result, Inventory inventory) {
                if (!result.isSuccess()) {
                    Log.e("IAP", result.getMessage());
                    return;
                }
                setPro(inventory.hasPurchase("non_consumable_coffee"));
            }
        });
    }

    public void reset() {
    }

    public void purchasePro() {
        try {
            billing.launchPurchaseFlow(activity, "non_consumable_coffee", 10001, new BillingHelper.PurchaseListener() {
                @Override
                public void onPurchaseFinished(BillingResult result, Purchase info) {
                    // When the item is already owned, the flag is set true even though the flow
                    // reports failure. Other failures leave it unchanged.
                    if(!result.isSuccess()) {
                        Log.e("IAP", result.getMessage());
                        if (result.getResponse() == 7) { // ITEM_ALREADY_OWNED_RESPONSE
                            setPro(true);
                        }
                        return;
                    }
                    // Only results for the upgrade item change the flag.
                    if (info.getSku().equals("non_consumable_coffee")) {
                        setPro(info.getPurchaseState() == 0 /*PURCHASED*/);
                        Toast.makeText(activity, R.string.buy_pro_thanks, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (BillingHelper.BillingException e) {
            // Only a BillingException thrown while starting the flow shows the error dialog;
            // failures reported to the listener are logged instead.
            showError();
            e.printStackTrace();
        }
    }

    public void showError()  {
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(R.string.buy_pro_error_dialog_title)
                .setMessage(R.string.buy_pro_error_dialog_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    public boolean isPro() {
        // Reads the cached flag, defaulting to false, without contacting billing.
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref-is-pro", false);
    }

    /**
     * An IllegalArgumentException from dispose is printed, and billing is set to null either way,
     * so later calls skip the dispose step.
     */
    public void dispose() {
        try {
            if (billing != null) {
                billing.dispose();
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } finally {
            billing = null;
        }
    }
}
