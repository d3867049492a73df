/*
 * Second step of DefaultTracker.withInstallInfo: with the fetched advertising id, it loads config
 * through an OptOutResponseHandler given this object, which holds the pending action; a failed
 * fetch logs a warning and drops the action.
 */
package net.brinenor.tracking.android;

final class TrackingResultCallback implements ResultCallback {
	final DefaultTracker.InstallInfoAction action;
	private DefaultTracker owner;

	TrackingResultCallback(DefaultTracker owner, DefaultTracker.InstallInfoAction action) {
		this.owner = owner;
		this.action = action;
	}

	private void handleResult(String adId, Exception e) {
		if (e != null) {
			Logger.logWarning("Cannot tracking.", e);
			return;
		}
		owner.configLoader.loadConfigAsync(adId, new OptOutResponseHandler(this));
	}

	@Override public final void onResult(Object result, Exception e) {
		handleResult((String) result, e);
	}
}
