/*
 * Passes an opt-out URL to the owner's callback once the config load finishes. A loaded config
 * supplies its offsetSeconds, and a null config uses an offset of 0, so the callback fires in both
 * cases with the same app key, ad id and app version.
 */
package net.brinenor.tracking.android;

final class OptOutUrlHandler implements ConfigLoader.ConfigCallback {
    private OptOutUrlCallback owner;
    private String adId;

    OptOutUrlHandler(OptOutUrlCallback owner, String adId) {
        this.owner = owner;
        this.adId = adId;
    }

    @Override
    public final void onConfigLoaded(AppConfig config) {
        if (config != null) {
            this.owner.callback.onGetOptoutUrl(Tracking.buildOptoutUrl(
                    this.owner.owner.appKey,
                    this.adId,
                    this.owner.owner.getAppVersion(),
                    config.offsetSeconds
            ));
        } else {
            this.owner.callback.onGetOptoutUrl(Tracking.buildOptoutUrl(
                    this.owner.owner.appKey,
                    this.adId,
                    this.owner.owner.getAppVersion(),
                    0L
            ));
        }
    }
}
