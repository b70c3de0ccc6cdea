/*
 * Wraps one BillingClient whose purchase updates come back to this object. startSetup connects and
 * records in setupDone whether the connection answered OK, and each query or purchase call checks
 * that flag before it reaches the client. Store types are converted into the package's own
 * BillingResult and Purchase, with purchase state 0 meaning purchased. A purchase first looks up
 * the SKU's details, then launches the flow and keeps the caller's listener in purchaseListener
 * until onPurchasesUpdated hands it the outcome. dispose ends the connection and clears the flag.
 */
package gallaro.georg.locationhistoryviewer.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/**
 * In-app purchases over the Play Billing Library. Every call but startSetup needs a finished,
 * successful setup and throws BillingException otherwise.
 */
public class BillingHelper implements PurchasesUpdatedListener {
    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    /**
     * Built with this object as its purchases listener, so purchase updates the library reports
     * arrive in onPurchasesUpdated.
     */
    private final BillingClient client;
    private final BillingConfig config;
    /**
     * True only between an OK setup answer and a disconnect or dispose; checkSetup reads it.
     */
    private boolean setupDone = false;
    /**
     * Listener of the purchase flow in progress; a single slot, so a second launch before the
     * first answer replaces the first listener.
     */
    private PurchaseListener purchaseListener;

    public BillingHelper(Activity activity, BillingConfig config) {
        this.config = config;
        // The library's builder requires enablePendingPurchases before build; pending purchases
        // then arrive in a state other than PURCHASED and convert to state 1.
        client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    private static BillingResult convert(com.android.billingclient.api.BillingResult result) {
        return new BillingResult(result.getResponseCode(), result.getDebugMessage());
    }

    private static Purchase convert(com.android.billingclient.api.Purchase purchase) {
        // Only PURCHASED maps to state 0, and every other state maps to 1; only the purchase's
        // first SKU is kept.
        boolean purchased = purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED;
        return new Purchase(purchase.getSkus().get(0), purchased ? 0 : 1);
    }

    private void checkSetup() throws BillingException {
        if (!setupDone)
            throw new BillingException("Billing is not set up.");
    }

    public void startSetup(final SetupListener listener) {
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                // A non-OK answer leaves setupDone false, so later calls throw BillingException,
                // but the listener still gets the converted result either way.
                setupDone = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                listener.onSetupFinished(convert(result));
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a lost connection, calls throw until startSetup succeeds again; the setup
                // listener is not told.
                setupDone = false;
            }
        });
    }

    /** The inventory holds the purchased products; the SKU lists aren't needed for that. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final InventoryListener listener) throws BillingException {
        checkSetup();
        // Purchases are queried only for the configured type, for example INAPP from
        // defaultConfig.
        client.queryPurchasesAsync(config.skuType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult result,
                                                 List<com.android.billingclient.api.Purchase> purchases) {
                Inventory inventory = new Inventory();
                for (com.android.billingclient.api.Purchase purchase : purchases) {
                    // Uses the same state rule as convert, so pending purchases add no SKUs; the
                    // inventory goes out with the result even when that result is not OK, and
                    // callers check the result first.
                    if (convert(purchase).getPurchaseState() == 0)
                        inventory.purchasedSkus.addAll(purchase.getSkus());
                }
                listener.onInventoryFinished(convert(result), inventory);
            }
        });
    }

    /** The store's answer arrives in onPurchasesUpdated; requestCode is not used by the library. */
    public void launchPurchaseFlow(final Activity activity, String sku, int requestCode,
                                   final PurchaseListener listener) throws BillingException {
        checkSetup();
        // The flow is built from a SkuDetails object rather than a SKU string, so the details are
        // fetched first.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(sku)).setType(config.skuType).build();
        client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult result, List<SkuDetails> details) {
                // A failed lookup and an unknown SKU both end here; an OK result with an empty
                // list is reported as that OK result with a null purchase.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null || details.isEmpty()) {
                    listener.onPurchaseFinished(convert(result), null);
                    return;
                }
                // Set before launching so an answer arriving through onPurchasesUpdated finds the
                // listener.
                purchaseListener = listener;
                BillingFlowParams flow = BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build();
                com.android.billingclient.api.BillingResult launch = client.launchBillingFlow(activity, flow);
                if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // No update follows a launch that failed, so the slot is cleared and the
                    // launch result is reported directly.
                    purchaseListener = null;
                    listener.onPurchaseFinished(convert(launch), null);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result,
                                   List<com.android.billingclient.api.Purchase> purchases) {
        // Taking and clearing the listener before calling it answers each flow once and drops
        // updates that arrive when no flow is waiting.
        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        if (listener == null)
            return;
        // A cancel or an error comes as a non-OK code and gives a null purchase; when several
        // purchases arrive, only the first is reported.
        if (purchases == null || purchases.isEmpty() || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            listener.onPurchaseFinished(convert(result), null);
            return;
        }
        listener.onPurchaseFinished(convert(result), convert(purchases.get(0)));
    }

    /** The Play Billing Library doesn't answer through activity results: nothing is handled here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        // Once the flag is cleared, every call but startSetup throws BillingException.
        client.endConnection();
        setupDone = false;
    }
}
