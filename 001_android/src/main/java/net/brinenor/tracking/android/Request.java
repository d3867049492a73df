/*
 * Describes one HTTP request by scheme, host, path and query parameters, and turns the raw
 * response bytes into a value of type V.
 */
package net.brinenor.tracking.android;

import java.util.Map;

interface Request<V> {
    String getScheme();
    String getHost();
    String getPath();
    Map<String, String> getQueryParameters();
    V parseResponse(byte[] data);
}
