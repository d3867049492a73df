/*
 * Wraps android.util.Log under the single tag nex8tracking. Debug lines print only while the
 * static switch is on, and setDebug sets it for the whole process. Warnings and errors print
 * regardless.
 */
package net.brinenor.tracking.android;

import android.util.Log;

/**
 * Debug messages print only after setDebug(true). Warnings and errors are always logged under the
 * nex8tracking tag.
 */
final class Logger {
	private static final String LOG_TAG = "nex8tracking";

	/**
	 * Starts false, so debug output stays hidden until setDebug(true) runs.
	 */
	private static boolean debugEnabled = false;

	static void setDebug(boolean enabled) {
		debugEnabled = enabled;
	}

	static void logDebug(String message) {
		logDebugWithThrowable(message, null);
	}

	private static void logDebugWithThrowable(String message, Throwable t) {
		if (debugEnabled) {
			Log.d(LOG_TAG, message, t);
		}
	}

	static void logWarning(String message) {
		logWarning(message, null);
	}

	static void logWarning(String message, Throwable t) {
		Log.w(LOG_TAG, message, t);
	}

	static void logError(String message) {
		logError(message, null);
	}

	static void logError(String message, Throwable t) {
		Log.e(LOG_TAG, message, t);
	}
}
