package biz.alrenix.puzzleblock.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import biz.valdelix.blockpuzzle.bpnew.Main;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** An install referrer earns a hint: kept on receipt, sent with the next config fetch, credited back. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

    @Test
    public void referrerIsKeptHandedOnAndEarnsAHintOnce() throws Exception {
        Harness.servers();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences adv = app.getSharedPreferences("app_adv", Context.MODE_PRIVATE);
        // A link this device shared itself, so that the reward comes back to it.
        String id = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();

        // A referrer that does not decode keeps nothing but is still handed on.
        refer(app, "id%zz");
        assertEquals("", adv.getString("id1", ""));
        assertEquals("id%zz", app.getSharedPreferences("appbrain_referrer", Context.MODE_PRIVATE).getString("referrer", ""));

        // Received on install, before the first start.
        refer(app, URLEncoder.encode("id=" + id + "&s=3", "UTF-8"));
        assertEquals(id, adv.getString("id1", ""));
        ActivityController<Main> game = Robolectric.buildActivity(Main.class).setup();
        assertTrue(Harness.idleUntil(() -> AppController.instance.config.isReferralRewardEnabled()));
        game.pause().resume();
        assertTrue(Harness.idleUntil(() -> adv.getString("id1", "").isEmpty()));
        game.pause().resume();
        assertEquals(0, AppController.instance.getRewards());
        assertEquals(1, game.get().getPreferences(Context.MODE_PRIVATE).getInt("jwy", 0));

        // A second referral of the same installer earns nothing more.
        refer(app, URLEncoder.encode("id=another-device&s=3", "UTF-8"));
        game.pause().resume();
        assertTrue(Harness.idleUntil(() -> adv.getString("id1", "").isEmpty()));
        game.pause().resume();
        assertEquals(1, game.get().getPreferences(Context.MODE_PRIVATE).getInt("jwy", 0));
    }

    private static void refer(Application app, String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
