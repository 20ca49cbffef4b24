package biz.valdelix.blockpuzzle.bpnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import biz.alrenix.puzzleblock.legend.AppController;
import biz.alrenix.puzzleblock.legend.Harness;
import biz.alrenix.puzzleblock.legend.R;
import biz.valdelix.blockpuzzle.bpnew.model.Board;
import biz.valdelix.blockpuzzle.bpnew.model.Coordinate;
import biz.valdelix.blockpuzzle.bpnew.model.Piece;

import com.android.vending.billing.BillingStandIn;

import java.io.File;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs of bpnew Main, each run from where a user starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainJobsTest {
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void startApp() throws Exception {
        Harness.servers();
        Harness.billing(new BillingStandIn(RuntimeEnvironment.getApplication()));
        if (AppController.instance.config != null) {
            Harness.reset();
        }
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        assertTrue(Harness.idleUntil(() -> new File(main.getFilesDir(), "adv").exists()));
    }

    @Test
    public void packPuzzlesFollowOneAnotherAndKeepProgress() throws Exception {
        assertEquals("#1 Novice", text(R.id.msg));
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("theme", "light").commit();
        solve();
        assertEquals("#2 Novice", text(R.id.msg));
        // The next level is drawn in the "light" theme's textures.
        Bitmap shot = Bitmap.createBitmap(panel().getWidth(), panel().getHeight(), Bitmap.Config.ARGB_8888);
        panel().draw(new Canvas(shot));
        Piece p = panel().level.pieces.get(0);
        int cs = panel().sprites.cellSize;
        assertEquals(0xff, Color.alpha(shot.getPixel((int) panel().offsetX + (p.offsetCol + p.cells.get(0).col) * cs + cs / 2,
                (int) panel().offsetY + (p.offsetRow + p.cells.get(0).row) * cs + cs / 2)));
        assertEquals(1, LevelCache.getInstance(0).getProgress());
        assertTrue(new File(main.getFilesDir(), "game0").exists());

        // A hint, then pause and resume: the same board with the same hint.
        main.findViewById(R.id.help_img).performClick();
        Board before = panel().level;
        byte col = before.pieces.get(0).offsetCol;
        controller.pause().resume();
        assertEquals(1, panel().level.step);
        assertEquals(col, panel().level.pieces.get(0).offsetCol);
        assertEquals("#2 Novice", text(R.id.msg));

        // Next on an unsolved level: locked.
        shadowOf(main).clickMenuItem(3);
        assertEquals("Complete level 2 first.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // An expert level past the bundled chunk comes from the game server; the last one has no next.
        config("LPML", new int[]{9, 9000, 2001, 9, 9, 9, 9, 9, 9});
        choose(new Intent().putExtra("diff", 2).putExtra("levelIndex", 2000));
        assertTrue(Harness.idleUntil(() -> panel().level.level.cellCount == 2000));
        assertEquals("#2001 Expert", text(R.id.msg));
        solve();
        assertEquals(2001, LevelCache.getInstance(2).getProgress());
        assertEquals(main.getString(R.string.no_more_levels), dialogMessage());

        // Server down: the network error, whose button closes the screen.
        System.setProperty("puzzle.game.url", "http://127.0.0.1:9/app/");
        choose(new Intent().putExtra("diff", 1).putExtra("levelIndex", 4000));
        assertTrue(Harness.idleUntil(() -> main.getString(R.string.network_error).equals(dialogMessage())));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void hintsFromStoreTimerRewardsShareAndPurchase() throws Exception {
        SharedPreferences hints = main.getPreferences(Context.MODE_PRIVATE);
        hints.edit().putInt("jwy", 1).commit();
        controller.pause().resume();
        assertEquals("1", text(R.id.help_counter));
        main.findViewById(R.id.help_img).performClick();
        assertEquals(1, panel().level.step);
        assertEquals(0, hints.getInt("jwy", -1));

        // None stored: one timed hint, then the dialog telling when the next comes.
        main.findViewById(R.id.help_img).performClick();
        assertEquals(2, panel().level.step);
        main.findViewById(R.id.help_img).performClick();
        assertEquals(2, panel().level.step);
        assertTrue(dialogMessage().startsWith("Next free hint in"));
        press(AlertDialog.BUTTON_NEUTRAL);

        // Another device installs through this one's share link: the config server's reward is added.
        Map<String, Object> install = new HashMap<>();
        install.put("action", "cfg");
        install.put("addReward", new String[]{AppController.instance.advertisingId, "another-device"});
        HttpURLConnection c = (HttpURLConnection) new URL(Harness.servers().configUrl).openConnection();
        c.setDoOutput(true);
        try (ObjectOutputStream out = new ObjectOutputStream(c.getOutputStream())) {
            out.writeObject(install);
        }
        assertEquals(200, c.getResponseCode());
        main.getSharedPreferences("app_adv", Context.MODE_PRIVATE).edit().putLong("lastUpdateTime", 0).commit();
        controller.pause().resume();
        assertTrue(Harness.idleUntil(() -> AppController.instance.getRewards() == 1));
        controller.pause().resume();
        assertEquals(1, hints.getInt("jwy", -1));
        assertEquals(0, AppController.instance.getRewards());

        // The earn-hints button: the share dialog, whose OK opens the share chooser.
        main.findViewById(R.id.earn_hint_button).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains(AppController.instance.advertisingId));

        // No hints left, timed hints bypassed and sharing off: a buy request to the store, unpaid.
        hints.edit().putInt("jwy", 0).commit();
        config("dahre", true);
        config("HFS", "false");
        main.findViewById(R.id.help_img).performClick();
        ShadowActivity.IntentForResult buy = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("5_hints", buy.intent.getStringExtra("sku"));
        shadowOf(main).receiveResult(buy.intent, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(0, hints.getInt("jwy", -1));

        // An extra pack (difficulty 4): hints are free there, where the same tap above asked to buy.
        choose(new Intent().putExtra("diff", 4));
        main.findViewById(R.id.help_img).performClick();
        assertEquals(1, panel().level.step);
    }

    /** Sets a config value as if the config server had sent it. */
    private static void config(String key, Object value) {
        AppController.instance.config.values.put(key, value);
        AppController.instance.config.save();
    }

    /** Opens the level chooser from the menu and hands its result back. */
    private void choose(Intent result) {
        shadowOf(main).clickMenuItem(4);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DiffActivityNew.class.getName(), request.getComponent().getClassName());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
    }

    private Panel panel() {
        return (Panel) main.findViewById(R.id.panel);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * Finds an exact tiling of the board, places every piece but the first there, puts the first
     * on a free spot and drags it into its place on the panel.
     */
    private void solve() {
        Panel panel = panel();
        Board b = panel.level;
        int n = b.pieces.size();
        int[][] at = new int[n][];
        assertTrue(tile(b, new int[b.level.height][b.level.width], at, 0));
        for (int i = 1; i < n; i++) {
            b.pieces.get(i).offsetCol = (byte) (Board.offsetX + at[i][0]);
            b.pieces.get(i).offsetRow = (byte) (Board.offsetY + at[i][1]);
        }
        Piece first = b.pieces.get(0);
        Set<Integer> taken = new HashSet<>();
        for (int i = 1; i < n; i++) {
            for (Coordinate c : b.pieces.get(i).cells) {
                taken.add((c.row + b.pieces.get(i).offsetRow) * 100 + c.col + b.pieces.get(i).offsetCol);
            }
        }
        spot:
        for (int r = 0; r < AppController.instance.rows; r++) {
            for (int col = 0; col < AppController.instance.columns; col++) {
                for (Coordinate c : first.cells) {
                    int cc = col + c.col, rr = r + c.row;
                    if (cc < 0 || rr < 0 || cc >= AppController.instance.columns || rr >= AppController.instance.rows || taken.contains(rr * 100 + cc)) {
                        continue spot;
                    }
                }
                first.offsetCol = (byte) col;
                first.offsetRow = (byte) r;
                break spot;
            }
        }
        b.rebuildGrid();
        drag(panel, first, Board.offsetX + at[0][0] - first.offsetCol, Board.offsetY + at[0][1] - first.offsetRow);
    }

    /** Drags the piece by whole cells with one press, one move and one release. */
    private static void drag(Panel panel, Piece p, int dc, int dr) {
        int cs = panel.sprites.cellSize;
        float x = panel.offsetX + (p.offsetCol + p.cells.get(0).col + 0.5f) * cs;
        float y = panel.offsetY + (p.offsetRow + p.cells.get(0).row + 0.5f) * cs;
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dc * cs, y + dr * cs, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dc * cs, y + dr * cs, 0));
    }

    /** Exact cover of the grid by the pieces, each origin on the first empty cell in reading order. */
    private static boolean tile(Board b, int[][] grid, int[][] at, int placed) {
        if (placed == at.length) {
            return true;
        }
        int r = 0, c = 0;
        while (grid[r][c] != 0) {
            if (++c == grid[0].length) {
                c = 0;
                r++;
            }
        }
        for (int i = 0; i < at.length; i++) {
            if (at[i] != null || !mark(grid, b.pieces.get(i), c, r, 1)) {
                continue;
            }
            at[i] = new int[]{c, r};
            if (tile(b, grid, at, placed + 1)) {
                return true;
            }
            at[i] = null;
            mark(grid, b.pieces.get(i), c, r, -1);
        }
        return false;
    }

    private static boolean mark(int[][] grid, Piece p, int c, int r, int add) {
        for (Coordinate x : p.cells) {
            int rr = r + x.row, cc = c + x.col;
            if (rr >= grid.length || cc < 0 || cc >= grid[0].length || (add > 0 && grid[rr][cc] != 0)) {
                return false;
            }
        }
        for (Coordinate x : p.cells) {
            grid[r + x.row][c + x.col] += add;
        }
        return true;
    }
}
