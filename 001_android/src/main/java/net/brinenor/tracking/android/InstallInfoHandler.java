/*
 * Action used when the referrer listener fires: once a config arrives, it marks the referrer sent
 * and enqueues an install event with the referrer captured when it was built.
 */
package net.brinenor.tracking.android;

final class InstallInfoHandler implements DefaultTracker.InstallInfoAction {
	private DefaultTracker tracker;
	private String referrer;

	InstallInfoHandler(DefaultTracker tracker, String referrer) {
		this.tracker = tracker;
		this.referrer = referrer;
	}

	@Override public final void run(AppConfig config) {
		ConfigRequest.markReferrerSent(tracker.context);
		tracker.requestQueue.enqueue(
				new InstalledApplicationEvent(config.configId, tracker.getAppVersion(), referrer));
	}
}
