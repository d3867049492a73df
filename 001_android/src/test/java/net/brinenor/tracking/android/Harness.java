package net.brinenor.tracking.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.amazonaws.services.kinesis.AmazonKinesisClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.backend.TrackingBackend;

/** Test helper: the app as the host gives it, the backend stand-in, and what reached Kinesis. */
final class Harness {
    static final String STREAM = "nextrackstream";

    private Harness() {}

    /** The app with its manifest meta-data, the backend started, and a fresh event database. */
    static Application app(Bundle metaData) throws Exception {
        TrackingBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        Field instance = EventDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return app;
    }

    /** Meta-data with a dispatch interval, in seconds. */
    static Bundle interval(int seconds) {
        Bundle metaData = new Bundle();
        metaData.putInt("net.brinenor.tracking.android.DISPATCH_INTERVAL", seconds);
        return metaData;
    }

    /** Runs the main looper, as the app's main thread would, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Lets queued work run for a while, for checks that something does not happen. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits for the first record with event type g sent to the stream from index from on. */
    static Map<String, String> awaitSent(String stream, int from, String g) throws Exception {
        List<Map<String, String>> found = new ArrayList<>();
        await(() -> {
            try {
                for (Map<String, String> query : sent(stream, from)) {
                    if (g.equals(query.get("_g"))) {
                        found.add(query);
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return found.get(0);
    }

    static int sentCount(String stream) {
        return AmazonKinesisClient.records(stream).size();
    }

    /** The records that reached the stream from index from on, each decoded as its query. */
    static List<Map<String, String>> sent(String stream, int from) throws Exception {
        List<Map<String, String>> queries = new ArrayList<>();
        List<AmazonKinesisClient.StoredRecord> records = AmazonKinesisClient.records(stream);
        for (AmazonKinesisClient.StoredRecord record : records.subList(from, records.size())) {
            queries.add(decode(new String(record.data, "UTF-8")));
        }
        return queries;
    }

    /** A query as a map; a repeated key keeps each value, joined with ",". */
    static Map<String, String> decode(String query) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8");
            String value = java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.merge(key, value, (a, b) -> a + "," + b);
        }
        return params;
    }

    static int storedCount() {
        try (Cursor cursor = EventDatabase.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase().rawQuery("SELECT COUNT(*) FROM records", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
