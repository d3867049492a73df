/*
 * Connects the id fetch to the caller's URL callback: on failure the callback gets an empty string
 * at once, otherwise config is loaded with the id and OptOutUrlHandler continues.
 */
package net.brinenor.tracking.android;

final class OptOutUrlCallback implements ResultCallback {
	final DefaultTracker owner;
	final Nex8Tracker.Callback callback;

	OptOutUrlCallback(DefaultTracker owner, Nex8Tracker.Callback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	private void handleResult(String adId, Exception e) {
		if (e != null) {
			callback.onGetOptoutUrl("");
			return;
		}

		owner.configLoader.loadConfigAsync(adId, new OptOutUrlHandler(this, adId));
	}

	@Override public final void onResult(Object result, Exception e) {
		handleResult((String) result, e);
	}
}
