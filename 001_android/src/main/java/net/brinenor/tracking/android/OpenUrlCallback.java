/*
 * Takes the fetched advertising id and opens, in a new task, the install URL built from the
 * tracker's app key, that id and the app version; a failed fetch opens nothing.
 */
package net.brinenor.tracking.android;

import android.content.Intent;
import android.net.Uri;

final class OpenUrlCallback implements ResultCallback {
	private DefaultTracker tracker;

	OpenUrlCallback(DefaultTracker tracker) {
		this.tracker = tracker;
	}

	private void launchUrl(String adId) {
		Uri uri = Uri.parse(Tracking.buildInstallUrl(tracker.appKey, adId, tracker.getAppVersion()));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		tracker.context.startActivity(intent);
	}

	@Override public final void onResult(Object result, Exception e) {
		if (e != null) {
			return;
		}
		launchUrl((String) result);
	}
}
