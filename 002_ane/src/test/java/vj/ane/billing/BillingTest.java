/*
 * Calls the billing functions through AndroidHost and reads the status events that
 * InAppBillingActivity sends once the host starts the activities each call requested.
 * IabHelper.grantPurchase makes a SKU payable before a purchase flow. Every test that buys also
 * consumes what it bought, because QueryInventoryRemain counts every owned purchase.
 */
package vj.ane.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import example.AndroidHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vj.ane.NativeExtension;
import vj.ane.billing.util.IabHelper;

/** The billing functions: each one starts InAppBillingActivity, which answers with status events. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private AndroidHost host;

    @Before
    public void start() {
        host = new AndroidHost("vj.ane");
    }

    @After
    public void end() {
        host.extension.dispose();
    }

    /** Calls the function, checks that the waiting dialog is off until the activity ends, and returns the new events. */
    private List<String> run(String name, String... args) throws Exception {
        int before = host.context.getStatusEvents().size();
        // Calls the function directly with the given strings as arguments; each billing function
        // returns null and answers only through events.
        assertNull(host.functions.get(name).call(host.context, AndroidHost.objects((Object[]) args)));
        // The waiting dialog is switched off as soon as the function returns. It must be back on
        // once startRequestedActivities has run the activity.
        assertTrue(NativeExtension.getWaitingDialogDisabled());
        host.startRequestedActivities();
        assertFalse(NativeExtension.getWaitingDialogDisabled());
        List<String> events = new ArrayList<String>();
        // Returns only the events added by this call, each as "level code".
        for (String[] event : host.context.getStatusEvents().subList(before, host.context.getStatusEvents().size())) {
            events.add(event[0] + " " + event[1]);
        }
        return events;
    }

    private String[] buy(String sku) throws Exception {
        // Without the grant, the flow fails, as the test below shows. With it, the single event's
        // code is the purchase's eight comma-separated fields.
        IabHelper.grantPurchase(sku);
        List<String> events = run("LaunchPurchaseFlow", "key", sku);
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("preFinishToPurchase "));
        return events.get(0).substring("preFinishToPurchase ".length()).split(",");
    }

    @Test
    public void queryInventoryRemainCountsOwnedPurchases() throws Exception {
        assertEquals("[getTransactionRemain 0]", run("QueryInventoryRemain", "key").toString());
        buy("gem-one");
        buy("gem-two");
        // The count goes from 0 to 2 after two purchases; consuming both leaves none owned for
        // later tests.
        assertEquals("[getTransactionRemain 2]", run("QueryInventoryRemain", "key").toString());
        run("Consume", "key", "gem-one");
        run("Consume", "key", "gem-two");
    }

    @Test
    public void purchaseFailsUnpaidAndSendsTheEightFieldsOncePaid() throws Exception {
        // An unpaid purchase sends failedToPurchase with the code equal to the level.
        assertEquals("[failedToPurchase failedToPurchase]", run("LaunchPurchaseFlow", "key", "gem-bought").toString());
        String[] fields = buy("gem-bought");
        assertEquals(8, fields.length);
        // Fields 0 and 1 are equal, 3 is "0", 4 is the SKU, 5 is a number that the receipt repeats
        // as developerPayload, and 7 is the receipt as Base64 JSON.
        assertEquals(fields[0], fields[1]);
        assertEquals("0", fields[3]);
        assertEquals("gem-bought", fields[4]);
        assertTrue(fields[5].matches("\\d+"));
        JSONObject receipt = new JSONObject(new String(java.util.Base64.getDecoder().decode(fields[7])));
        assertEquals("gem-bought", receipt.getString("productId"));
        assertEquals(fields[5], receipt.getString("developerPayload"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), receipt.getString("packageName"));
        run("Consume", "key", "gem-bought");
    }

    @Test
    public void resumeSendsEachOwnedPurchaseThenCompletes() throws Exception {
        // With nothing owned, the resume sends only its completion event.
        assertEquals("[completeResumeToPurchase completeResumeToPurchase]", run("ResumeToPurchase", "key").toString());
        String[] fields = buy("gem-resumed");
        List<String> events = run("ResumeToPurchase", "key");
        assertEquals(2, events.size());
        // Each owned purchase is resent with the same fields as its purchase event, and the
        // completion event follows it.
        assertEquals("resumeToPurchase " + String.join(",", fields), events.get(0));
        assertEquals("completeResumeToPurchase completeResumeToPurchase", events.get(1));
        run("Consume", "key", "gem-resumed");
    }

    @Test
    public void consumeFailsUnlessOwnedAndThenEndsOwnership() throws Exception {
        // Consuming a SKU that is not owned fails. Consuming an owned one sends
        // postFinishToPurchase with the purchase's fields and drops the owned count to 0.
        assertEquals("[failedToPostFinish failedToPostFinish]", run("Consume", "key", "gem-consumed").toString());
        String[] fields = buy("gem-consumed");
        assertEquals("[postFinishToPurchase " + String.join(",", fields) + "]", run("Consume", "key", "gem-consumed").toString());
        assertEquals("[getTransactionRemain 0]", run("QueryInventoryRemain", "key").toString());
    }

    @Test
    public void wrongArgumentCountStartsNothing() throws Exception {
        // A wrong argument count returns null, starts no activity, sends no event and leaves the
        // waiting dialog flag off.
        assertNull(host.call("LaunchPurchaseFlow", "key"));
        assertNull(host.call("QueryInventoryRemain"));
        assertNull(host.call("Consume", "key"));
        assertNull(host.call("ResumeToPurchase", "key", "extra"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(host.context.getStatusEvents().isEmpty());
        assertFalse(NativeExtension.getWaitingDialogDisabled());
    }

    @Test
    public void failedSetupStillCompletesResume() throws Exception {
        // An empty key makes setup fail, but the resume still sends its completion event.
        assertEquals("[completeResumeToPurchase completeResumeToPurchase]", run("ResumeToPurchase", "").toString());
    }
}
