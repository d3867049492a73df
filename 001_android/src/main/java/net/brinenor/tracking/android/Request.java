package net.brinenor.tracking.android;

import java.util.Map;

/**
 * One HTTP request. V is the type parseResponse builds from the raw response bytes.
 */
interface Request<V> {
    String getUrl();
    String getMethod();
    String getBody();
    Map<String, String> getHeaders();
    V parseResponse(byte[] data);
}
