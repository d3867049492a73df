/*
 * Opens an opt-out URL through the owner's tracker once the config load finishes, using the
 * config's offsetSeconds or 0 when the config is null. It builds the URL the same way
 * OptOutUrlHandler does, but opens it instead of handing it to a callback.
 */
package net.brinenor.tracking.android;

final class SendResultHandler implements ConfigLoader.ConfigCallback {
    private OptOutResultCallback owner;
    private String adId;

    SendResultHandler(OptOutResultCallback owner, String adId) {
        this.owner = owner;
        this.adId = adId;
    }

    @Override
    public final void onConfigLoaded(AppConfig config) {
        if (config != null) {
            this.owner.owner.openUrl(Tracking.buildOptoutUrl(
                    this.owner.owner.appKey,
                    this.adId,
                    this.owner.owner.getAppVersion(),
                    config.offsetSeconds
            ));
        } else {
            this.owner.owner.openUrl(Tracking.buildOptoutUrl(
                    this.owner.owner.appKey,
                    this.adId,
                    this.owner.owner.getAppVersion(),
                    0L
            ));
        }
    }
}
