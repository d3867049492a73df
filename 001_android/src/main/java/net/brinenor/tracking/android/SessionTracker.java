/*
 * Measures a session as the time from the first started activity until the last running one stops,
 * tracking running activities by their hash codes.
 */
package net.brinenor.tracking.android;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

final class SessionTracker {
    private Set<Integer> runningActivities = new HashSet<Integer>();
    private long sessionStartTime = 0;

    final void activityStarted(Activity activity) {
        if (activity == null) {
            return;
        }

        // The start time is set only when no activity is running, so switching between activities
        // keeps the original start.
        if (0 == this.runningActivities.size()) {
            sessionStartTime = System.currentTimeMillis();
        } 

        this.runningActivities.add(activity.hashCode());
    }

    // Returns the session length in seconds once the last activity stops, otherwise -1.
    final long activityStopped(Activity activity) {
        if (activity == null) {
            return -1;
        }

        // remove returns false for an activity that was never started, so a stray stop returns -1
        // and does not end the session.
        boolean hasRemoved = this.runningActivities.remove(activity.hashCode());

        if (hasRemoved && 0 == this.runningActivities.size()) {
             // Integer division truncates, e.g. 2999 ms gives 2 seconds.
             return ((System.currentTimeMillis() - this.sessionStartTime) / 1000);
        }

        return -1;
    }
}
