package net.brinenor.tracking.android;

/**
 * Opens the opt-out URL once the config load finishes, whether or not it succeeded.
 */
final class SendResultHandler implements ConfigLoader.ConfigCallback {
    private DefaultTracker.OpenedApplication owner;
    private String name;

    SendResultHandler(DefaultTracker.OpenedApplication owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public final void onConfigLoaded(AppConfig config) {
        // The URL is opened on both paths. Without a config, the offset falls back to 0.
        if (config != null) {
            this.owner.tracker.openUrl(Tracking.buildOptoutUrl(
                    this.owner.tracker.appKey,
                    this.name,
                    this.owner.tracker.getAppVersion(),
                    config.offsetSeconds
            ));
        } else {
            this.owner.tracker.openUrl(Tracking.buildOptoutUrl(
                    this.owner.tracker.appKey,
                    this.name,
                    this.owner.tracker.getAppVersion(),
                    0L
            ));
        }
    }
}
