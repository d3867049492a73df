package net.brinenor.tracking.android;

final class AddToCartEvent extends ItemizedEvent {
    /**
     * Type code handed to the base event for cart additions.
     */
    private static final int TYPE = 102;

    AddToCartEvent(String appKey, String deviceId, String iosAdSha1, Item... items) {
        super(AddToCartEvent.TYPE, appKey, deviceId, iosAdSha1, items);
    }

    @Override
    public final String toString() {
        return "[Added to shipping cart] " + super.toString();
    }
}
