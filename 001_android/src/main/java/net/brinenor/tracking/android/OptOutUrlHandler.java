package net.brinenor.tracking.android;

/**
 * Hands the opt-out URL to the caller's callback instead of opening it.
 */
final class OptOutUrlHandler implements ConfigLoader.ConfigCallback {
    private DefaultTracker.GetOptOutUrl owner;
    private String name;

    OptOutUrlHandler(DefaultTracker.GetOptOutUrl owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public final void onConfigLoaded(AppConfig config) {
        // The callback is answered on both paths. Without a config, the offset is 0.
        if (config != null) {
            this.owner.callback.onGetOptoutUrl(Tracking.buildOptoutUrl(
                    this.owner.tracker.appKey,
                    this.name,
                    this.owner.tracker.getAppVersion(),
                    config.offsetSeconds
            ));
        } else {
            this.owner.callback.onGetOptoutUrl(Tracking.buildOptoutUrl(
                    this.owner.tracker.appKey,
                    this.name,
                    this.owner.tracker.getAppVersion(),
                    0L
            ));
        }
    }
}
