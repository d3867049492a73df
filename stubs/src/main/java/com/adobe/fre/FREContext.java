/*
 * Stand-in for the AIR runtime's context (the runtime is a host program, not rebuilt here).
 * The host's part gives the context its activity with setActivity. Each status event is printed
 * and kept, in order, where the host's part reads it with getStatusEvents.
 */
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext {
    private final List<String[]> statusEvents = new ArrayList<String[]>();
    private Activity activity;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** Sends a status event to ActionScript: code is the event's text, level its kind. */
    public void dispatchStatusEventAsync(String code, String level) {
        synchronized (statusEvents) {
            statusEvents.add(new String[] { level, code });
        }
        System.out.println("status event: " + level + " \"" + code + "\"");
    }

    /** The events sent so far, oldest first, each as { level, code }. */
    public List<String[]> getStatusEvents() {
        synchronized (statusEvents) {
            return new ArrayList<String[]>(statusEvents);
        }
    }
}
