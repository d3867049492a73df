package net.brinenor.tracking.android;

import android.os.Build;

import java.util.Locale;

/**
 * The base class for any Nex8 Tracking events.
 */
class BaseEvent implements Record {
    // Event type
    private final int eventType;

    // Application identifier.
    private final String appId;

    // Application version.
    private final String appVersion;

    // The timestamp.
    private final long occurredTime;

    // The install referrer
    private final String referrer;

    /**
     * Constructor.
     *
     * @param eventType The event type.
     * @param appId The application identifier
     * @param appVersion The application version.
     */
    protected BaseEvent(int eventType, String appId, String appVersion, String referrer) {
        this.eventType = eventType;
        this.appId = appId;
        this.appVersion = appVersion;
        // Captured at construction, in whole seconds, so it records when the event happened, not
        // when it was sent.
        this.occurredTime = System.currentTimeMillis() / 1000; // in seconds.
        this.referrer = referrer;
    }

    @Override
    public final byte[] toBytes() {
        // getBytes() uses the platform default charset; stampMetadata decodes with the same
        // default.
        return buildQuery().getBytes();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("eventType: ").append(eventType).append(", ");
        sb.append("appId: ").append(appId).append(", ");
        sb.append("appVersion: ").append(appVersion).append(", ");
        sb.append("occurredTime: ").append(occurredTime).append(", ");
        sb.append("referrer: ").append(referrer);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Subclasses start from this string and append their own params; dispatch later appends
     * metadata after all of them.
     */
    protected String buildQuery() {
        QueryBuilder builder = new QueryBuilder();
        builder.addIfNotEmpty("_x", appId);      // App identifier.
        builder.addInt("_g", eventType);     // Event type.
        builder.addLong("_a", occurredTime);  // Timestamp in seconds.
        // Locale is read when the query is built, not when the event occurred.
        builder.addIfNotEmpty("_l", Locale.getDefault().toString()); // Locale
        builder.addIfNotEmpty("_s", "1.1.0"); // SDK Version
        builder.addIfNotEmpty("_b", appVersion);   // App version.
        builder.addIfNotEmpty("_o", Build.VERSION.RELEASE); // OS version
        builder.addInt("_p", 2);           // Platform type. 2 is Android.
        builder.addIfNotEmpty("_d", Build.DEVICE);         // Device name.
        builder.addIfNotEmpty("_m", Build.MODEL);          // Model name.
        builder.addIfNotEmpty("_rr", referrer);          // Referrer
        return builder.toQueryString();
    }
}
