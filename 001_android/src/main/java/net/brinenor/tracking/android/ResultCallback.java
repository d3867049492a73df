package net.brinenor.tracking.android;

/**
 * Receives a Future's outcome: the result, or the exception that it failed with.
 */
interface ResultCallback<V> {
    void onResult(V result, Exception e);
}
