package net.brinenor.tracking.android;

final class OptOutResponseHandler implements ConfigLoader.ConfigCallback {
    private DefaultTracker.SendDailyCount tracker;

    OptOutResponseHandler(DefaultTracker.SendDailyCount tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onConfigLoaded(AppConfig config) {
        // Only a loaded config whose user has not opted out is passed on; a failed load is handled
        // like an opt-out.
        if (config != null && !config.optedOut) {
            tracker.callback.onConfigLoaded(config);
        } else {
            Logger2.logWarning("Cannot tracking.");
        }
    }
}
