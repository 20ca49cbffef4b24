package biz.alrenix.puzzleblock.legend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.IInAppBillingService;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Servers;

/** Shared test set-up: the stand-in servers, billing, waiting for background work, fresh singletons. */
public final class Harness {
    private static Servers servers;

    private Harness() {
    }

    /** Starts the three stand-in servers once per test JVM and points the app at them. */
    public static Servers servers() throws Exception {
        if (servers == null) {
            servers = Servers.start();
        }
        System.setProperty("puzzle.config.url", servers.configUrl);
        System.setProperty("puzzle.game.url", servers.gameUrl);
        System.setProperty("puzzle.profile.url", servers.profileUrl);
        return servers;
    }

    /** Runs the main looper until the condition holds, giving background threads time; false on timeout. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Hands the app this billing service when it binds to the store. */
    public static void billing(IInAppBillingService.Stub service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), service);
    }

    /**
     * Starts a test from fresh singletons with the config server unreachable, so that config values a
     * test sets are not replaced by a fetch.
     */
    public static void offline() throws Exception {
        System.setProperty("puzzle.config.url", "http://127.0.0.1:9/app/");
        AppController.instance.init(RuntimeEnvironment.getApplication());
        reset();
    }

    /** Drops the app's singletons kept from an earlier test, so each test reads its own files. */
    public static void reset() throws Exception {
        clear(biz.alrenix.puzzleblock.legend.model.DataStore.class, "instance");
        clear(ProgressManager.class, "instance");
        clear(biz.valdelix.blockpuzzle.bpnew.model.SaveData.class, "instance");
        ((Map<?, ?>) field(LevelData.class, "cache").get(null)).clear();
        ((Map<?, ?>) field(biz.valdelix.blockpuzzle.bpnew.LevelCache.class, "instances").get(null)).clear();
        java.util.Arrays.fill(biz.valdelix.blockpuzzle.bpnew.LevelCache.levelMaxes, 0);
        for (String player : new String[] {"musicSound", "effectSound", "winSound"}) {
            field(AppController.class, player).set(AppController.instance, null);
        }
        if (AppController.instance.config != null) {
            AppController.instance.config.values.clear();
        }
    }

    private static void clear(Class<?> type, String name) throws Exception {
        field(type, name).set(null, null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
