/*
 * Builds a custom tracking event from the shared BaseEvent fields plus an event name and key/value
 * parameters, and sends each parameter Base64-encoded in the query string.
 */
package net.brinenor.tracking.android;

import android.text.TextUtils;
import android.util.Base64;

/**
 * The class for custom events.
 */
final class CustomEvent extends BaseEvent {
    /**
     * Event type code sent as _g for every custom event.
     */
    private static final int EVENT_TYPE_CUSTOM = 30;

    private final String eventName;
    private final CustomParameter[] parameters;

    /**
     * Constructor.
     *
     * @param appId     The application key.
     * @param appVersion The application version.
     * @param referrer  The install referrer
     * @param eventName The event name.
     * @param parameters The fix parameters data-type.
     */
    CustomEvent(String appId, String appVersion, String referrer,
                String eventName, CustomParameter[] parameters) {
        super(EVENT_TYPE_CUSTOM, appId, appVersion, referrer);
        this.eventName = eventName;
        this.parameters = parameters;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("[Custom Event] ");
        sb.append(super.toString());
        sb.append(", {");
        sb.append(eventName);
        sb.append(": [");
        if (parameters != null) {
            for (CustomParameter param : parameters) {
                sb.append(param);
                // Each parameter is followed by a comma, including the last one.
                sb.append(",");
            }
        }
        sb.append("]");
        sb.append("}");

        return sb.toString();
    }

    @Override
    protected final String buildQuery() {
        // Starts from the base event's query, so the custom fields follow the common ones.
        QueryBuilder builder = new QueryBuilder(super.buildQuery());
        builder.addIfNotEmpty("_z", eventName);
        if (parameters != null) {
            for (CustomParameter param : parameters) {
                // A null or empty value becomes an empty string, so a parameter with key "size"
                // and no value is encoded from "size=".
                String value = TextUtils.isEmpty(param.getValue())?"":param.getValue();
                String combined = param.getKey() + "=" + value;
                // NO_WRAP keeps the Base64 text on one line, and addIfNotEmpty is called with the
                // _cp key once per parameter.
                builder.addIfNotEmpty("_cp", Base64.encodeToString(combined.getBytes(), Base64.NO_WRAP));
            }
        }
        return builder.toQueryString();
    }
}
