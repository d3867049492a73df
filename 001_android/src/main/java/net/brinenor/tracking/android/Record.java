package net.brinenor.tracking.android;

/**
 * One event as it is stored and sent: its query string as bytes.
 */
interface Record {
    byte[] toBytes();
}
