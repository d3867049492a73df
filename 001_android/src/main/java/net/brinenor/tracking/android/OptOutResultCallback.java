/*
 * Takes the fetched advertising id and loads config with it through a SendResultHandler; if the
 * fetch failed, nothing happens and the caller is not told.
 */
package net.brinenor.tracking.android;

final class OptOutResultCallback implements ResultCallback {
	final DefaultTracker owner;

	OptOutResultCallback(DefaultTracker owner) {
		this.owner = owner;
	}

	private void handleResult(String adId, Exception e) {
		if (e != null) {
			return;
		}

		owner.configLoader.loadConfigAsync(adId, new SendResultHandler(this, adId));
	}

	@Override public final void onResult(Object result, Exception e) {
		handleResult((String) result, e);
	}
}
