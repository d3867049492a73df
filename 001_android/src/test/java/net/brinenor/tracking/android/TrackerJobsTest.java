/*
 * Drives each public tracker job the way an app would, starting from Nex8Tracking.newTracker and
 * running against the backend stub. Each test checks the query that reaches the Kinesis stream, or
 * what the app's Android side receives. tracker() resets the app and event database and notes the
 * stream's current size, so sent() only sees records made afterwards and finds one by its _g event
 * type. Tests that wait for sent records use a one-second dispatch interval. Tests that count
 * stored rows or expect nothing sent use 3600 seconds. Main-thread callbacks run only while
 * Harness idles the looper.
 */
package net.brinenor.tracking.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.backend.TrackingBackend;

/** One test a job, from Nex8Tracking.newTracker as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class TrackerJobsTest {
    private static final String STREAM = Harness.STREAM;
    private Application app;
    /**
     * The stream's size when this test's tracker was made; earlier records are skipped from this
     * index on.
     */
    private int before;

    private Nex8Tracker tracker(String appKey, Bundle metaData) throws Exception {
        app = Harness.app(metaData);
        before = Harness.sentCount(STREAM);
        return Nex8Tracking.newTracker(app, appKey);
    }

    private Map<String, String> sent(String g) throws Exception {
        return Harness.awaitSent(STREAM, before, g);
    }

    /**
     * _item and _cp values are Base64 query fragments, decoded here so they can be compared as
     * text.
     */
    private static String decodeBase64(String value) {
        return new String(Base64.decode(value, Base64.DEFAULT));
    }

    @Test
    public void openedAppClearsTheFirstOpenAndOpensTheInstallUrlWhenBootOptedOut() throws Exception {
        // The stub answers this key with boot opt-out set, which is the case in which openedApp
        // opens the install URL.
        TrackingBackend.start().setBootOptedOut("key-open", true);
        Nex8Tracker tracker = tracker("key-open", Harness.interval(1));
        tracker.openedApp();
        Map<String, String> opened = sent("10");
        assertNotNull(opened.get("_j"));
        assertEquals("00000000-0000-0000-0000-000000000000", opened.get("_t"));
        assertNotNull(opened.get("_c"));
        assertNotNull(opened.get("_k"));
        // The first open clears the first-open flag, which is why the second openedApp below opens
        // no install URL.
        assertFalse(ConfigRequest.isFirstOpen(app));
        // The install URL comes through a main-thread callback, so the test must idle the looper
        // before it shows up.
        Harness.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("in.tracking.example", install.getData().getHost());

        tracker.openedApp();
        Harness.settle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // With limit ad tracking on, the id lookup fails and no install URL is opened.
        new OpenUrlCallback((DefaultTracker) tracker).onResult(null, new IllegalStateException("Limit ad tracking"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void endOfTheLastActivitySendsTheCloseEventAtOnce() throws Exception {
        // With a one-hour interval, the single record that reaches the stream must be the close
        // event, sent at once.
        Nex8Tracker tracker = tracker("key-session", Harness.interval(3600));
        Activity first = Robolectric.buildActivity(Activity.class).get();
        Activity second = Robolectric.buildActivity(Activity.class).get();
        tracker.startSession(first);
        tracker.startSession(second);
        // Ending the first activity while the second is still started is not the end of the
        // session. Only endSession(second) produces the close.
        tracker.endSession(first);
        tracker.endSession(second);
        Map<String, String> closed = sent("12");
        assertEquals("0", closed.get("_q"));
        assertEquals(1, Harness.sent(STREAM, before).size());
    }

    @Test
    public void membersAreSentWithTheHashedAccountId() throws Exception {
        Nex8Tracker tracker = tracker("key-member", Harness.interval(1));
        // Female is sent as "2". This member has no generation or account id, so _gn and _ac are
        // absent.
        tracker.registeredMember(new Member.Builder().sex(Member.Sex.Female).occupation("engineer").build());
        // Thirties is sent as "30". The account id travels only as Hashing.sha256Hex of the raw
        // id.
        tracker.loggedIn(new Member.Builder().generation(Member.Generation.Thirties).birthTime(19900101)
                .residence("Tokyo").accountId("user-42").build());
        Map<String, String> registered = sent("20");
        assertEquals("2", registered.get("_sx"));
        assertEquals("engineer", registered.get("_oc"));
        assertFalse(registered.containsKey("_gn"));
        assertFalse(registered.containsKey("_ac"));
        Map<String, String> loggedIn = sent("21");
        assertEquals("30", loggedIn.get("_gn"));
        assertEquals("19900101", loggedIn.get("_bt"));
        assertEquals("Tokyo", loggedIn.get("_pf"));
        assertEquals(Hashing.sha256Hex("user-42"), loggedIn.get("_ac"));
    }

    @Test
    public void pageView() throws Exception {
        tracker("key-page", Harness.interval(1)).pageView("app://items/7");
        assertEquals("app://items/7", sent("13").get("_sc"));
    }

    @Test
    public void displayedAndCartItemsAreSentEncoded() throws Exception {
        Nex8Tracker tracker = tracker("key-items", Harness.interval(1));
        // A displayed item carries sku, stock, unit price and currency. A cart item carries
        // quantity and amount instead of stock. Prices appear as doubles, so 100 becomes "100.0".
        tracker.displayedItems(new Item.Builder().sku("s1").currency("JPY").unitPrice(100).stock(0).build());
        tracker.addedToShippingCart(new Item.Builder().sku("s2").currency("JPY").unitPrice(50).quantity(3)
                .amountPrice(150).build());
        assertEquals("_es=s1&_est=0&_eup=100.0&_ecy=JPY", decodeBase64(sent("101").get("_item")));
        assertEquals("_es=s2&_eq=3&_ea=150.0&_eup=50.0&_ecy=JPY", decodeBase64(sent("102").get("_item")));
    }

    @Test
    public void purchaseCarriesTheOrderTotals() throws Exception {
        Item item = new Item.Builder().sku("s3").currency("JPY").unitPrice(10).quantity(1).amountPrice(10).build();
        // Passing the same item twice gives two _item entries, which Harness.decode joins with
        // ",", hence the count of 2.
        tracker("key-purchase", Harness.interval(1)).boughtItems("order-9", 1000, 10, 20, 30, item, item);
        Map<String, String> bought = sent("105");
        assertEquals("order-9", bought.get("_eo"));
        assertEquals("1000.0", bought.get("_ez"));
        assertEquals("10.0", bought.get("_ed"));
        assertEquals("20.0", bought.get("_ef"));
        assertEquals("30.0", bought.get("_et"));
        assertEquals(2, bought.get("_item").split(",").length);
    }

    @Test
    public void search() throws Exception {
        tracker("key-search", Harness.interval(1)).searchedItems("red shoes");
        assertEquals("red shoes", sent("106").get("_ek"));
    }

    @Test
    public void customEventParametersAreEncodedPairs() throws Exception {
        // A parameter with no value is still sent, as "bonus=", in the order it was given.
        tracker("key-custom", Harness.interval(1)).customEvent("levelUp",
                new CustomParameter.Builder().key("level").value("5").build(),
                new CustomParameter.Builder().key("bonus").build());
        Map<String, String> custom = sent("30");
        assertEquals("levelUp", custom.get("_z"));
        String[] params = custom.get("_cp").split(",");
        assertEquals("level=5", decodeBase64(params[0]));
        assertEquals("bonus=", decodeBase64(params[1]));
    }

    @Test
    public void openPlanStoresNothingButTheOpen() throws Exception {
        // Under the open plan the page view, search and custom event are refused. The test waits
        // for the single open row, then settles to make sure no further row appears.
        TrackingBackend.start().setOpenPlan("key-open-plan", true);
        Nex8Tracker tracker = tracker("key-open-plan", Harness.interval(3600));
        tracker.pageView("app://x");
        tracker.searchedItems("x");
        tracker.customEvent("x");
        tracker.openedApp();
        Harness.await(() -> Harness.storedCount() == 1);
        Harness.settle();
        assertEquals(1, Harness.storedCount());
    }

    @Test
    public void trackingModeTurnsTheDebugLogOnAndOff() throws Exception {
        Nex8Tracker tracker = tracker("key-mode", Harness.interval(3600));
        // Only the message logged after switching back to Debug should appear under the tag.
        tracker.setTrackingMode(TrackingMode.Release);
        Logger.logDebug("hidden");
        tracker.setTrackingMode(TrackingMode.Debug);
        Logger.logDebug("shown");
        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("nex8tracking")) {
            logged.append(item.msg).append('\n');
        }
        assertEquals("shown\n", logged.toString());
    }

    @Test
    public void optOutOpensTheSignedUrlAndThenDispatchDropsRecords() throws Exception {
        Nex8Tracker tracker = tracker("key-opt-out", Harness.interval(3600));
        tracker.pageView("app://before");
        // The page view must be stored before the opt-out, so the later dispatch has a row to
        // drop.
        Harness.await(() -> Harness.storedCount() == 1);
        tracker.optOutTracking();
        Harness.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Uri optOut = shadowOf(app).getNextStartedActivity().getData();
        // Stripped of its query, the opened link must be the opt-out endpoint.
        assertEquals("https://tracking.example/optout", optOut.buildUpon().clearQuery().build().toString());
        // The browser opens it.
        HttpURLConnection page = (HttpURLConnection) new URL(optOut.toString()).openConnection();
        assertEquals(200, page.getResponseCode());
        page.disconnect();

        // The next start loads the config anew, which now says opted out.
        new EventDispatcher(app, new ConfigLoader("key-opt-out", "")).execute();
        // The row is deleted without being sent: storage is empty and the stream's size has not
        // moved.
        assertEquals(0, Harness.storedCount());
        assertEquals(before, Harness.sentCount(STREAM));
    }

    @Test
    public void optOutUrlGoesToTheCallback() throws Exception {
        AtomicReference<String> url = new AtomicReference<>();
        // The URL reaches the callback on the main thread, so await idles the looper until it is
        // set.
        tracker("key-opt-out-url", Harness.interval(3600)).getOptOutURL(url::set);
        Harness.await(() -> url.get() != null);
        Uri uri = Uri.parse(url.get());
        assertEquals("tracking.example", uri.getHost());
        assertNotNull(uri.getQueryParameter("_track"));
        assertNotNull(uri.getQueryParameter("_cx"));
    }

    @Test
    public void installReferrerIsSentOnceAndMarkedSent() throws Exception {
        Nex8Tracker tracker = tracker("key-referrer", Harness.interval(1));
        // The broadcast's referrer extra is what arrives as _rr on the install event, "2".
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad");
        new InstallReceiver().onReceive(app, broadcast);
        assertEquals("utm_source=ad", sent("2").get("_rr"));
        assertTrue(ConfigRequest.isReferrerSent(app));

        // A second broadcast and an open follow. Waiting for the open record, then settling, gives
        // any second install time to show before counting, and exactly one must be found.
        new InstallReceiver().onReceive(app, broadcast);
        tracker.openedApp();
        sent("10");
        Harness.settle();
        int installs = 0;
        for (Map<String, String> query : Harness.sent(STREAM, before)) {
            installs += "2".equals(query.get("_g")) ? 1 : 0;
        }
        assertEquals(1, installs);
    }

    @Test
    public void dispatchIntervalFromMetaDataSendsAndDeletes() throws Exception {
        Bundle metaData = Harness.interval(1);
        // The DEV flag sends records to nextrackstream-dev instead. With a one-second interval,
        // storage then empties once they are sent.
        metaData.putBoolean("net.brinenor.tracking.android.DEV", true);
        Nex8Tracker tracker = tracker("key-interval", metaData);
        int devBefore = Harness.sentCount("nextrackstream-dev");
        tracker.searchedItems("dev");
        assertEquals("dev", Harness.awaitSent("nextrackstream-dev", devBefore, "106").get("_ek"));
        Harness.await(() -> Harness.storedCount() == 0);
    }
}
