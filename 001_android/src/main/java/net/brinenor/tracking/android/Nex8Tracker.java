/*
 * Declares the public tracking API: lifecycle, member, commerce and custom events, plus
 * tracking-mode control and opt-out. getOptOutURL answers through Callback instead of returning a
 * value.
 */
package net.brinenor.tracking.android;

import android.app.Activity;

public interface Nex8Tracker {
    void openedApp();
    void startSession(Activity activity);
    void endSession(Activity activity);
    void registeredMember(Member member);
    void loggedIn(Member member);
    void pageView(String urlScheme);
    void addedToShippingCart(Item... items);
    void boughtItems(String order, double amountPrice, double discountPrice, double shippingPrice, double taxPrice, Item... items);
    void searchedItems(String keyword);
    void displayedItems(Item... items);
    void customEvent(String name, CustomParameter... customParameters);

    void setTrackingMode(TrackingMode mode);
    void optOutTracking();
    void getOptOutURL(Callback callback);

    /**
     * Receives the built opt-out URL; OptOutUrlHandler calls it whether or not a config was
     * loaded.
     */
    public interface Callback {
        public void onGetOptoutUrl(String url);
    }
}
