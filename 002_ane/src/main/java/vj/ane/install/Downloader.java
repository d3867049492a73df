/*
 * Starts an AsyncDownloader on each download call and keeps the newest one so that cancel can stop
 * it.
 */
package vj.ane.install;

import android.app.Activity;

import vj.ane.Logger;

public class Downloader {
	private static final String TAG = "Downloader";

	public void download(Activity activity, int offset, int totalSize, int urlNum, String rootUrl, String fileList, String storage) {
		Logger.d(TAG, "kick downloading");
	    
		// A second call replaces the reference, so a later cancel reaches only the newest task.
		asyncDownloader_ = new AsyncDownloader(activity, offset, totalSize, urlNum, rootUrl, fileList, storage);
	    asyncDownloader_.execute();
	}

	public void cancel() {
		if (asyncDownloader_ != null) {
			asyncDownloader_.cancel(true);
		}
	}

	private AsyncDownloader asyncDownloader_;
}
