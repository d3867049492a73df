package net.brinenor.tracking.android;

import android.content.Context;

/**
 * The library's start: reads the app's settings, then creates the tracker.
 */
public final class Nex8Tracking {
    private Nex8Tracking() {}

    public static Nex8Tracker newTracker(Context context, String appKey) {
        Tracking.initialize(context);
        return new DefaultTracker(context, appKey);
    }
}
