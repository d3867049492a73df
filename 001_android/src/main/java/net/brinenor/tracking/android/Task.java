package net.brinenor.tracking.android;

/**
 * One unit of work that Tracker runs from its queue, one at a time.
 */
interface Task {
    void execute();
}
