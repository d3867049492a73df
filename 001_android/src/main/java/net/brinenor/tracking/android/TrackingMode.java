package net.brinenor.tracking.android;

/**
 * Debug turns the library's debug log on; Release turns it off.
 */
public enum TrackingMode {
    Debug,
    Release
}
