/*
 * Robolectric tests of DiffActivity's store handling. One test registers a BillingStandIn service,
 * waits for the bind, then feeds two purchase results with request code 1001 and expects neither
 * to unlock a pack, start an activity or finish the screen. The other test registers no service
 * and checks that a pack row still opens Levels.
 */
package biz.alrenix.puzzleblock.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import biz.valdelix.blockpuzzle.bpnew.PurchaseTest;

import com.android.vending.billing.BillingStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** legend DiffActivity binds the billing stand-in and takes no purchase the store did not sign. */
@RunWith(RobolectricTestRunner.class)
public class DiffActivityBillingTest {

    @Before
    public void setUp() throws Exception {
        // Re-runs AppController init with the config URL pointed at an unreachable address, then
        // drops the file-backed singletons, so no fetched value or earlier test's state reaches
        // these tests.
        Harness.offline();
    }

    @Test
    public void bindsTheStoreAndRefusesAWronglySignedPurchase() throws Exception {
        Harness.billing(new BillingStandIn(RuntimeEnvironment.getApplication()));
        DiffActivity diff = Robolectric.buildActivity(DiffActivity.class).setup().get();
        // The bind completes through the main looper, so it is idled until billingService is set;
        // idleUntil gives up after 200 rounds of 50 ms, about ten seconds, and the next assertion
        // reports that.
        Harness.idleUntil(() -> diff.billingService != null);
        assertNotNull(diff.billingService);

        // Each result is expected to be refused, checked below: no unlock flag set, no activity
        // started, and the chooser still open.
        shadowOf(diff).callOnActivityResult(1001, Activity.RESULT_OK, PurchaseTest.paid("hardest"));
        shadowOf(diff).callOnActivityResult(1001, Activity.RESULT_OK, PurchaseTest.paid("elp"));
        assertFalse(AppController.instance.unlockedHardest || AppController.instance.unlockedElp);
        assertNull(shadowOf(diff).getNextStartedActivity());
        assertFalse(diff.isFinishing());
    }

    @Test
    public void packsStillOpenWithoutTheBillingService() throws Exception {
        DiffActivity diff = Robolectric.buildActivity(DiffActivity.class).setup().get();
        // No billing service is registered in this test, so the row click below runs with
        // billingService null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(diff.billingService);
        shadowOf(diff.getListView()).performItemClick(7);
        Intent levels = shadowOf(diff).getNextStartedActivity();
        assertEquals(Levels.class.getName(), levels.getComponent().getClassName());
        // Row 7 gives diff 7 here, but the mapping is not position-for-position: LegendScreensTest
        // gets diff 1 from row 0 and diff 0 from row 8.
        assertEquals(7, levels.getIntExtra("diff", -1));
    }
}
