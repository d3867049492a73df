/*
 * Records an add-to-cart event: type code 102 plus the given items, which ItemizedEvent carries,
 * and a labelled toString for logs.
 */
package net.brinenor.tracking.android;

final class AddToCartEvent extends ItemizedEvent {
    private static final int TYPE = 102;

    AddToCartEvent(String configId, String appVersion, String referrer, Item... items) {
        super(AddToCartEvent.TYPE, configId, appVersion, referrer, items);
    }

    @Override
    public final String toString() {
        return "[Added to shipping cart] " + super.toString();
    }
}
