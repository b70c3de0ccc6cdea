package gallaro.georg.locationhistoryviewer.billing;

import java.util.HashSet;
import java.util.Set;

/**
 * The SKUs the user has purchased.
 */
public class Inventory {
    final Set<String> purchasedSkus = new HashSet<>();

    public boolean hasPurchase(String sku) {
        return purchasedSkus.contains(sku);
    }
}
