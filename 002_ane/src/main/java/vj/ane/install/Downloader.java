package vj.ane.install;

import android.app.Activity;

import vj.ane.Logger;

public class Downloader {
	private static final String TAG = "Downloader";

	public void download(Activity activity, int startIndex_, int maxFileSize_, int maxWarFileNum_, String warPath_, String filePath_, String extensionPath_) {
		Logger.d(TAG, "kick downloading");
	    
		// Keeps only the latest task, so cancel reaches only the most recent download.
		asyncDownloader_ = new AsyncDownloader(activity, startIndex_, maxFileSize_, maxWarFileNum_, warPath_, filePath_, extensionPath_);
	    asyncDownloader_.execute();
	}

	public void cancel() {
		// Does nothing if download was never called.
		if (asyncDownloader_ != null) {
			asyncDownloader_.cancel(true);
		}
	}

	private AsyncDownloader asyncDownloader_;
}
