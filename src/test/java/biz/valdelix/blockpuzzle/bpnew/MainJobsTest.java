/*
 * Runs each job of bpnew Main from the control a user would touch: menu items, buttons, dialog
 * buttons and touch drags on the Panel. Results from pickers are handed back through returnFrom.
 * Before each test Main is started with the harness servers and billing in place, and progress is
 * reset once AppController.instance has a config. The static solve helper, also used by
 * DiffActivityNewTest, finds an exact tiling of the board by backtracking in tile and mark, places
 * all pieces but one, and finishes with a real drag so that Main sees the solve as if it came from
 * a finger. Other helpers read texts, dialog messages and drawn pixels.
 */
package biz.valdelix.blockpuzzle.bpnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import biz.alrenix.puzzleblock.legend.AppController;
import biz.alrenix.puzzleblock.legend.Harness;
import biz.alrenix.puzzleblock.legend.LevelsUN;
import biz.alrenix.puzzleblock.legend.R;
import biz.alrenix.puzzleblock.legend.SavedGame;
import biz.alrenix.puzzleblock.legend.model.DataStore;
import biz.valdelix.blockpuzzle.bpnew.model.Board;
import biz.valdelix.blockpuzzle.bpnew.model.Coordinate;
import biz.valdelix.blockpuzzle.bpnew.model.Level;
import biz.valdelix.blockpuzzle.bpnew.model.Piece;

import com.android.vending.billing.BillingStandIn;

import standin.LevelMaker;

