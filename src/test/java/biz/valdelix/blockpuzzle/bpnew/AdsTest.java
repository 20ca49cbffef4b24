package biz.valdelix.blockpuzzle.bpnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import biz.alrenix.puzzleblock.legend.AppController;
import biz.alrenix.puzzleblock.legend.Harness;
import biz.alrenix.puzzleblock.legend.R;

import com.android.vending.billing.BillingStandIn;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Banner and interstitial on the ad stand-ins: the interstitial waits out the interval since lsi. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {

    @Before
    public void setUp() throws Exception {
        Harness.offline();
        Harness.servers();
        System.setProperty("puzzle.config.url", "http://127.0.0.1:9/app/");
        Harness.billing(new BillingStandIn(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        AppController.instance.adsRemoved = false;
    }

    @Test
    public void bannerAndThrottledInterstitialReachTheStandIns() throws Exception {
        ActivityController<Main> controller = started();
        Main main = controller.get();
        assertEquals(View.VISIBLE, banner(main).getVisibility());
        assertBarClear(main, main.findViewById(R.id.linearLayout).getTop() + banner(main).getTop());
        InterstitialAd interstitial = interstitial(main);
        assertTrue(Harness.idleUntil(interstitial::isLoaded));

        // Shown 10 s ago: the end of a time attack brings no interstitial.
        SharedPreferences prefs = main.getPreferences(0);
        long recent = System.currentTimeMillis() - 10_000;
        prefs.edit().putLong("lsi", recent).commit();
        shadowOf(main).clickMenuItem(2);
        playTimeAttack(main);
        assertEquals(recent, prefs.getLong("lsi", 0));

        // Longer ago than the interval: it shows, lsi moves on and the next one is loaded.
        prefs.edit().putLong("lsi", recent - AppController.instance.config.getInterstitialInterval()).commit();
        playTimeAttack(main);
        assertTrue(prefs.getLong("lsi", 0) > recent);
        assertTrue(Harness.idleUntil(interstitial::isLoaded));

        // Chartboost does not take the back key, so Main leaves the menu.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void noBannerOrInterstitialOnceAdsAreRemoved() throws Exception {
        AppController.instance.adsRemoved = true;
        Main main = started().get();
        assertEquals(View.GONE, banner(main).getVisibility());
        assertBarClear(main, main.findViewById(R.id.game_frame).getHeight());
        shadowOf(main).clickMenuItem(2);
        playTimeAttack(main);
        assertFalse(main.getPreferences(0).contains("lsi"));
    }

    /** A novice time attack from the menu, left to run out, and its end dialog closed. */
    private static void playTimeAttack(Main main) throws Exception {
        main.findViewById(R.id.button_time_attack).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.time_attack_novice_button).performClick();
        assertTrue(Harness.idleUntil(() -> main.screenState == 4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4).plusSeconds(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.screenState);
    }

    /** Main after the user came back to it, when purchases are read and the banner requested. */
    private static ActivityController<Main> started() throws Exception {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Harness.idleUntil(() -> controller.get().billingService != null);
        controller.pause().resume();
        assertTrue(Harness.idleUntil(() -> controller.get().purchasesLoaded));
        return controller;
    }

    /** The bar with the level label and hint icon lies below the rows TileRenderer fits in its room, and above this line. */
    private static void assertBarClear(Main main, int bottom) {
        View bar = main.findViewById(R.id.level_bar);
        Panel panel = main.findViewById(R.id.panel);
        assertTrue(bar.getTop() >= AppController.instance.rows * panel.sprites.cellSize);
        assertTrue(bar.getBottom() <= bottom);
    }

    private static View banner(Main main) {
        ViewGroup frame = main.findViewById(R.id.linearLayout);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof AdView) {
                return frame.getChildAt(i);
            }
        }
        throw new AssertionError("no banner");
    }

    private static InterstitialAd interstitial(Main main) throws Exception {
        Field field = Main.class.getDeclaredField("interstitial");
        field.setAccessible(true);
        return (InterstitialAd) field.get(main);
    }
}
