/*
 * Creates an analytics tracker for the app and ties its sessions to activity start and stop. init
 * registers this object for lifecycle callbacks, builds the tracker, picks debug or release mode
 * from NativeExtension.DEBUG and reports the app as opened. After that, each activity start opens
 * a session and each stop ends it. The shared mTracker stays null if creation fails, and the
 * callbacks then do nothing. dispose unregisters the callbacks.
 */
package vj.ane.nex8;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import net.brinenor.tracking.android.Nex8Tracker;
import net.brinenor.tracking.android.Nex8Tracking;
import net.brinenor.tracking.android.TrackingMode;

import vj.ane.Logger;
import vj.ane.NativeExtension;

public class ActivityLifecycle
	implements Application.ActivityLifecycleCallbacks {

	public void init(Application app) {
		mTracker = null;
		try {
			Logger.d("nex8 init1");
			// Registration comes before the tracker exists, so a callback that arrives in between
			// sees a null mTracker and skips it.
			app.registerActivityLifecycleCallbacks(this);
			Logger.d("nex8 init2 1.1.0");

			mTracker = Nex8Tracking.newTracker(
					app,	
					"YOUR_NEX8_APP_KEY");
			
			if (mTracker == null) {
				Logger.d("nex8 create failed !");
			} else {
				Logger.d("nex8 created.");
				if (NativeExtension.DEBUG) {
					mTracker.setTrackingMode(TrackingMode.Debug);
					Logger.d("nex8 log on.");
				} else {
					mTracker.setTrackingMode(TrackingMode.Release);
					Logger.d("nex8 log off.");
				}
				mTracker.openedApp();
			}
		} catch (Throwable e) {
			Logger.d("nex8 link error ! " + e.toString());
		} 
	}

	public void dispose(Application app) {
		app.unregisterActivityLifecycleCallbacks(this);
	}
	
	public void onActivityStarted (Activity activity) {
		try {
			Logger.d("nex8 start session.");
			// The null check covers both a failed creation and init throwing before the
			// assignment.
			if(mTracker != null) { 
				mTracker.startSession(activity);
			}
		} catch (Throwable e) {
			Logger.d("error : " + e.toString());
		}
	}

	public void onActivityStopped(Activity activity) {
		try {
			Logger.d("nex8 end session.");
			if(mTracker != null) { 
				mTracker.endSession(activity); 
			}
		} catch (Throwable e) {
			Logger.d("error : " + e.toString());
		}

	}

	public void onActivityCreated (Activity a, Bundle s) {
	}

	public void onActivityResumed (Activity a) {
	}

	public void onActivityPaused (Activity a) {
	}

	public void onActivitySaveInstanceState (Activity a, Bundle s) {
	}

	public void onActivityDestroyed (Activity a) {
	}

	/**
	 * Written once by init and read by the start and stop callbacks.
	 */
	private Nex8Tracker mTracker;
}
