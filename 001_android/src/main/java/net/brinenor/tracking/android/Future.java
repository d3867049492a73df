package net.brinenor.tracking.android;

/**
 * A java.util.concurrent.Future that can also hand its outcome to a callback on the main thread.
 */
interface Future<V> extends java.util.concurrent.Future<V> {
    Future<V> setCallback(ResultCallback<V> callback);
}
