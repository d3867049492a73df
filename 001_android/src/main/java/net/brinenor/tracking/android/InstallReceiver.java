/*
 * Passes a broadcast's "referrer" extra to ConfigRequest.saveReferrer, using an empty string when
 * the extra is missing; a null intent or context is ignored.
 */
package net.brinenor.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context context, Intent intent) {
		if (intent != null && context != null) {
			Logger.logDebug("onReceive");
			String referrer = intent.getStringExtra("referrer");
			ConfigRequest.saveReferrer(context, referrer != null ? referrer : "");
		}
	}
}
