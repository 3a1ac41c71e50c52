/*
 * Tests how LicenseManager's PurchasesListener records license state in shared preferences after a
 * purchase query, and how CompletionCounter turns two arrivals into a single success or error
 * callback. Both tests log each callback into calls as a space-ended word, so one string
 * comparison checks the order and number of reports.
 */
package app.billing;

import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import de.syrero.android.mindleak.AppHost;
import de.syrero.android.mindleak.Help;
import de.syrero.android.mindleak.util.LicenseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private LicenseManager manager;
    private SharedPreferences prefs;
    private final StringBuilder calls = new StringBuilder();

    @Before
    public void setUp() {
        AppHost.start();
        // The manager needs a real activity. The test then seeds and reads the manager's own
        // preferences, so every assert sees exactly what the listener wrote.
        manager = new LicenseManager(Robolectric.buildActivity(Help.class).create().get());
        prefs = manager.prefs;
    }

    private BillingManager.CompletionCounter counter() {
        // Success appends "success " and failure appends "error " plus the reason, so a run reads
        // as text such as "error first ".
        return new BillingManager.CompletionCounter(() -> calls.append("success "), reason -> calls.append("error ").append(reason).append(' '));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("msg").build();
    }

    @Test
    public void ownedSkuSurvivesTwoFailedChecks() throws Exception {
        prefs.edit().putBoolean("iap_coffee1", true).putString("iap_token_coffee1", "old").apply();
        // only coffee3 comes back, and its signature is refused (no key is made)
        List<Purchase> purchases = Collections.singletonList(new Purchase("{\"productId\":\"coffee3\",\"purchaseToken\":\"t3\"}", "c2ln"));

        for (int check = 1; check <= 3; check++) {
            // Each pass builds a new listener, as a new query would, asking for coffee1, which the
            // result never contains. Passes one and two keep the owned flag and the old token
            // while the miss count goes 1, then 2. On pass three the flag turns false, the token
            // is removed and the count still reads 2.
            manager.new PurchasesListener(new String[] { "coffee1", "coffee3" }, counter()).onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK), purchases);
            assertEquals(check < 3, prefs.getBoolean("iap_coffee1", false));
            assertEquals(Math.min(check, 2), prefs.getInt("iap_count_coffee1", 0));
            assertEquals(check < 3 ? "old" : null, prefs.getString("iap_token_coffee1", null));
        }
        assertFalse(prefs.getBoolean("iap_coffee3", true));
        assertFalse(prefs.contains("iap_count_coffee3"));
        assertEquals("nope", prefs.getString("iap_errorv_coffee3", null));

        // A non-OK response with null purchases leaves the per-SKU entries alone. It stores the
        // response code (2 here) and the debug message under iap_error_inventory and reports a
        // single error through the counter.
        manager.new PurchasesListener(new String[] { "coffee1" }, counter()).onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE), null);
        assertEquals("queryPurchases 2 msg ", prefs.getString("iap_error_inventory", null));
        assertEquals("error IabResult inventoryqp 2 msg ", calls.toString());
    }

    @Test
    public void counterRunsSuccessOnlyAfterBothArrived() {
        BillingManager.CompletionCounter both = counter();
        both.arrive();
        assertEquals("", calls.toString());
        both.arrive();
        // Success already ran after the second arrival, so this later failure adds nothing.
        both.fail("late");
        assertEquals("success ", calls.toString());

        calls.setLength(0);
        BillingManager.CompletionCounter failed = counter();
        failed.arrive();
        // A failure before the second arrival wins: the later arrive and the second fail leave
        // only "error first ".
        failed.fail("first");
        failed.arrive();
        failed.fail("second");
        assertEquals("error first ", calls.toString());
    }
}
