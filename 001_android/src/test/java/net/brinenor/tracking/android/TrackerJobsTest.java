package net.brinenor.tracking.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerJobsTest {
    @Test
    public void openedAppIsSentWithItsMetadata() throws Exception {
        Application app = Harness.app(Harness.interval(1));
        int before = Harness.sentCount(Harness.STREAM);
        Nex8Tracker tracker = Nex8Tracking.newTracker(app, "key-open");
        tracker.setTrackingMode(TrackingMode.Debug);
        tracker.openedApp();
        Harness.await(() -> Harness.sentCount(Harness.STREAM) > before);
        List<Map<String, String>> sent = Harness.sent(Harness.STREAM, before);
        System.out.println(sent);
        assertEquals("10", sent.get(0).get("_g"));
    }
}
