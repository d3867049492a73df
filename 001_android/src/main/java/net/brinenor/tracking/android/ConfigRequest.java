package net.brinenor.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The request to fetch Nex8 Tracking application configuration.
 */
class ConfigRequest implements Request {
    // Parameters.
    private Map<String, String> params = null;

    // Settings keys.
    private static final String PREFS_NAME = "Nex8TrackingPreferences";
    private static final String KEY_FIRST_OPEN = "net.brinenor.tracking.android.open.app.first";
    private static final String KEY_REFERRER = "net.brinenor.tracking.android.install.referrer";
    private static final String KEY_REFERRER_SENT = "net.brinenor.tracking.android.sent.install.referrer";

    /**
     * Constructor
     *
     * @param appKey The application key.
     * @param adId The Android advertising id.
     * @param appVersion The application version.
     */
    ConfigRequest(String appKey, String adId, String appVersion) {
        // Parameters are sent as query parameters via getQueryParameters. "_k" is the request time
        // in whole seconds, e.g. 1700000123456 ms becomes 1700000123.
        params = new HashMap<>();
        params.put("_y", appKey);
        params.put("_t", adId);
        params.put("_k", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("_b", appVersion);
        params.put("_s", "1.1.0");
    }

    /**
     * This constructor leaves params null, so getQueryParameters returns null for such an
     * instance.
     */
    ConfigRequest() {}

    @Override
    public final String getScheme() {
        return Tracking.scheme();
    }

    @Override
    public final String getHost() {
        return Tracking.host(Tracking.Endpoint.Configuration);
    }

    @Override
    public final String getPath() {
        return Tracking.path(Tracking.Endpoint.Configuration);
    }

    @Override
    public final Map<String, String> getQueryParameters() {
        return params;
    }

    @Override
    public final Object parseResponse(byte[] body) {
        return decodeConfig(body);
    }

    private static AppConfig decodeConfig(byte[] response) {
        return AppConfig.parse(response);
    }

    /**
     * Return whether the app is firstly open or not.
     * If the app is firstly open, it is true.
     *
     * @return true if first open.
     */
    static boolean isFirstOpen(Context context) {
        // A missing key reads as true, so a fresh install counts as first open until
        // clearFirstOpen writes false.
        return getPrefs(context).getBoolean(KEY_FIRST_OPEN, true);
    }

    /**
     * To clear first open flag.
     */
    static void clearFirstOpen(Context context) {
        // apply() writes to disk asynchronously, but later reads in this process already see
        // false.
        getPrefs(context).edit().putBoolean(KEY_FIRST_OPEN, false).apply();
    }

    /**
     * Register a listener to detect updating preference values.
     */
    static void addPrefsListener(Context context,
                                 SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // The listener fires for any key in this preferences file; use isReferrerKey to react only
        // to the referrer.
        getPrefs(context).registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Unregister a listener.
     */
    static void removePrefsListener(Context context,
                                    SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Whether the key corresponds to install referrer.
     */
    static boolean isReferrerKey(String key) {
        return KEY_REFERRER.equals(key);
    }

    /**
     * Save install referrer.
     */
    static void saveReferrer(Context context, String referrer) {
        getPrefs(context).edit().putString(KEY_REFERRER, referrer).apply();
    }

    /**
     * Get install referrer.
     *
     * @return The referrer string.
     */
    static String getReferrer(Context context) {
        // Returns "" when nothing was saved; use hasReferrer to tell a saved empty value from no
        // value.
        return getPrefs(context).getString(KEY_REFERRER, "");
    }

    /**
     * Check whether install referrer has saved.
     */
    static boolean hasReferrer(Context context) {
        return getPrefs(context).contains(KEY_REFERRER);
    }

    /**
     * Check wether the install referrer has been sent.
     */
    static boolean isReferrerSent(Context context) {
        // Defaults to false, so the referrer counts as unsent until markReferrerSent runs.
        return getPrefs(context).getBoolean(KEY_REFERRER_SENT, false);
    }

    /**
     * Mark install referrer has been sent.
     */
    static void markReferrerSent(Context context) {
        getPrefs(context).edit().putBoolean(KEY_REFERRER_SENT, true).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        // Every helper uses this one private file, so all keys above live together.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
