/*
 * Exercises Main and DiffActivityNew against a billing service installed with Harness.billing.
 * Restoring reads getPurchases, and buying goes through getBuyIntent and an activity result under
 * request code 1001. Purchase data signed with BAD_SIGNATURE must never unlock a product, credit
 * anything or be consumed. PaidStore extends BillingStandIn by appending owned products to the
 * lists it returns, and it counts reads and consumes, which the tests poll through
 * Harness.idleUntil. resumedWithStore gives each test a Main whose service is bound and whose
 * purchases were loaded after a pause and resume.
 */
package biz.valdelix.blockpuzzle.bpnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import biz.alrenix.puzzleblock.legend.AppController;
import biz.alrenix.puzzleblock.legend.Harness;
import biz.alrenix.puzzleblock.legend.R;

import com.android.vending.billing.BillingStandIn;

import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Buying and restoring through the billing stand-in; nothing unlocks without the store's signature. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest {
    /** A signature of the right form that the store's key did not make. */
    public static final String BAD_SIGNATURE = Base64.getEncoder().encodeToString(new byte[256]);

    /** The store set to paid: these products are owned, each with a wrong signature. */
    public static class PaidStore extends BillingStandIn {
        /**
         * Product ids reported as owned on every read, in this order, each with the same
         * BAD_SIGNATURE.
         */
        private final String[] products;
        /**
         * Counts getPurchases calls, so a test can wait until the store has been queried again
         * after a buy result.
         */
        int reads;
        /**
         * Counts consumePurchase calls; every test that reads it expects 0, since a wrongly signed
         * purchase must not be consumed.
         */
        int consumed;

        public PaidStore(String... products) {
            // The base class keeps the Context to build the PendingIntent in its buy answer.
            super(RuntimeEnvironment.getApplication());
            this.products = products;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // The base answer carries RESPONSE_CODE 0 and three empty lists that are extended in
            // place. The lists stay aligned by index: entry n of the item, data and signature
            // lists describe one purchase.
            Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
            for (String product : products) {
                answer.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(product);
                answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchase(product));
                answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(BAD_SIGNATURE);
            }
            reads++;
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Returns 0 so a consume would succeed; tests check the count, not this result.
            consumed++;
            return 0;
        }
    }

    /**
     * Builds the purchase JSON, e.g. "5_hints" gives
     * {"productId":"5_hints","purchaseToken":"token-5_hints"}.
     */
    public static String purchase(String product) {
        return "{\"productId\":\"" + product + "\",\"purchaseToken\":\"token-" + product + "\"}";
    }

    /** The buy screen's answer when the user paid; the data comes with a wrong signature. */
    public static Intent paid(String product) {
        // RESPONSE_CODE 0 reports a completed purchase, so only the signature check can refuse it.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase(product))
                .putExtra("INAPP_DATA_SIGNATURE", BAD_SIGNATURE);
    }

    @Before
    public void setUp() throws Exception {
        Harness.offline();
    }

    @Test
    public void mainRestoresThroughTheStoreAndRefusesWronglySignedPurchases() throws Exception {
        // Unpaid store: restore reads nothing owned.
        Harness.billing(new BillingStandIn(RuntimeEnvironment.getApplication()));
        // With the unpaid BillingStandIn the restore finds nothing, so ads stay on.
        Main main = resumedWithStore();
        assertNotNull(main.billingService);
        assertFalse(AppController.instance.adsRemoved);

        // Paid for everything, but wrongly signed: nothing is unlocked or consumed.
        PaidStore store = new PaidStore("pdma", "elp", "hardest", "5_hints");
        // A second Main is built after swapping the service, so its restore runs against
        // PaidStore.
        Harness.billing(store);
        Main second = resumedWithStore();
        // All four products are listed as owned, yet none of these flags may be set.
        assertFalse(AppController.instance.adsRemoved || AppController.instance.unlockedElp || AppController.instance.unlockedHardest);
        assertEquals(0, store.consumed);
        // Main's own preference "jwy" stays 0, so the listed 5_hints purchase credited nothing
        // there.
        assertEquals(0, second.getPreferences(Context.MODE_PRIVATE).getInt("jwy", 0));
    }

    @Test
    public void hintsAreBoughtThroughTheStoreAndCheckedOnReturn() throws Exception {
        AppController.instance.config.values.put("dahre", true);
        AppController.instance.config.values.put("HFS", "false");
        PaidStore store = new PaidStore("5_hints");
        Harness.billing(store);
        Main main = resumedWithStore();

        // No hints left: the hint button asks the store for its buy screen.
        main.findViewById(R.id.help_img).performClick();
        // The buy screen is started under 1001, the code that must come back with the result
        // below.
        assertEquals(1001, shadowOf(main).getLastIntentSenderRequest().requestCode);
        // The "sku" extra comes from BillingStandIn's buy intent and shows which product was
        // requested.
        assertEquals("5_hints", shadowOf(main).getNextStartedActivity().getStringExtra("sku"));
        shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK, paid("5_hints"));
        // Waits for a second read and a closed dialog before the checks, so they cannot pass
        // before the result was handled.
        assertTrue(Harness.idleUntil(() -> store.reads == 2 && !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(0, store.consumed);
        assertEquals(0, main.getPreferences(Context.MODE_PRIVATE).getInt("jwy", 0));
    }

    /** Main as it is after the user came back to it: the store bound and read once it is connected. */
    private static Main resumedWithStore() throws Exception {
        // setup() runs create, start and resume.
        org.robolectric.android.controller.ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // The service binds asynchronously; this waits for it, and its result is not asserted.
        Harness.idleUntil(() -> controller.get().billingService != null);
        // Pause then resume is the return to the activity after which purchases are read.
        controller.pause().resume();
        assertTrue(Harness.idleUntil(() -> controller.get().purchasesLoaded));
        return controller.get();
    }

    @Test
    public void aBuyRequestTheStoreAnswersWithAnErrorOpensNothing() throws Exception {
        // Billing unavailable (3): the answer comes without a buy screen.
        Harness.billing(new BillingStandIn(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 3);
                return answer;
            }
        });
        AppController.instance.config.values.put("dahre", true);
        AppController.instance.config.values.put("HFS", "false");
        AppController.instance.config.values.put("sadiff", true);
        Main main = resumedWithStore();
        main.findViewById(R.id.help_img).performClick();
        // No intent sender was started, because the answer held no buy screen.
        assertNull(shadowOf(main).getLastIntentSenderRequest());
        // Main stays on screen state 2 rather than leaving the game.
        assertEquals(2, main.screenState);

        // The same error answer, met through DiffActivityNew's paid pack.
        DiffActivityNew diff = Robolectric.buildActivity(DiffActivityNew.class).setup().get();
        // Picks the row "Novice 2" showing "0 / 500" on tab1, and run() performs the pick.
        DiffActivityNewTest.pick(diff, "tab1", "Novice 2", "0 / 500").run();
        assertNull(shadowOf(diff).getLastIntentSenderRequest());
        assertFalse(diff.isFinishing());
    }

    @Test
    public void mainStaysUsableWithoutTheBillingService() throws Exception {
        // No Harness.billing call here, so the test reaches the path where no billing service is
        // found.
        Main main = Robolectric.buildActivity(Main.class).setup().pause().resume().get();
        // Waits for purchaseServiceMissing and for any dialog it raised to be closed.
        assertTrue(Harness.idleUntil(() -> main.purchaseServiceMissing && !ShadowDialog.getLatestDialog().isShowing()));
        assertFalse(main.purchasesLoaded);
        // The game frame stays visible, so play continues without billing.
        assertEquals(View.VISIBLE, main.findViewById(R.id.game_frame).getVisibility());
        assertEquals(2, main.screenState);
    }

    @Test
    public void paidPackOfDiffActivityNewStaysLockedUnlessTheStoreSigned() throws Exception {
        AppController.instance.config.values.put("sadiff", true);
        Harness.billing(new BillingStandIn(RuntimeEnvironment.getApplication()));
        DiffActivityNew diff = Robolectric.buildActivity(DiffActivityNew.class).setup().get();
        DiffActivityNewTest.pick(diff, "tab1", "Novice 2", "0 / 500").run();
        // Picking the locked pack asks the store to buy it under request code 1001.
        assertEquals(1001, shadowOf(diff).getLastIntentSenderRequest().requestCode);
        assertEquals("easy2", shadowOf(diff).getNextStartedActivity().getStringExtra("sku"));

        // The user leaves the buy screen, then pays but the answer is not signed by the store.
        shadowOf(diff).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        // The cancel above must not end the flow; this paid answer carries BAD_SIGNATURE.
        shadowOf(diff).callOnActivityResult(1001, Activity.RESULT_OK, paid("easy2"));
        assertFalse(AppController.instance.unlockedEasy2);
        // Nothing further is started, so no level of the pack opens.
        assertNull(shadowOf(diff).getNextStartedActivity());
        assertFalse(diff.isFinishing());
    }
}
