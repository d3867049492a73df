package net.brinenor.tracking.android;

/**
 * Hands the opt-out URL to the caller's callback instead of opening it.
 */
final class OptOutUrlHandler implements ConfigLoader.ConfigCallback {
    private OptOutUrlCallback owner;
    private String name;

    OptOutUrlHandler(OptOutUrlCallback owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public final void onConfigLoaded(AppConfig config) {
        // The callback is answered on both paths. Without a config, the offset is 0.
        if (config != null) {
            this.owner.callback.onGetOptoutUrl(Tracking.buildOptoutUrl(
                    this.owner.owner.appKey,
                    this.name,
                    this.owner.owner.getAppVersion(),
                    config.offsetSeconds
            ));
        } else {
            this.owner.callback.onGetOptoutUrl(Tracking.buildOptoutUrl(
                    this.owner.owner.appKey,
                    this.name,
                    this.owner.owner.getAppVersion(),
                    0L
            ));
        }
    }
}
