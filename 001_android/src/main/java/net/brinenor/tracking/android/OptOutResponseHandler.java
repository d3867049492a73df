/*
 * Runs the tracker's pending action with the loaded config only when a config arrived and its
 * optedOut flag is false; otherwise it logs a warning and nothing is tracked.
 */
package net.brinenor.tracking.android;

final class OptOutResponseHandler implements ConfigLoader.ConfigCallback {
    private TrackingResultCallback tracker;

    OptOutResponseHandler(TrackingResultCallback tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onConfigLoaded(AppConfig config) {
        if (config != null && !config.optedOut) {
            tracker.action.run(config);
        } else {
            Logger.logWarning("Cannot tracking.");
        }
    }
}
