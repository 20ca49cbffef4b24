/*
 * Starts bpnew Main through Robolectric with the harness servers and a billing service in place,
 * and waits for the "adv" file and the billing binding. It then checks the game frame, a loaded
 * board and the "#1 Novice" title. Next it empties the config values in memory and loads them
 * again, draws the whole window to target/start.png and prints its visible texts. The second test
 * only checks that the game frame still shows when the config URL points at a server that does not
 * answer.
 */
package biz.valdelix.blockpuzzle.bpnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import biz.alrenix.puzzleblock.legend.AppController;
import biz.alrenix.puzzleblock.legend.Harness;

import com.android.vending.billing.BillingStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


/** The start as a user opens the app: the launcher with the first novice level. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherShowsFirstNoviceLevelAndKeepsFetchedConfig() throws Exception {
        // Reset comes first so that progress stored by an earlier test in the same JVM cannot move
        // the title off "#1 Novice".
        Harness.reset();
        Harness.servers();
        // The host's part: the store's billing service answers the app's bind, as on a device.
        Harness.billing(new BillingStandIn(RuntimeEnvironment.getApplication()));
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // idleUntil runs the looper until both conditions hold; if it gives up, its false result
        // fails the test here rather than in a later assertion.
        assertTrue(Harness.idleUntil(() -> new File(main.getFilesDir(), "adv").exists() && main.billingService != null));
        View panel = main.findViewById(biz.alrenix.puzzleblock.legend.R.id.panel);
        assertEquals(View.VISIBLE, main.findViewById(biz.alrenix.puzzleblock.legend.R.id.game_frame).getVisibility());
        assertTrue(((Panel) panel).board.pieces.size() > 0);
        assertEquals("#1 Novice", ((TextView) main.findViewById(biz.alrenix.puzzleblock.legend.R.id.msg)).getText().toString());
        assertTrue(new File(main.getFilesDir(), "adv").exists());

        // A second start reads the saved config back from the file.
        AppController.instance.config.values = new HashMap<>();
        // The values were emptied just above, so a non-null "now" after load() can only come from
        // what was written to storage.
        AppController.instance.config.load();
        assertNotNull(AppController.instance.config.values.get("now"));

        View root = main.getWindow().getDecorView();
        // Under NATIVE graphics mode, drawing the decor view yields real pixels, so the PNG shows
        // the start screen as rendered.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root);
    }

    @Test
    public void startsWithTheConfigServerDown() throws Exception {
        // The property is set before the activity is built so that Main reads it during setup; it
        // stays set for later tests in this JVM.
        System.setProperty("puzzle.config.url", "http://127.0.0.1:9/app/");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(biz.alrenix.puzzleblock.legend.R.id.game_frame).getVisibility());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any of its ancestors is not visible, so a hidden
        // subtree is skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