import java.io.File;
import java.time.Duration;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of bpnew Main, each run from where a user starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainJobsTest {
    /**
     * Lifecycle driver of the Main started in startApp; every pause, stop, restart and resume goes
     * through it.
     */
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
        // Setup counts as done only once the "adv" file exists; every test starts from that point.
        assertTrue(Harness.idleUntil(() -> new File(main.getFilesDir(), "adv").exists()));
    }

    @Test
    public void packPuzzlesFollowOneAnotherAndKeepProgress() throws Exception {
        assertEquals("#1 Novice", text(R.id.msg));
        // The theme is set before the solve, so the level Main loads next uses it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("theme", "light").commit();
        solve(panel());
        assertEquals("#2 Novice", text(R.id.msg));
        // The next level is drawn in the "light" theme's textures.
        Bitmap shot = draw();
        Piece p = panel().board.pieces.get(0);
        int cs = panel().sprites.cellSize;
        // This reads the pixel at the centre of the first cell of the first piece: x = offsetX +
        // (offsetCol + cell col) * cellSize + cellSize / 2. With offsetX 10, offsetCol 2, col 0
        // and cellSize 40, that gives x 110. Full alpha there means a texture was drawn.
        assertEquals(0xff, Color.alpha(shot.getPixel((int) panel().offsetX + (p.offsetCol + p.cells.get(0).col) * cs + cs / 2,
                (int) panel().offsetY + (p.offsetRow + p.cells.get(0).row) * cs + cs / 2)));
        // Progress counts solved levels: solving index 0 of difficulty 0 gives 1, just as solving
        // index 2000 gives 2001 further down.
        assertEquals(1, LevelCache.getInstance(0).getProgress());
        assertTrue(new File(main.getFilesDir(), "game0").exists());

        // A hint, then pause and resume: the same board with the same hint.
        main.findViewById(R.id.help_img).performClick();
        // The first piece's column after the hint is compared again after pause and resume.
        byte col = panel().board.pieces.get(0).offsetCol;
        controller.pause().resume();
        assertEquals(1, panel().board.step);
        assertEquals(col, panel().board.pieces.get(0).offsetCol);
        assertEquals("#2 Novice", text(R.id.msg));

        // Next on an unsolved level: locked.
        shadowOf(main).clickMenuItem(3);
        assertEquals("Complete level 2 first.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Next on a level played again, whose next one is open: that next level.
        returnFrom(4, DiffActivityNew.class, new Intent().putExtra("inf", true).putExtra("diff", 0).putExtra("levelIndex", 0));
        // Level 1 was replayed through the chooser; it is solved and level 2 is open, so Next
        // loads "#2 Novice".
        shadowOf(main).clickMenuItem(3);
        assertEquals("#2 Novice", text(R.id.msg));

        // An expert level past the bundled chunk comes from the game server; the last one has no next.
        config("LPML", new int[]{9, 9000, 2001, 9, 9, 9, 9, 9, 9});
        // levelIndex is zero-based, so 2000 is shown as "#2001".
        returnFrom(4, DiffActivityNew.class, new Intent().putExtra("inf", true).putExtra("diff", 2).putExtra("levelIndex", 2000));
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        // Item 3 (Next) is hidden for this level, which matches the "no more levels" message after
        // the solve.
        assertFalse(menu.findItem(3).isVisible());
        assertTrue(Harness.idleUntil(() -> panel().board.level.cellCount == 2000));
        assertEquals("#2001 Expert", text(R.id.msg));
        solve(panel());
        assertEquals(2001, LevelCache.getInstance(2).getProgress());
        assertEquals(main.getString(R.string.no_more_levels), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // A tap on a piece of the solved board does not report the level again.
        drag(panel(), panel().board.pieces.get(0), 0, 0);
        // Null means no alert is showing: the one just dismissed did not come back.
        assertNull(dialogMessage());

        // Solving the last level of the bundled chunk fetches the next chunk.
        returnFrom(4, DiffActivityNew.class, new Intent().putExtra("inf", true).putExtra("diff", 1).putExtra("levelIndex", 1999));
        solve(panel());
        assertTrue(Harness.idleUntil(() -> panel().board.level.cellCount == 2000));
        assertEquals("#2001 Normal", text(R.id.msg));

        // Server down: the network error, whose button closes the screen.
        System.setProperty("puzzle.game.url", "http://127.0.0.1:9/app/");
        // Index 4000 has to come from the game server, and the property above points at an address
        // that does not answer.
        returnFrom(4, DiffActivityNew.class, new Intent().putExtra("inf", true).putExtra("diff", 1).putExtra("levelIndex", 4000));
        assertTrue(Harness.idleUntil(() -> main.getString(R.string.network_error).equals(dialogMessage())));
        // press idles the main looper after the click, so the screen is already closing when the
        // next check runs.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void hintsFromStoreTimerRewardsShareAndPurchase() throws Exception {
        // These are the activity's own preferences; "jwy" holds the stored hint count that
        // help_counter shows.
        SharedPreferences hints = main.getPreferences(Context.MODE_PRIVATE);
        hints.edit().putInt("jwy", 1).commit();
        // Pausing and resuming makes Main show the new count.
        controller.pause().resume();
        assertEquals("1", text(R.id.help_counter));
        Bitmap before = draw();
        main.findViewById(R.id.help_img).performClick();
        assertEquals(1, panel().board.step);
        assertEquals(0, hints.getInt("jwy", -1));
        // The hint changes what is drawn, so the bitmaps taken before and after differ.
        assertFalse(before.sameAs(draw()));

        // None stored: one timed hint, then the dialog telling when the next comes.
        main.findViewById(R.id.help_img).performClick();
        assertEquals(2, panel().board.step);
        // The timed hint was spent on the previous tap: the step stays at 2 and the wait dialog
        // appears instead.
        main.findViewById(R.id.help_img).performClick();
        assertEquals(2, panel().board.step);
        assertTrue(dialogMessage().startsWith("Next free hint in"));
        press(AlertDialog.BUTTON_NEUTRAL);

        // Another device installs through this one's share link: the config server's reward is added.
        Map<String, Object> install = new HashMap<>();
        install.put("action", "cfg");
        // addReward names this device's advertisingId and "another-device"; the whole map is sent
        // as a serialized Java object.
        install.put("addReward", new String[]{AppController.instance.advertisingId, "another-device"});
        HttpURLConnection c = (HttpURLConnection) new URL(Harness.servers().configUrl).openConnection();
        c.setDoOutput(true);
        try (ObjectOutputStream out = new ObjectOutputStream(c.getOutputStream())) {
            out.writeObject(install);
        }
        assertEquals(200, c.getResponseCode());
        // With lastUpdateTime at 0, the following resume fetches the config again, and that fetch
        // brings the reward.
        main.getSharedPreferences("app_adv", Context.MODE_PRIVATE).edit().putLong("lastUpdateTime", 0).commit();
        controller.pause().resume();
        assertTrue(Harness.idleUntil(() -> AppController.instance.getRewards() == 1));
        controller.pause().resume();
        // The second resume turns the reward into a stored hint: "jwy" goes to 1 and the reward
        // count goes back to 0.
        assertEquals(1, hints.getInt("jwy", -1));
        assertEquals(0, AppController.instance.getRewards());

        // The earn-hints button: the share dialog, whose OK opens the share chooser.
        main.findViewById(R.id.earn_hint_button).performClick();
        // OK on the share dialog starts a chooser that wraps a text intent carrying the
        // advertisingId.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains(AppController.instance.advertisingId));

        // No hints left, timed hints bypassed and sharing off: a buy request to the store, unpaid.
        hints.edit().putInt("jwy", 0).commit();
        // config() writes into the live values and saves them, so Main sees them at the next tap
        // without a server round trip.
        config("dahre", true);
        config("HFS", "false");
        main.findViewById(R.id.help_img).performClick();
        ShadowActivity.IntentForResult buy = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("5_hints", buy.intent.getStringExtra("sku"));
        // A cancelled result with RESPONSE_CODE 1 adds nothing, so the count stays at 0.
        shadowOf(main).receiveResult(buy.intent, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(0, hints.getInt("jwy", -1));

        // An extra pack (difficulty 4): hints are free there, where the same tap above asked to buy.
        returnFrom(4, DiffActivityNew.class, new Intent().putExtra("inf", true).putExtra("diff", 4));
        // With difficulty 4 the tap spends a free hint (step 1) instead of starting a purchase.
        main.findViewById(R.id.help_img).performClick();
        assertEquals(1, panel().board.step);
    }

    @Test
    public void timeAttackCountsSolvedLevelsUntilTimeIsUp() throws Exception {
        // Item 2 returns to the menu, where the time-attack button is.
        shadowOf(main).clickMenuItem(2);
        main.findViewById(R.id.button_time_attack).performClick();
        timeAttackDialog(R.id.time_attack_novice_button);
        // A novice run starts at four minutes, shown as "04:00", and hides the hint button.
        assertTrue(Harness.idleUntil(() -> "04:00".equals(text(R.id.msg))));
        assertEquals(View.GONE, main.findViewById(R.id.help_img).getVisibility());
        solve(panel());
        assertEquals("Solved: 1", text(R.id.msg2));
        // Advancing the looper clock by four minutes ends the run without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals("Time is up! 1 puzzles solved in 4 minutes.", dialogMessage());
        // The number solved in the run is kept as the novice timed score.
        assertEquals(1, AppController.instance.getTimedScoreNovice());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.GONE, main.findViewById(R.id.game_frame).getVisibility());

        // Expert from the level chooser's timed row: six minutes, nothing solved.
        returnFrom(4, DiffActivityNew.class, new Intent().putExtra("diff", -1));
        // diff -1, the chooser's timed row, makes Main show the time-attack dialog instead of a
        // level.
        timeAttackDialog(R.id.time_attack_expert_button);
        assertTrue(Harness.idleUntil(() -> "06:00".equals(text(R.id.msg))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertEquals("Time is up! 0 puzzles solved in 6 minutes.", dialogMessage());
        press(AlertDialog.BUTTON_NEGATIVE);

        System.setProperty("puzzle.game.url", "http://127.0.0.1:9/app/");
        main.findViewById(R.id.button_time_attack).performClick();
        timeAttackDialog(R.id.time_attack_normal_button);
        assertTrue(Harness.idleUntil(() -> main.getString(R.string.network_error).equals(dialogMessage())));
        // The fetch fails, so Main stays in state 1, the menu.
        assertEquals(1, main.screenState);
    }

    @Test
    public void pickedLevelAndSavedBoardPlayInStateThreeWithElapsedTime() throws Exception {
        // The fixed seed makes LevelMaker get the same random sequence on every run.
        LevelMaker made = LevelMaker.make(new Random(7), 5, 4, 4, 1);
        // Menu item 6 is the unlimited-puzzle picker; its result carries the level data and the
        // pairs from the same LevelMaker.
        returnFrom(6, LevelsUN.class, new Intent().putExtra("levelData", made.data()).putExtra("sol", made.pairs()));
        assertEquals(3, main.screenState);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // 61 seconds of looper time is shown as minutes and seconds: "01:01".
        assertEquals("01:01", text(R.id.msg));
        Piece p = panel().board.pieces.get(1);
        drag(panel(), p, 0, -1);
        byte row = p.offsetRow;
        controller.pause();
        SavedGame saved = SavedGame.loadGame(5, 4, 4);
        // The save, looked up by 5 by 4 with 4 pieces, holds the elapsed time in milliseconds,
        // within half a second of 61000.
        assertEquals(61000, saved.board.level.count, 500);

        // The saved board handed back: the same pieces, the clock going on from where it stopped.
        controller.resume();
        // Passing "gs" resumes the saved board rather than starting a fresh level.
        returnFrom(6, LevelsUN.class, new Intent().putExtra("gs", saved));
        assertEquals(row, panel().board.pieces.get(1).offsetRow);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // About 61 seconds saved plus 2 more gives "01:03", so the saved time was carried over.
        assertEquals("01:03", text(R.id.msg));

        // Solved: the clock stops, also over a pause, and the save says solved.
        solve(panel());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("01:03", text(R.id.msg));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("01:03", text(R.id.msg));
        assertTrue(SavedGame.loadGame(5, 4, 4).board.level.finished);
    }

    @Test
    public void otherDragModesPushPiecesAllTheWayAndDrawTheLiftedPieceUnderTheFinger() throws Exception {
        // Two upright dominoes, the second one row lower and touching the first on its right.
        int upright = 0;
        while (Level.shapes[upright].length != 3 || Level.shapes[upright][1] != 1 || Level.shapes[upright][2] != 0) upright++;
        returnFrom(6, LevelsUN.class, new Intent().putExtra("levelData", new int[]{2, 2, upright, upright}).putExtra("sol", new byte[]{0, 0, 0, 1}));
        Board b = panel().board;
        Piece first = b.pieces.get(0), second = b.pieces.get(1);
        first.offsetCol = 0;
        first.offsetRow = 0;
        second.offsetCol = 1;
        second.offsetRow = 1;
        // The offsets were set directly, so the board's grid is rebuilt to match them before any
        // drag.
        b.rebuildGrid();

        // Mode 1: moved two cells at once, the first piece pushes the second the whole way.
        panel().dragMode = 1;
        // Dragging the first piece two columns right carries along the second piece, which touches
        // it on the right: 0 becomes 2 and 1 becomes 3.
        drag(panel(), first, 2, 0);
        assertEquals(2, first.offsetCol);
        assertEquals(3, second.offsetCol);

        // Mode 4: held three rows lower, the lifted piece is drawn where the finger is.
        panel().dragMode = 4;
        int cs = panel().sprites.cellSize;
        // The finger goes on the centre of the first piece's column, in row 0.
        float x = panel().offsetX + (first.offsetCol + 0.5f) * cs, y = panel().offsetY + 0.5f * cs;
        long t = SystemClock.uptimeMillis();
        panel().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        panel().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + 3 * cs, 0));
        // Moving the finger three cells down moves the piece to row 3 before any release.
        assertEquals(3, first.offsetRow);
        assertEquals(0xff, Color.alpha(draw().getPixel((int) x, (int) y + 3 * cs)));
        // The release ends the drag, so no touch stays open after the test.
        panel().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + 3 * cs, 0));
    }

    @Test
    public void neverEndingLevelsComeFromTheServerAndRaiseTheProgress() throws Exception {
        System.setProperty("puzzle.game.url", "http://127.0.0.1:9/app/");
        // diff -3 asks for never-ending levels; with the game server down this gives the network
        // error.
        returnFrom(4, DiffActivityNew.class, new Intent().putExtra("diff", -3));
        assertTrue(Harness.idleUntil(() -> main.getString(R.string.network_error).equals(dialogMessage())));
        press(AlertDialog.BUTTON_POSITIVE);

        Harness.servers();
        returnFrom(4, DiffActivityNew.class, new Intent().putExtra("diff", -3));
        assertTrue(Harness.idleUntil(() -> main.screenState == 5));
        assertEquals("#1 Never ending", text(R.id.msg));
        solve(panel());
        assertEquals("#2 Never ending", text(R.id.msg));
        solve(panel());
        assertEquals("#3 Never ending", text(R.id.msg));
        // Two solves raise the stored progress to 2, which is why the title now reads "#3".
        assertEquals(2, DataStore.getInstance().getProgress());
        main.findViewById(R.id.help_img).performClick();
        assertEquals(1, panel().board.step);
        // The bitmap is not checked; the call only makes the board render with its hint.
        draw();
        controller.pause().resume();
        assertEquals("#3 Never ending", text(R.id.msg));
    }

    @Test
    public void menuItemsButtonsAndTheBackKeyInEachState() throws Exception {
        Piece p = panel().board.pieces.get(0);
        byte col = p.offsetCol, row = p.offsetRow;
        // The drag goes upward by the full row count; the next check only needs the row to have
        // changed.
        drag(panel(), p, 0, -AppController.instance.rows);
        assertFalse(row == p.offsetRow);
        // Item 1 puts the piece back where the level started.
        shadowOf(main).clickMenuItem(1);
        assertEquals(col, p.offsetCol);
        assertEquals(row, p.offsetRow);

        // Menu item 5 and the settings button both start SettingsActivity.
        shadowOf(main).clickMenuItem(5);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Back to the menu: the previous version and the promo image.
        shadowOf(main).clickMenuItem(2);
        // In the menu the game frame is gone and the previous-version button shows; that button
        // starts the legend package's Main.
        assertEquals(View.GONE, main.findViewById(R.id.game_frame).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_previous_version).getVisibility());
        main.findViewById(R.id.button_previous_version).performClick();
        assertEquals(biz.alrenix.puzzleblock.legend.Main.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        long t = SystemClock.uptimeMillis();
        // A press on the promo image starts an ACTION_VIEW intent.
        main.findViewById(R.id.hit_ball_img).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        // Back from the menu finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // A pack level: back keeps the level and difficulty and closes.
        Main second = Robolectric.buildActivity(Main.class, new Intent().putExtra("diff", 1)).setup().get();
        // diff 1, taken from the start intent, is the value that ends up in "pref4".
        second.onBackPressed();
        assertTrue(second.isFinishing());
        assertEquals(1, second.getSharedPreferences("pref4", Context.MODE_PRIVATE).getInt("diff", -1));

        // A timed run: back returns to the menu.
        main = Robolectric.buildActivity(Main.class).setup().get();
        // main is now a new activity while controller still drives the first one, so helpers that
        // use controller must not be called after this point.
        main.findViewById(R.id.button_time_attack).performClick();
        timeAttackDialog(R.id.time_attack_novice_button);
        assertTrue(Harness.idleUntil(() -> main.screenState == 4));
        main.onBackPressed();
        assertEquals(1, main.screenState);
        assertFalse(main.isFinishing());
    }

    /** Picks a difficulty in the time-attack dialog. */
    private static void timeAttackDialog(int button) {
        // Checks every shown dialog, not only the latest alert, and clicks the first showing one
        // that has this button.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(button) != null) {
                d.findViewById(button).performClick();
                return;
            }
        }
        throw new AssertionError("no time-attack dialog");
    }

    /** Sets a config value as if the config server had sent it. */
    private static void config(String key, Object value) {
        // Writes into the live values and saves them, so both the running app and a later load()
        // see the value.
        AppController.instance.config.values.put(key, value);
        AppController.instance.config.save();
    }

    /**
     * Opens a picker by its menu item (4 the level chooser, 6 unlimited puzzles) and hands its result
     * back; endless packs come with "inf".
     */
    private void returnFrom(int menuItem, Class<?> picker, Intent result) {
        shadowOf(main).clickMenuItem(menuItem);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), request.getComponent().getClassName());
        // Main is paused and stopped as when the picker covers it, and it gets the result before
        // it restarts, starts and resumes.
        controller.pause().stop();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        controller.restart().start().resume();
    }

    private Bitmap draw() {
        // The bitmap is panel-sized, so pixels can be read at panel coordinates such as offsetX
        // plus cells times cellSize.
        Bitmap shot = Bitmap.createBitmap(panel().getWidth(), panel().getHeight(), Bitmap.Config.ARGB_8888);
        panel().draw(new Canvas(shot));
        return shot;
    }

    private Panel panel() {
        return (Panel) main.findViewById(R.id.panel);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles the main looper so that work posted by the click has run before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when there is no alert or the alert was dismissed, so a test can assert
        // that none is showing.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * Finds an exact tiling of the board, places every piece but the first there, puts the first
     * on a free spot and drags it into its place on the panel.
     */
    static void solve(Panel panel) {
        Board b = panel.board;
        // at[i] receives piece i's origin as {col, row} in board cells.
        int n = b.pieces.size();
        int[][] at = new int[n][];
        assertTrue(tile(b, new int[b.level.height][b.level.width], at, 0));
        for (int i = 1; i < n; i++) {
            // Board.offsetX and Board.offsetY turn a board cell into a panel cell; for example,
            // board column 1 with Board.offsetX 2 gives offsetCol 3.
            b.pieces.get(i).offsetCol = (byte) (Board.offsetX + at[i][0]);
            b.pieces.get(i).offsetRow = (byte) (Board.offsetY + at[i][1]);
        }
        Piece first = b.pieces.get(0);
        // These are the cells held by the placed pieces, keyed as row * 100 + col; row 3, column 7
        // gives 307.
        Set<Integer> taken = new HashSet<>();
        for (int i = 1; i < n; i++) {
            for (Coordinate c : b.pieces.get(i).cells) {
                taken.add((c.row + b.pieces.get(i).offsetRow) * 100 + c.col + b.pieces.get(i).offsetCol);
            }
        }
        // Searches in reading order for a spot where every cell of the first piece lies inside the
        // panel grid and is free, so the piece overlaps nothing before the drag.
        spot:
        for (int r = 0; r < AppController.instance.rows; r++) {
            for (int col = 0; col < AppController.instance.columns; col++) {
                for (Coordinate c : first.cells) {
                    int cc = col + c.col, rr = r + c.row;
                    if (cc < 0 || rr < 0 || cc >= AppController.instance.columns || rr >= AppController.instance.rows || taken.contains(rr * 100 + cc)) {
                        // The label sits on the row loop, so a blocked cell moves the scan on to
                        // the next row, not to the next column.
                        continue spot;
                    }
                }
                first.offsetCol = (byte) col;
                first.offsetRow = (byte) r;
                // break spot leaves both loops at the first spot found; if none is found, the
                // first piece keeps its old offsets.
                break spot;
            }
        }
        // The grid is rebuilt after the direct offset changes so that the drag meets the new
        // occupancy.
        b.rebuildGrid();
        // The drag covers the difference between the piece's place in the tiling, in panel cells,
        // and the free spot it now sits on.
        drag(panel, first, Board.offsetX + at[0][0] - first.offsetCol, Board.offsetY + at[0][1] - first.offsetRow);
    }

    /** Drags the piece by whole cells with one press, one move and one release. */
    private static void drag(Panel panel, Piece p, int dc, int dr) {
        int cs = panel.sprites.cellSize;
        // The press lands on the centre of the piece's first cell, so it hits the piece itself.
        float x = panel.offsetX + (p.offsetCol + p.cells.get(0).col + 0.5f) * cs;
        float y = panel.offsetY + (p.offsetRow + p.cells.get(0).row + 0.5f) * cs;
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A single move by whole cells: with dc 1 and cellSize 40, the finger moves 40 pixels to
        // the right.
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dc * cs, y + dr * cs, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dc * cs, y + dr * cs, 0));
    }

    /** Exact cover of the grid by the pieces, each origin on the first empty cell in reading order. */
    private static boolean tile(Board b, int[][] grid, int[][] at, int placed) {
        if (placed == at.length) {
            return true;
        }
        // Scans row by row for the first empty cell; each remaining piece is then tried with its
        // origin there.
        int r = 0, c = 0;
        while (grid[r][c] != 0) {
            if (++c == grid[0].length) {
                c = 0;
                r++;
            }
        }
        for (int i = 0; i < at.length; i++) {
            // Skips pieces already placed and pieces that do not fit, so each piece is used at
            // most once.
            if (at[i] != null || !mark(grid, b.pieces.get(i), c, r, 1)) {
                continue;
            }
            at[i] = new int[]{c, r};
            if (tile(b, grid, at, placed + 1)) {
                return true;
            }
            // Backtracks: forgets the place and subtracts the cells again, so the grid is as it
            // was before the try.
            at[i] = null;
            mark(grid, b.pieces.get(i), c, r, -1);
        }
        // No unused piece fits at the first empty cell, so the caller goes on to try another piece
        // at its own level.
        return false;
    }

    private static boolean mark(int[][] grid, Piece p, int c, int r, int add) {
        // Every cell is checked before any is written, so a failed placement leaves the grid
        // unchanged; the occupancy test applies only when adding.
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
