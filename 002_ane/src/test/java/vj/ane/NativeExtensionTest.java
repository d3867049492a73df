/*
 * Drives the extension's functions through a fresh AndroidHost per test, as the runtime would, and
 * checks return values, the status events the context keeps, log lines tagged VJ, and the files
 * and dialogs left behind. Teardown hides the waiting dialog and clears both disable flags through
 * NativeExtension's static methods before disposing, so no test starts with another test's dialog
 * or flag setting.
 */
package vj.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Environment;

import com.adobe.fre.FREContext;
import com.amazonaws.services.kinesis.AmazonKinesisClient;

import example.AndroidHost;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.backend.TrackingBackend;

/** Device info, waiting dialog, unique id, session status, billing init and activity lifecycle,
 * called through getFunctions() as the AIR runtime calls them. */
@RunWith(RobolectricTestRunner.class)
public class NativeExtensionTest {
    private AndroidHost host;

    @Before
    public void start() {
        host = new AndroidHost("vj.ane");
    }

    @After
    public void end() {
        NativeExtension.hideWaitingDialog();
        NativeExtension.setWaitingDialogDisabled(false);
        NativeExtension.setWaitingDialogDisabledExt(false);
        host.extension.dispose();
    }

    private String lastEvent() {
        // Events are stored as { level, code }, so this reads "level code" of the newest one; with
        // no events, get(-1) throws IndexOutOfBoundsException.
        String[] event = host.context.getStatusEvents().get(host.context.getStatusEvents().size() - 1);
        return event[0] + " " + event[1];
    }

    /** How many times the extension logged this message. */
    private static int logged(String message) {
        int count = 0;
        // Counts only exact matches among messages logged under the tag VJ, so a message with
        // extra text is not counted.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VJ")) {
            count += item.msg.equals(message) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void deviceInfoIsJsonOfTheBuildFields() throws Exception {
        // GetDeviceInfo returns a JSON string; TIME is a long in Build, so it is compared as its
        // decimal text, and the object must have exactly 17 keys.
        JSONObject info = new JSONObject(host.call("GetDeviceInfo").getAsString());
        assertEquals(Build.MODEL, info.getString("MODEL"));
        assertEquals(String.valueOf(Build.TIME), info.getString("TIME"));
        assertEquals(17, info.length());
    }

    @Test
    public void waitingDialogShowsHidesAndCanBeDisabled() throws Exception {
        host.call("ShowWaitingDialog");
        // Showing must create a ProgressDialog that is already showing; hiding must close that
        // same dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof ProgressDialog && shown.isShowing());
        host.call("HideWaitingDialog");
        assertFalse(shown.isShowing());

        host.call("SetWaitingDialogDisabled", true);
        assertTrue(host.call("GetWaitingDialogDisabled").getAsBool());
        host.call("ShowWaitingDialog");
        // While disabled, ShowWaitingDialog opens no new dialog: the latest dialog is still the
        // hidden one from before.
        assertEquals(shown, ShadowDialog.getLatestDialog());
        assertFalse(shown.isShowing());
    }

    @Test
    public void uniqueIdIsKeptPerName() throws Exception {
        // The id is kept in external storage as "<name>_unique_id.dat", here
        // "player_unique_id.dat"; a name with no file reads back as "0".
        assertNull(host.call("SetUniqueIDToStorage", "player", "u-77"));
        assertEquals("u-77", host.call("GetUniqueIDFromStorage", "player").getAsString());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "player_unique_id.dat").exists());
        assertEquals("0", host.call("GetUniqueIDFromStorage", "stranger").getAsString());
    }

    @Test
    public void sessionStatusOnlyLogs() throws Exception {
        // Only the null return is checked; nothing else is observable here.
        assertNull(host.call("SetSessionStatus", 1));
    }

    @Test
    public void billingInitLogsAndCanMakePurchaseAnswersYes() throws Exception {
        assertNull(host.call("InitInAppBilling", "key"));
        assertTrue(logged("Init InAppBilling: Success") > 0);
        assertNull(host.call("CanMakePurchase", "key"));
        // The answer comes back as an event with level "canMakePurchase" and code "YES", not as a
        // return value.
        assertEquals("canMakePurchase YES", lastEvent());
    }

    @Test
    public void activityLifecycleTracksTheOpenAndTheSession() throws Exception {
        TrackingBackend.start();
        // Counts the stream's records first, so only records sent by this test are read.
        int before = AmazonKinesisClient.records("nextrackstream").size();
        host.call("InitActivityLifecycle");
        // The activity is created, started, resumed, paused and stopped; the lifecycle callbacks
        // must turn this into two tracking records.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        StringBuilder types = new StringBuilder();
        assertTrue(AndroidHost.await(() -> {
            // The text is rebuilt on each poll, so the condition holds only when the new records'
            // _g pairs are exactly 10 then 12, in that order.
            types.setLength(0);
            for (AmazonKinesisClient.StoredRecord record : AmazonKinesisClient.records("nextrackstream")
                    .subList(before, AmazonKinesisClient.records("nextrackstream").size())) {
                for (String pair : new String(record.data).split("&")) {
                    types.append(pair.startsWith("_g=") ? pair + " " : "");
                }
            }
            return types.toString().equals("_g=10 _g=12 ");
        }));
        // One start-session log line shows that the callbacks were registered once, not once per
        // lifecycle step.
        assertEquals("callbacks registered once", 1, logged("nex8 start session."));
    }

    @Test
    public void wrongArgumentCountsAreRefused() throws Exception {
        // Each function given the wrong number of arguments returns null and has no effect: the
        // flag stays false, no id is stored and no event is sent.
        assertNull(host.call("GetDeviceInfo", "extra"));
        assertNull(host.call("SetWaitingDialogDisabled"));
        assertFalse(host.call("GetWaitingDialogDisabled").getAsBool());
        assertNull(host.call("SetUniqueIDToStorage", "lonely"));
        assertEquals("0", host.call("GetUniqueIDFromStorage", "lonely").getAsString());
        assertNull(host.call("GetUniqueIDFromStorage"));
        assertNull(host.call("CanMakePurchase"));
        assertNull(host.call("InitInAppBilling", "a", "b"));
        assertTrue(host.context.getStatusEvents().isEmpty());
    }

    @Test
    public void theTwoWaitingDialogFlagsAreKeptApart() throws Exception {
        // The static setter and the SetWaitingDialogDisabled function keep separate flags. The
        // three checks give true with only the static flag set, false with neither set, and true
        // with only the function's flag set.
        NativeExtension.setWaitingDialogDisabled(true);
        host.call("SetWaitingDialogDisabled", false);
        assertTrue(host.call("GetWaitingDialogDisabled").getAsBool());
        NativeExtension.setWaitingDialogDisabled(false);
        assertFalse(host.call("GetWaitingDialogDisabled").getAsBool());
        host.call("SetWaitingDialogDisabled", true);
        assertTrue(host.call("GetWaitingDialogDisabled").getAsBool());
    }

    @Test
    public void disposeThenCreateContextGivesANewContext() {
        FREContext first = host.context;
        // While a context exists, createContext returns that same context, even for a different
        // type.
        assertEquals(first, host.extension.createContext("again"));
        host.extension.dispose();
        FREContext second = host.extension.createContext("vj.ane");
        assertNotSame(first, second);
        // After dispose, createContext builds a new context and stores it in
        // NativeExtension.context_.
        assertEquals(second, NativeExtension.context_);
    }
}
