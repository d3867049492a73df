package net.brinenor.tracking.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;

/**
 * To load configuration.
 */
class ConfigLoader {
    /**
     * Defines the callback interface when config is loaded.
     */
    interface ConfigCallback {
        /**
         * On loaded config.
         *
         * @param config The config.
         */
        void onConfigLoaded(AppConfig config);
    }

    // The main thread handler.
    private Handler mainHandler = null;

    // Application key.
    private String appKey = null;

    // Application version.
    private String appVersion = null;

    // Configuration.
    volatile AppConfig config = null;

    /**
     * Constructor.
     *
     * @param appKey The application key.
     * @param appVersion The application version.
     */
    ConfigLoader(String appKey, String appVersion) {
        this.appKey = appKey;
        this.appVersion = appVersion;
        // Main-looper handler, so cached-config callbacks run on the main thread like network
        // results from DeferredResult.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    ConfigLoader() {}

    /**
     * To load config asynchronously.
     *
     * @param adId The Android advertising id.
     * @param callback The callback to receive config.
     */
    final void loadConfigAsync(String adId, final ConfigCallback callback) {
        // A config still within its expiry is returned without a request; posting keeps the
        // callback asynchronous even then.
        if (!isConfigStale()) {
            // Return immediately.
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onConfigLoaded(config);
                }
            });
            return;
        }
        Logger.logDebug("Refresh configuration.");

        // Get configuration.
        Request request = new ConfigRequest(appKey, adId, appVersion);
        Future future = HttpClient.getInstance().request(request);
        future.setCallback(new ResultCallback() {
            @Override
            public final void onResult(Object result, Exception exception) {
                // A failure is only logged; the callback still runs and config takes whatever
                // result holds, which may be null, forcing a refetch next time.
                if (exception != null) {
                    // This is error.
                    Logger.logError("Failed to get configuration.", exception);
                }
                config = (AppConfig) result;
                callback.onConfigLoaded(config);
            }
        });
    }

    /**
     * To load config in current thread.
     * In most cases, the loading needs time, so DO NOT use it on main thread.
     *
     * @param adId The Android advertising id.
     * @return AppConfig
     */
    final AppConfig loadConfig(String adId)
            throws InterruptedException, ExecutionException {
        // Return a current config if it is valid.
        if (!isConfigStale()) {
            return config;
        }
        Logger.logDebug("Refresh configuration.");

        try {
            // Get configuration.
            Request request = new ConfigRequest(appKey, adId, appVersion);
            Future future = HttpClient.getInstance().request(request);
            // Blocks the calling thread until the request finishes.
            config = (AppConfig) future.get();

        } catch (ExecutionException e) {
            Logger.logError("Failed to get configuration.", e);
            // Clearing the cache before rethrowing makes the next call refetch.
            config = null;
            throw e;

        } catch (InterruptedException e) {
            Logger.logError("Failed to get configuration.", e);
            config = null;
            throw e;
        }
        return config;
    }

    /**
     * If already loaded config is stale or not.
     */
    private boolean isConfigStale() {
        return ((config == null) || config.isExpired());
    }

    /**
     * Check whether the value is valid or not.
     * Nex8 Tracking allows only the double value between 0 and 9,999,999.99.
     * If value is invalid, return false.
     *
     * @param value The double value.
     * @return true if valid.
     */
    static boolean isValidValue(double value) {
        // Inclusive bounds, 0 to 9,999,999.99; NaN fails both comparisons and is rejected.
        return ((0.0 <= value) && (9.99999999E06 >= value));
    }

    /**
     * Check whether the first four values are valid or not.
     * Nex8 Tracking allows only the double value between 0 and 9,999,999.99.
     * If all of them are valid, return true.
     *
     * @param value The double values.
     * @return true if all valid.
     */
    static boolean areAllValid(double... value) {
        // Only indexes 0 to 3 are checked: extra values are ignored, fewer than four throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 4; i++) {
            if (!isValidValue(value[i])) return false;
        }
        return true;
    }
}
