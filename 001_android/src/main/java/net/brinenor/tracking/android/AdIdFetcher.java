/*
 * Looks up the device's advertising id on one background thread and returns it through a
 * DeferredResult future, whose callbacks arrive on the main thread. Callers reach it through the
 * lazily built singleton. Each fetchAdvertisingId call queues one job on the shared single-thread
 * executor, so lookups run one at a time in call order. Play services and I/O failures complete
 * the future with NULL_AD_ID rather than failing it, while limited ad tracking fails it.
 */
package net.brinenor.tracking.android;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The class to get Android AdvertisingId.
 */
final class AdIdFetcher {
    // Null ad id.
    private static String NULL_AD_ID = "00000000-0000-0000-0000-000000000000";

    // Self instance.
    private static AdIdFetcher instance = null;

    // Thread executor.
    private ExecutorService executor = null;

    /**
     * Private constructor.
     */
    private AdIdFetcher() {
        // One worker thread is created with the singleton, so queued lookups never overlap.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Get self instance.
     *
     * @return self instance.
     */
    static synchronized AdIdFetcher getInstance() {
        // Synchronized so that two threads calling at once cannot each build an instance and its
        // executor.
        if (instance == null) {
            instance = new AdIdFetcher();
        }
        return instance;
    }

    /**
     * Get Android advertising id asynchronously.
     * Android advertising id is sometimes not present on the device. In the case,
     * return 00000000-0000-0000-0000-000000000000.
     *
     * @param context The Context.
     * @return The Future to get AdvertisingId.
     */
    synchronized Future<String> fetchAdvertisingId(final Context context) {
        // Returned before the job runs; callers block with get() or register a callback.
        final DeferredResult<String> result = new DeferredResult<String>();

        executor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (adInfo != null) {
                        // When the user limits ad tracking, the future fails, so get() throws an
                        // ExecutionException wrapping this IllegalStateException.
                        if (!adInfo.isLimitAdTrackingEnabled()) {
                            result.complete(adInfo.getId());
                        } else {
                            result.fail(new IllegalStateException("Limit ad tracking is enabled."));
                        }
                    } else {
                        result.complete(NULL_AD_ID);
                    }

                } catch (IOException e) {
                    // Each caught failure is logged and turned into NULL_AD_ID, so waiters still
                    // receive a value.
                    Logger.logWarning("Failed to get AdvertisingId.", e);
                    result.complete(NULL_AD_ID);

                } catch (IllegalStateException e) {
                    Logger.logWarning("Failed to get AdvertisingId.", e);
                    result.complete(NULL_AD_ID);

                } catch (GooglePlayServicesNotAvailableException e) {
                    Logger.logWarning("Failed to get AdvertisingId.", e);
                    result.complete(NULL_AD_ID);

                } catch (GooglePlayServicesRepairableException e) {
                    Logger.logWarning("Failed to get AdvertisingId.", e);
                    result.complete(NULL_AD_ID);
                }
            }
        });

        return result;
    }
}
