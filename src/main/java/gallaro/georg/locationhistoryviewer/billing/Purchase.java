package gallaro.georg.locationhistoryviewer.billing;

/**
 * A product the store reports for this user. The purchase state is 0 for purchased, 1 otherwise.
 */
public class Purchase {
    private final String sku;
    private final int purchaseState;

    public Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
