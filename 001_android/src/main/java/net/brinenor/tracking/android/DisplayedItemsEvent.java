/*
 * Records which items were displayed, as an itemized event tagged with type code 101 and labelled
 * in toString output.
 */
package net.brinenor.tracking.android;

/**
 * The event for displayed items.
 */
final class DisplayedItemsEvent extends ItemizedEvent {
    private static final int TYPE_DISPLAYED = 101;

    /**
     * Constructor.
     */
    DisplayedItemsEvent(String appId, String appVersion, String referrer, Item... item) {
        super(TYPE_DISPLAYED, appId, appVersion, referrer, item);
    }

    @Override
    public final String toString() {
        return "[Displayed items] " + super.toString();
    }
}
