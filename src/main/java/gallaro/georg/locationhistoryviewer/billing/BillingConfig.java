package gallaro.georg.locationhistoryviewer.billing;

import com.android.billingclient.api.BillingClient;

/**
 * What BillingHelper asks the store for: the kind of products the app sells.
 */
public class BillingConfig {
    public final String skuType;

    public BillingConfig(String skuType) {
        this.skuType = skuType;
    }

    /** One-time in-app products. */
    public static BillingConfig defaultConfig() {
        return new BillingConfig(BillingClient.SkuType.INAPP);
    }
}
