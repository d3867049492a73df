/*
 * Billing stand-in (the billing service is not rebuilt here): the purchases owned when the
 * inventory was queried.
 */
package vj.ane.billing.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = purchases;
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases.values());
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
