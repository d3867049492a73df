/*
 * Wraps one private SharedPreferences file that stores whether the app has been opened, the
 * install referrer and whether that referrer was sent. Each method looks the file up again through
 * the Context. Writes use apply, so they reach memory at once and are written to disk in the
 * background.
 */
package net.brinenor.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;

final class PreferenceStore {
    private static final String PREFS_NAME = "Nex8TrackingPreferences";
    private static final String OPEN_APP_FIRST_KEY = "net.brinenor.tracking.android.open.app.first";
    private static final String INSTALL_REFERRER_KEY = "net.brinenor.tracking.android.install.referrer";
    private static final String INSTALL_REFERRER_SENT_KEY = "net.brinenor.tracking.android.sent.install.referrer";

    /**
     * Stays true until markAppOpened stores false.
     */
    static boolean isFirstOpen(Context context) {
        return PreferenceStore.getPrefs(context)
                .getBoolean(OPEN_APP_FIRST_KEY, true);
    }

    static void markAppOpened(Context context) {
        PreferenceStore.getPrefs(context).edit()
                .putBoolean(OPEN_APP_FIRST_KEY, false)
                .apply();
    }  

    /**
     * SharedPreferences holds registered listeners only weakly, so the caller must keep its own
     * reference or the listener can stop being called.
     */
    static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceStore.getPrefs(context)
                .registerOnSharedPreferenceChangeListener(listener);
    }

    static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceStore.getPrefs(context)
                .unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Lets a change listener tell a referrer update apart from the other keys in the same file.
     */
    static boolean isInstallReferrerKey(String key) {
        return PreferenceStore.INSTALL_REFERRER_KEY.equals(key);
    }

    static void saveInstallReferrer(Context context, String installReferrer) {
        PreferenceStore.getPrefs(context).edit()
                .putString(INSTALL_REFERRER_KEY, installReferrer)
                .apply();
    }

    /**
     * Returns "" when nothing is stored; hasInstallReferrer tells that case apart from a stored
     * empty string.
     */
    static String getInstallReferrer(Context context) {
        return PreferenceStore.getPrefs(context)
                .getString(INSTALL_REFERRER_KEY, "");
    }

    static boolean hasInstallReferrer(Context context) {
        return PreferenceStore.getPrefs(context)
                .contains(INSTALL_REFERRER_KEY);
    }

    /**
     * Stays false until markInstallReferrerSent runs.
     */
    static boolean isInstallReferrerSent(Context context) {
        return PreferenceStore.getPrefs(context)
                .getBoolean(INSTALL_REFERRER_SENT_KEY, false);
    }

    static void markInstallReferrerSent(Context context) {
        PreferenceStore.getPrefs(context).edit()
                .putBoolean(INSTALL_REFERRER_SENT_KEY, true)
                .apply();
    }

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
