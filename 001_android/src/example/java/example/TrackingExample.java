/*
 * Runs one full tracking session under Robolectric against the backend stub, then prints every
 * record that reached the "nextrackstream" stream, one URL-decoded query pair per line. The
 * tracker is put in debug mode, then it opens the app, starts a session, views a page, searches,
 * buys two items and ends the session. The library delivers its callbacks on the main thread, so
 * the test idles the main looper itself while it waits. It stops waiting at five records or after
 * 20 seconds, whichever comes first.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.amazonaws.services.kinesis.AmazonKinesisClient;

import java.net.URLDecoder;

import net.brinenor.tracking.android.Item;
import net.brinenor.tracking.android.Nex8Tracker;
import net.brinenor.tracking.android.Nex8Tracking;
import net.brinenor.tracking.android.TrackingMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.backend.TrackingBackend;

/**
 * The library's example, with Robolectric as the Android host: an app tracks a session in which
 * it views a page, searches and buys two items, then prints what reached the Kinesis stream.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {
    @Test
    public void run() throws Exception {
        TrackingBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so startSession and
        // endSession get a live activity.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        Nex8Tracker tracker = Nex8Tracking.newTracker(app, "example-app-key");
        tracker.setTrackingMode(TrackingMode.Debug);
        tracker.openedApp();
        tracker.startSession(activity.get());
        tracker.pageView("example://top");
        tracker.searchedItems("blue shirt");
        // Each amountPrice is unitPrice times quantity: 1200 × 2 = 2400 for the shirt, 800 × 1 =
        // 800 for the cap.
        Item shirt = new Item.Builder().sku("shirt-1").name("Blue shirt").currency("JPY")
                .unitPrice(1200).quantity(2).amountPrice(2400).build();
        Item cap = new Item.Builder().sku("cap-7").name("Cap").currency("JPY")
                .unitPrice(800).quantity(1).amountPrice(800).build();
        // The four figures after the order id go in the same order that the purchase test checks
        // as _ez, _ed, _ef and _et.
        tracker.boughtItems("order-1001", 3300, 100, 500, 300, shirt, cap);
        Thread.sleep(1000);
        tracker.endSession(activity.get());

        // The main thread delivers the library's callbacks; the close event sends at once.
        long end = System.currentTimeMillis() + 20000;
        // Five is one record for each event this run produces: the open, the page view, the
        // search, the purchase and the session close.
        while (AmazonKinesisClient.records("nextrackstream").size() < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (AmazonKinesisClient.StoredRecord record : AmazonKinesisClient.records("nextrackstream")) {
            System.out.println("record " + record.sequenceNumber + " (partition key " + record.partitionKey + "):");
            // A record's body is a UTF-8 query string. Splitting on "&" gives key=value pairs, and
            // each pair is decoded whole, so the "=" still shows.
            for (String pair : new String(record.data, "UTF-8").split("&")) {
                System.out.println("    " + URLDecoder.decode(pair, "UTF-8"));
            }
        }
    }
}
