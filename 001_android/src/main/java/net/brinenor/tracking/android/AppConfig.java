package net.brinenor.tracking.android;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class for Nex8 Tracking application configuration.
 */
final class AppConfig {
    /**
     * Only POLICY_ON enables the policy; any other "_pp" value, including POLICY_OFF, reads as
     * disabled.
     */
    private static final int POLICY_OFF = 0;
    private static final int POLICY_ON = 1;

    // Valid period in seconds.
    private static final long EXPIRY_SECONDS = 60 * 60; // 3600 seconds.

    // Configuration id.
    String configId;

    // Server timestamp in seconds.
    long timestamp;

    // Differences between server and client.
    // That is, server timestamp - local timestamp.
    // The local timestamp is System.currentTimeMillis() / 1000.
    long offsetSeconds;

    // Whether the app is the opt out state.
    boolean optedOut;

    // Whether the app booted and is the opt out state.
    boolean bootOptedOut;

    // Whether the app enforces a privacy policy page.
    private int policyFlag = 0;

    /**
     * Private constructor.
     */
    private AppConfig() {}

    /**
     * Parse AppConfig from bytes.
     *
     * @param body The data.
     * @return The AppConfig data class or null if failed.
     */
    static AppConfig parse(byte[] body) {
        try {
            // A missing or mistyped key throws JSONException, so a partial response yields null,
            // never a half-filled config.
            JSONObject jsonObject = new JSONObject(new String(body, "UTF-8"));

            AppConfig config = new AppConfig();
            config.configId = jsonObject.getString("_x");
            config.timestamp = jsonObject.getLong("_tm");
            config.offsetSeconds = jsonObject.getLong("_df");
            // Only exactly 1 means opted out; 0 or any other number means not.
            config.optedOut = (1 == jsonObject.getInt("_op"));
            config.bootOptedOut = (1 == jsonObject.getInt("_bo"));
            config.policyFlag = jsonObject.getInt("_pp");
            return config;

        } catch (IOException e) {
            Logger.logWarning("Failed to parse response", e);

        } catch (JSONException e) {
            Logger.logWarning("Failed to parse response", e);
        }
        return null;
    }

    /**
     * Get server timestamp in seconds.
     */
    final long getServerTime() {
        return System.currentTimeMillis() / 1000 + offsetSeconds;
    }

    /**
     * Check whether the configuration information is expired.
     *
     * @return true if expired.
     */
    final boolean isExpired() {
        // Compares estimated server time with the server timestamp of the fetch, so local clock
        // skew cancels out. E.g. timestamp 1000 and now 4601 gives diff 3601 > 3600, expired; at
        // 4600 it is still valid.
        long curTimestamp = System.currentTimeMillis() / 1000 + offsetSeconds;
        long diff = curTimestamp - timestamp;
        return EXPIRY_SECONDS < diff;
    }

    /**
     * Get whether the app enforces a privacy policy page.
     * Enforcing is true.
     */
    final boolean isPolicyEnabled() {
        return (POLICY_ON == policyFlag);
    }
}
