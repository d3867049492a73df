/*
 * Checks the rules the tracking jobs depend on, one area per test. The areas are item price and
 * stock validity, which tracker calls are refused before storage, AppConfig parsing and its
 * one-hour expiry, and how dispatch treats failed Kinesis records. The stored-record size limit,
 * the signed opt-out URL, and DeferredResult's wakeups and timeout are covered too. Tests that
 * touch storage begin with Harness.app, which clears the EventDatabase singleton so row counts
 * start from a fresh database.
 */
package net.brinenor.tracking.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the tracking jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A builder that passes the PRICE rule: sku, JPY currency, and unitPrice, quantity and
     * amountPrice all 1. The tests change one field at a time to see which one fails.
     */
    private static Item.Builder priced() {
        return new Item.Builder().sku("s").currency("JPY").unitPrice(1).quantity(1).amountPrice(1);
    }

    @Test
    public void itemStockAndPriceRulesAndPriceBounds() {
        // The accepted range runs from 0 through 9999999.99. A negative value, 10000000 and NaN
        // are all rejected.
        assertTrue(ConfigLoader.isValidValue(0));
        assertTrue(ConfigLoader.isValidValue(9999999.99));
        assertFalse(ConfigLoader.isValidValue(-0.01));
        assertFalse(ConfigLoader.isValidValue(10000000));
        assertFalse(ConfigLoader.isValidValue(Double.NaN));

        assertTrue(priced().build().isValidFor(Item.ItemKind.PRICE));
        // STOCK needs a stock value: without stock(...) the item fails, stock(0) passes and
        // stock(-1) fails.
        assertFalse(priced().build().isValidFor(Item.ItemKind.STOCK));
        assertTrue(priced().stock(0).build().isValidFor(Item.ItemKind.STOCK));
        assertFalse(priced().stock(-1).build().isValidFor(Item.ItemKind.STOCK));
        assertFalse(new Item.Builder().sku("s").currency("JPY").unitPrice(1).quantity(0).amountPrice(1).build()
                .isValidFor(Item.ItemKind.PRICE));
        assertFalse(new Item.Builder().sku("s").currency("JPY").unitPrice(1).quantity(1).amountPrice(-5).build()
                .isValidFor(Item.ItemKind.PRICE));
        // USD fails the STOCK rule where JPY passes, and the next item fails because it has no
        // sku.
        assertFalse(new Item.Builder().sku("s").currency("USD").unitPrice(1).stock(1).build()
                .isValidFor(Item.ItemKind.STOCK));
        assertFalse(new Item.Builder().currency("JPY").unitPrice(1).stock(1).build().isValidFor(Item.ItemKind.STOCK));
    }

    @Test
    public void refusedCallsStoreNothing() throws Exception {
        // A one-hour dispatch interval means that, within the test, records stay in storage to be
        // counted rather than being sent and deleted.
        Application app = Harness.app(Harness.interval(3600));
        Nex8Tracker tracker = Nex8Tracking.newTracker(app, "key-refusals");
        // Each call breaks one rule: an empty page, a member with no account id, an empty event
        // name, and a parameter with no key. The rest are an empty order id, a negative total, a
        // figure of 10000000, a purchase with no items, a displayed item with no stock, and a cart
        // item with no quantity or amount.
        tracker.pageView("");
        tracker.loggedIn(new Member.Builder().occupation("no account").build());
        tracker.customEvent("");
        tracker.customEvent("event", new CustomParameter.Builder().value("no key").build());
        tracker.boughtItems("", 1, 0, 0, 0, priced().build());
        tracker.boughtItems("order", -1, 0, 0, 0, priced().build());
        tracker.boughtItems("order", 1, 0, 0, 10000000, priced().build());
        tracker.boughtItems("order", 1, 0, 0, 0);
        tracker.displayedItems(priced().build());
        tracker.addedToShippingCart(new Item.Builder().sku("s").currency("JPY").unitPrice(1).build());
        // settle is used instead of await because the check is that nothing ever arrives. It idles
        // the looper for 1.5 s first.
        Harness.settle();
        assertEquals(0, Harness.storedCount());
    }

    @Test
    public void appConfigParsesWholeAnswersOnlyAndExpiresAfterAnHour() throws Exception {
        // An answer without _pp gives null, just like text that is not JSON, so only a complete
        // answer yields a config.
        assertNull(AppConfig.parse("{\"_x\":\"c\",\"_tm\":1,\"_df\":0,\"_op\":0,\"_bo\":0}".getBytes()));
        assertNull(AppConfig.parse("not json".getBytes()));
        AppConfig config = AppConfig.parse(
                "{\"_x\":\"c\",\"_tm\":1,\"_df\":5,\"_op\":2,\"_bo\":1,\"_pp\":1}".getBytes());
        assertEquals("c", config.configId);
        // From the answer, _df 5 becomes offsetSeconds, _op 2 reads as not opted out, _bo 1 as
        // boot opted out, and _pp 1 turns the policy on.
        assertEquals(5, config.offsetSeconds);
        assertFalse(config.optedOut);
        assertTrue(config.bootOptedOut);
        assertTrue(config.isPolicyEnabled());

        boolean atHour;
        boolean pastHour;
        long now;
        // The loop repeats until the wall-clock second is the same before and after both probes,
        // so both stamps rest on one value of now.
        do {
            now = System.currentTimeMillis() / 1000;
            // The stamps are 3600 and 3601 seconds before now plus the 5-second offset. The first
            // is not yet expired and the second is, so expiry begins only past one hour.
            config.timestamp = now + 5 - 3600;
            atHour = config.isExpired();
            config.timestamp = now + 5 - 3601;
            pastHour = config.isExpired();
        } while (now != System.currentTimeMillis() / 1000);
        assertFalse(atHour);
        assertTrue(pastHour);
    }

    /**
     * Inserts raw rows of 'a' bytes straight into the records table, so RecordSaver's size check
     * is bypassed.
     */
    private static void store(Application app, int... sizes) {
        for (int size : sizes) {
            byte[] data = new byte[size];
            Arrays.fill(data, (byte) 'a');
            ContentValues values = new ContentValues();
            values.put("data", data);
            EventDatabase.getInstance(app).getWritableDatabase().insert("records", null, values);
        }
    }

    @Test
    public void dispatchKeepsRecordsOnRetryableErrorsAndDropsAllOnPermanentOnes() throws Exception {
        Application app = Harness.app(Harness.interval(3600));
        EventDispatcher dispatcher = new EventDispatcher(app, new ConfigLoader("key-dispatch", ""));
        // Over the shard's 1 MiB a second: the second record fails alone and is kept.
        store(app, 600 * 1024, 600 * 1024);
        dispatcher.execute();
        assertEquals(1, Harness.storedCount());

        // A record over 1 MiB fails the whole request with ValidationError: every record goes.
        store(app, 10, 1100 * 1024);
        dispatcher.execute();
        assertEquals(0, Harness.storedCount());
    }

    @Test
    public void recordsAreStoredOnlyUnderTheSizeLimit() throws Exception {
        Application app = Harness.app(Harness.interval(3600));
        // The payload plus estimateSize() must stay strictly below 51200 bytes: exactly limit
        // bytes stores nothing, and limit - 1 bytes stores one row.
        int limit = 51200 - QueryBuilder.estimateSize();
        new RecordSaver(app, () -> new byte[limit]).execute();
        assertEquals(0, Harness.storedCount());
        new RecordSaver(app, () -> new byte[limit - 1]).execute();
        assertEquals(1, Harness.storedCount());
    }

    @Test
    public void optOutUrlIsSignedOverItsTrack() throws Exception {
        // The last argument, 60, is the link's lifetime in seconds. Below, _a minus now must land
        // at 59 or 60 to allow for a clock tick.
        Uri url = Uri.parse(Tracking.buildOptoutUrl("app-key", "ad-id", "2.0", 60));
        String track = url.getQueryParameter("_track");
        // _cx must be the unpadded Base64 of a SHA-256 over the raw _track value followed by a
        // fixed string.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((track + "SALT_PLACEHOLDER").getBytes());
        assertEquals(java.util.Base64.getEncoder().withoutPadding().encodeToString(hash), url.getQueryParameter("_cx"));

        // _track is URL-decoded, then Base64-decoded, into a query that carries the signed fields.
        Map<String, String> signed = Harness.decode(new String(
                java.util.Base64.getDecoder().decode(URLDecoder.decode(track, "UTF-8"))));
        assertEquals("app-key", signed.get("_y"));
        assertEquals("ad-id", signed.get("_t"));
        assertEquals("2.0", signed.get("_b"));
        long expires = Long.parseLong(signed.get("_a")) - System.currentTimeMillis() / 1000;
        assertTrue(expires >= 59 && expires <= 60);
    }

    @Test
    public void deferredResultReleasesEveryWaiterAndTimesOutWithoutAResult() throws Exception {
        DeferredResult<String> result = new DeferredResult<String>();
        CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> waitFor(result));
        CompletableFuture<String> second = CompletableFuture.supplyAsync(() -> waitFor(result));
        // The 300 ms pause lets both waiters block in get() before complete runs, so the test
        // covers waking threads that are already waiting.
        Thread.sleep(300);
        result.complete("config");
        assertEquals("config", first.get(5, TimeUnit.SECONDS));
        assertEquals("config", second.get(5, TimeUnit.SECONDS));

        // This result is never completed, so a 50 ms get must end in a TimeoutException rather
        // than a value.
        java.util.concurrent.Future<String> pending = new DeferredResult<String>();
        try {
            pending.get(50, TimeUnit.MILLISECONDS);
            fail("no timeout");
        } catch (TimeoutException expected) {
        }
    }

    /**
     * Wraps the checked exceptions from get() so the call fits supplyAsync's Supplier.
     */
    private static String waitFor(DeferredResult<String> result) {
        try {
            return result.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
