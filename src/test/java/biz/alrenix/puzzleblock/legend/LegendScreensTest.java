/*
 * Robolectric tests drive legend Main and the screens it starts for a result (DiffActivity,
 * Levels, LevelsInf, LevelsUN) against the servers that Harness starts, plus one direct Board
 * test. A screen is opened by taking Main's next started-for-result intent and building that
 * activity from it; back() then hands the child's result to the opener. solve() finds an exact
 * tiling of the current level by backtracking, moves the pieces there and taps one so the panel
 * checks the board. setUp resets the singletons, then waits until the config fetch has stored
 * "now".
 */
package biz.alrenix.puzzleblock.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import biz.alrenix.puzzleblock.legend.model.Board;
import biz.alrenix.puzzleblock.legend.model.Coordinate;
import biz.alrenix.puzzleblock.legend.model.DataStore;
import biz.alrenix.puzzleblock.legend.model.Level;
import biz.alrenix.puzzleblock.legend.model.Piece;
import biz.valdelix.blockpuzzle.bpnew.LevelCache;

import com.android.vending.billing.BillingStandIn;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The previous version's screens as a user reaches them from legend Main (jobs 14-19). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegendScreensTest {
    /**
     * Set by each test before panel(), shot() or solve() run, since all of them read its views.
     */
    private Main main;

    @Before
    public void setUp() throws Exception {
        // The servers' URLs must be in the system properties before init, and reset runs first so
        // init starts from no cached state left by another class.
        Harness.servers();
        Harness.reset();
        AppController.instance.init(RuntimeEnvironment.getApplication());
        // Waiting for "now" means the config fetch has finished, so a value a test puts into
        // config afterwards is not replaced.
        assertTrue(Harness.idleUntil(() -> AppController.instance.config.values.containsKey("now")));
    }

    /** Leaves no pack progress in the singletons for later test classes. */
    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    /** Job 14: the previous-version button opens legend Main; it asks for a mode and plays it. */
    @Test
    public void previousVersionOpensMainWhichPlaysTimeAttack() throws Exception {
        biz.valdelix.blockpuzzle.bpnew.Main launcher = Robolectric.buildActivity(biz.valdelix.blockpuzzle.bpnew.Main.class).setup().get();
        launcher.findViewById(R.id.button_previous_version).performClick();
        // The launcher starts Main with an ordinary start, so its intent is read with
        // getNextStartedActivity rather than the for-result call used by open().
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Main.class.getName(), opened.getComponent().getClassName());
        main = Robolectric.buildActivity(Main.class, opened).setup().get();
        // Main asks for a mode at once by starting DiffActivity for a result; cancelling it leaves
        // the panel without a board.
        DiffActivity diff = open(main, DiffActivity.class);
        shadowOf(main).receiveResult(diff.getIntent(), Activity.RESULT_CANCELED, null);
        assertNull(panel().board);
        shot();

        shadowOf(main).clickMenuItem(1);
        diff = open(main, DiffActivity.class);
        // Row 10 is the mode that is expected to set main.mode to 6.
        pick(diff.getListView(), 10);
        back(main, diff);
        shot();
        // The level arrives from background work, so the looper is idled until the mode and the
        // board are both set.
        assertTrue(Harness.idleUntil(() -> main.mode == 6 && panel().board != null));
        Level first = panel().board.level;
        // A touch above the board picks up nothing.
        assertFalse(touch(10, 1));
        // Each solve loads a new level into the panel, so the level object changes and the toast
        // count rises by one per solve.
        solve();
        assertEquals("Solved: 1", ShadowToast.getTextOfLatestToast());
        assertNotEquals(first, panel().board.level);
        solve();
        assertEquals("Solved: 2", ShadowToast.getTextOfLatestToast());
        // Time-attack levels carry no solution: no hint is offered.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(5).isVisible());

        Bitmap shot = Bitmap.createBitmap(panel().getWidth(), panel().getHeight(), Bitmap.Config.ARGB_8888);
        panel().draw(new Canvas(shot));
        Piece p = panel().board.pieces.get(0);
        // >>> 24 takes the alpha byte of the ARGB pixel under the centre of piece 0's first cell;
        // 0 would mean nothing was drawn there.
        assertNotEquals(0, shot.getPixel((int) x(p), (int) y(p)) >>> 24);
    }

    /** Job 15: DiffActivity lists the packs with their scores and the free-hints label, bound to billing. */
    @Test
    public void diffActivityShowsPacksAndOpensTheirLevels() throws Exception {
        // With freeHints holding "ALL", row 3 is expected to show the Free hints label while row 0
        // hides it.
        AppController.instance.config.values.put("freeHints", new HashSet<>(Collections.singleton("ALL")));
        // Registered before Main is built, so the bind DiffActivity makes receives this service.
        Harness.billing(new BillingStandIn(RuntimeEnvironment.getApplication()));
        main = Robolectric.buildActivity(Main.class).setup().get();
        DiffActivity diff = open(main, DiffActivity.class);
        assertNotNull(diff.billingService);
        ListView list = diff.getListView();
        // Rows used across these tests: 0 (diff 1), 3 (never-ending), 8 (diff 0), 10 (time attack)
        // and 11 (unlimited sizes).
        assertEquals(12, list.getAdapter().getCount());
        View novice = list.getAdapter().getView(0, null, list);
        assertEquals("Novice", text(novice, R.id.TextView01));
        // Nothing is solved yet in this test's files, so Novice reads 0 of its 500 levels.
        assertEquals("0 / 500", text(novice, R.id.TextView02));
        assertEquals(View.GONE, novice.findViewById(R.id.TextViewSmall).getVisibility());
        View never = list.getAdapter().getView(3, null, list);
        assertEquals("Free hints", text(never, R.id.TextViewSmall));
        assertEquals(View.VISIBLE, never.findViewById(R.id.TextViewSmall).getVisibility());

        pick(list, 0);
        Levels levels = open(diff, Levels.class);
        assertEquals(1, levels.getIntent().getIntExtra("diff", -1));
        // Back from the level list keeps the chooser open.
        shadowOf(diff).receiveResult(levels.getIntent(), Activity.RESULT_CANCELED, null);
        assertFalse(diff.isFinishing());
        pick(list, 8);
        // Row 8 opens Levels with diff 0, unlike row 0 which gave diff 1.
        assertEquals(0, open(diff, Levels.class).getIntent().getIntExtra("diff", -1));
    }

    /** Job 16: a level chosen in Levels is played; its solve is saved, submitted and leads on. */
    @Test
    public void levelFromListIsPlayedSavedSubmittedAndLeadsOn() throws Exception {
        new GoogleApiClient(RuntimeEnvironment.getApplication()).connect();
        // The controller is kept so the game can be paused, stopped and destroyed at the end.
        ActivityController<Main> game = Robolectric.buildActivity(Main.class).setup();
        main = game.get();
        DiffActivity diff = open(main, DiffActivity.class);
        pick(diff.getListView(), 0);
        Levels levels = open(diff, Levels.class);
        GridView grid = levels.findViewById(R.id.gridview);
        // GridView children exist only after populateItems, which getChildAt relies on below.
        shadowOf(grid).populateItems();
        pick(grid, 4);
        // A locked cell shows a dialog naming that level and sets no result, so Levels stays open.
        assertEquals("Complete level 4 first.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(levels).getResultIntent());
        pick(grid, 0);
        back(diff, levels);
        back(main, diff);
        // Cell 0 travels back through Levels and DiffActivity to Main, which plays level index 0
        // in mode 2.
        assertEquals(2, main.mode);
        assertEquals(0, panel().board.level.index);
        // Each hint press outlines where one more piece goes.
        Bitmap plain = shot();
        // Menu item 5 is the hint: board.cursor counts the pieces hinted so far, and the drawn
        // window must change.
        shadowOf(main).clickMenuItem(5);
        assertEquals(1, panel().board.cursor);
        assertFalse(plain.sameAs(shot()));

        solve();
        // The solve must leave sh.dat2n1 in the files directory and mark level 0 of pack 1 solved.
        assertTrue(new File(main.getFilesDir(), "sh.dat2n1").exists());
        assertTrue(LevelData.forLevel(main, 1).isSolved(0));
        // One solved level gives a score of 1 on leaderboard_regular.
        assertEquals(1, main.getSharedPreferences("games_scores", Context.MODE_PRIVATE).getLong("leaderboard_regular", 0));
        assertEquals(1, panel().board.level.index);
        // Ten solves in all reach level index 10, which grants the 10-level achievement but leaves
        // the 20-level one unset.
        for (int i = 1; i < 10; i++) {
            solve();
        }
        assertEquals(10, panel().board.level.index);
        assertTrue(main.getSharedPreferences("games_achievements", Context.MODE_PRIVATE).getBoolean("achievement_10_levels", false));
        assertFalse(main.getSharedPreferences("games_achievements", Context.MODE_PRIVATE).contains("achievement_20_levels"));

        shadowOf(main).clickMenuItem(1);
        diff = open(main, DiffActivity.class);
        assertEquals("10 / 500", text(diff.getListView().getAdapter().getView(0, null, diff.getListView()), R.id.TextView02));
        pick(diff.getListView(), 0);
        levels = open(diff, Levels.class);
        grid = levels.findViewById(R.id.gridview);
        shadowOf(grid).populateItems();
        // Solved, open and locked cells look different.
        HashSet<Integer> looks = new HashSet<>();
        // After ten solves, levels 0-9 are solved and 10 is next, so cells 9, 10 and 11 are
        // solved, open and locked; each is drawn into 8x8 pixels and sampled at (2,2), and the
        // three colours must differ.
        for (int i = 9; i < 12; i++) {
            Bitmap cell = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            grid.getChildAt(i).draw(new Canvas(cell));
            looks.add(cell.getPixel(2, 2));
        }
        assertEquals(3, looks.size());
        // Paging ends at the pack's last hundred.
        for (int i = 0; i < 5; i++) {
            levels.findViewById(R.id.next).performClick();
        }
        assertEquals("401 - 500", ((TextView) levels.findViewById(R.id.TextView01)).getText().toString());

        // Solves within five seconds of the last save are on disk too once the game is closed.
        game.pause().stop().destroy();
        // Idling five seconds runs the delayed save; reset then drops cached LevelData so forLevel
        // reads the file, and level 9, the tenth solve, must be there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Harness.reset();
        assertTrue(LevelData.forLevel(main, 1).isSolved(9));
    }

    /** A piece shifted two cells pushes its neighbour on at each step. */
    @Test
    public void shiftPushesNeighbourAtEachStep() {
        Level level = new Level();
        level.width = 2;
        level.height = 1;
        for (int i = 0; i < 2; i++) {
            Piece p = new Piece();
            p.label = i + 1;
            p.cells.add(new Coordinate(0, 0));
            p.col = (byte) i;
            level.pieces.add(p);
        }
        // Pieces sit at columns 0 and 1: step one moves piece 0 to 1 and pushes piece 1 to 2, step
        // two moves piece 0 to 2 and piece 1 to 3, so the neighbour moved at both steps.
        assertTrue(new Board(level).shiftPiece(level.pieces.get(0), 2, 0));
        assertEquals(2, level.pieces.get(0).col);
        assertEquals(3, level.pieces.get(1).col);
    }

    /** Job 17: LevelsInf lists the endless pack from LevelCache; its chosen level is played and moves the pack on. */
    @Test
    public void endlessPackLevelsArePlayedInTurn() throws Exception {
        main = Robolectric.buildActivity(Main.class).setup().get();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals("Endless packs", menu.findItem(2).getTitle().toString());
        for (int i = 0; i < 2; i++) {
            shadowOf(main).clickMenuItem(2);
            LevelsInf inf = open(main, LevelsInf.class);
            GridView grid = inf.findViewById(R.id.gridview);
            shadowOf(grid).populateItems();
            // In round i, levels 0 to i-1 are solved, so cell i+3 is locked and cell i can be
            // played.
            pick(grid, i + 3);
            assertEquals("Complete level " + (i + 3) + " first.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            pick(grid, i);
            back(main, inf);
            assertEquals(4, main.mode);
            assertEquals(i, panel().board.level.index);
            solve();
            assertEquals("Level " + (i + 1) + " completed!", ShadowToast.getTextOfLatestToast());
            assertEquals(i + 1, panel().board.level.index);
            // Each solve moves pack 0's LevelCache progress on by one, to i+1.
            assertEquals(i + 1, LevelCache.getInstance(0).getProgress());
        }
        // Endless-pack progress is expected on disk as game0.
        assertTrue(new File(main.getFilesDir(), "game0").exists());
    }

    /** Job 18: LevelsUN by size: a new level from the server, resume of a saved one, solved counts. */
    @Test
    public void unlimitedPuzzlesResumeOrFetchAndCountSolves() throws Exception {
        ActivityController<Main> game = Robolectric.buildActivity(Main.class).setup();
        main = game.get();
        LevelsUN un = openUnlimited();
        FragmentTabHost host = un.findViewById(android.R.id.tabhost);
        for (int size = 5; size <= 10; size++) {
            assertEquals("" + size, shadowOf(shadowOf(host).getSpecByTag("tab_test" + size)).getIndicatorLabel());
        }
        // An unsolved size shows only its dimensions; a solve count is added later.
        assertEquals("3x6", sizeButton(un, 0).getText().toString());
        sizeButton(un, 0).performClick();
        // A size with no solve fetches a level in the background; LevelsUN finishes once it
        // arrives, and Main plays it in mode 3.
        assertTrue(Harness.idleUntil(un::isFinishing));
        back(main, un);
        Board fetched = panel().board;
        assertEquals(3, main.mode);
        // Five pieces on 3x6 give the ProgressManager key "3x6x5" checked below.
        assertEquals(5, fetched.pieces.size());
        // Pause and resume before reopening; the next press on 3x6 is then expected to offer
        // Resume.
        game.pause().resume();

        un = openUnlimited();
        sizeButton(un, 0).performClick();
        assertEquals("Resume", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        back(main, un);
        // The resumed board must hold every piece at the fetched board's row and column.
        for (int i = 0; i < fetched.pieces.size(); i++) {
            assertEquals(fetched.pieces.get(i).col, panel().board.pieces.get(i).col);
            assertEquals(fetched.pieces.get(i).row, panel().board.pieces.get(i).row);
        }
        solve();
        assertEquals("Puzzle solved!", ShadowToast.getTextOfLatestToast());
        // getCount gives -1 for a size never solved, so 1 here is the first solve.
        assertEquals(1, ProgressManager.getInstance().getCount("3x6x5"));
        assertTrue(new File(main.getFilesDir(), "unp").exists());
        game.pause().resume();

        un = openUnlimited();
        // The solve count, 1, appears on a second line of the button.
        assertEquals("3x6\n1", sizeButton(un, 0).getText().toString());
        // A solved size starts a new puzzle at once.
        sizeButton(un, 0).performClick();
        assertTrue(Harness.idleUntil(un::isFinishing));
        back(main, un);
        // A solved size skips the resume dialog and fetches a fresh, unfinished level.
        assertFalse(panel().board.level.finished);

        // The game URL now points at the unreachable address that Harness.offline uses for config.
        System.setProperty("puzzle.game.url", "http://127.0.0.1:9/app/");
        un = openUnlimited();
        un.<FragmentTabHost>findViewById(android.R.id.tabhost).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Tab 1 holds size 3x7, which has no saved board, so pressing it tries a fetch that fails
        // with a dialog while LevelsUN stays open.
        assertEquals("3x7", sizeButton(un, 0).getText().toString());
        sizeButton(un, 0).performClick();
        assertTrue(Harness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Network error. Check your connection and try again.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        assertFalse(un.isFinishing());
    }

    /** Job 19: never-ending mode from DiffActivity: levels from the game server, progress kept in levd. */
    @Test
    public void neverEndingProgressRisesWithEachSolve() throws Exception {
        System.setProperty("puzzle.game.url", "http://127.0.0.1:9/app/");
        main = Robolectric.buildActivity(Main.class).setup().get();
        DiffActivity diff = open(main, DiffActivity.class);
        pick(diff.getListView(), 3);
        back(main, diff);
        // With the game server unreachable, never-ending mode (row 3) shows only a network error
        // toast.
        assertTrue(Harness.idleUntil(() -> "Network error. Check your connection and try again.".equals(ShadowToast.getTextOfLatestToast())));
        shot();

        // Harness.servers restores the game URL property, so the second attempt reaches the
        // server.
        Harness.servers();
        shadowOf(main).clickMenuItem(1);
        diff = open(main, DiffActivity.class);
        pick(diff.getListView(), 3);
        back(main, diff);
        assertTrue(Harness.idleUntil(() -> panel().board != null));
        for (int i = 1; i <= 2; i++) {
            solve();
            assertEquals("Level " + i + " completed!", ShadowToast.getTextOfLatestToast());
            // The level index after i solves is i.
            assertEquals(i, panel().board.level.index);
        }
        assertTrue(new File(main.getFilesDir(), "levd").exists());
        // Reset drops DataStore, so getProgress reads the two solves back from levd.
        Harness.reset();
        assertEquals(2, DataStore.getInstance().getProgress());
        shadowOf(main).clickMenuItem(1);
        diff = open(main, DiffActivity.class);
        // The never-ending row shows the bare progress, without a total.
        assertEquals("2", text(diff.getListView().getAdapter().getView(3, null, diff.getListView()), R.id.TextView02));
    }

    /**
     * Main menu item 1, then chooser row 11, then the result back to Main, which starts LevelsUN
     * for a result.
     */
    private LevelsUN openUnlimited() {
        shadowOf(main).clickMenuItem(1);
        DiffActivity diff = open(main, DiffActivity.class);
        pick(diff.getListView(), 11);
        back(main, diff);
        return open(main, LevelsUN.class);
    }

    private static TextView sizeButton(LevelsUN un, int i) {
        // The first child of the tab content frame is the current tab's grid; populateItems builds
        // its children so button i can be read.
        GridView grid = (GridView) ((ViewGroup) un.findViewById(R.id.realtabcontent)).getChildAt(0);
        shadowOf(grid).populateItems();
        return (TextView) grid.getChildAt(i);
    }

    /**
     * Takes only intents started for a result, fails if another activity was requested, and builds
     * the new one through setup so it is resumed.
     */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Requires that the child has already finished, then delivers its result code and intent to
     * the opener.
     */
    private static void back(Activity to, Activity from) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /**
     * The position also serves as the item id; the assertion makes a short list fail here instead
     * of clicking nothing.
     */
    private static void pick(AdapterView<?> list, int position) {
        assertTrue(position < list.getAdapter().getCount());
        list.performItemClick(null, position, position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The window drawn as the screen shows it. */
    private Bitmap shot() {
        View root = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        return shot;
    }

    /**
     * Panel is the second child of the first view in the content frame.
     */
    private Panel panel() {
        return (Panel) ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    /** Puts the pieces where they tile the level, then taps one: the panel checks the board on release. */
    private void solve() {
        Board b = panel().board;
        // at holds each piece's row and column offset at at[2i] and at[2i+1], NONE while unplaced;
        // the offsets are relative to level cell (0,0).
        int[] at = new int[b.pieces.size() * 2];
        Arrays.fill(at, NONE);
        assertTrue(fill(b.pieces, new int[b.level.height][b.level.width], at, 0));
        for (int i = 0; i < b.pieces.size(); i++) {
            // Board.originY and Board.originX are added to turn level offsets into board rows and
            // columns.
            b.pieces.get(i).row = (byte) (Board.originY + at[i * 2]);
            b.pieces.get(i).col = (byte) (Board.originX + at[i * 2 + 1]);
        }
        // Row and col were assigned directly, so the board's grid is rebuilt to match before the
        // tap.
        b.rebuildGrid();
        // The tap must pick up piece 0; idling one second then lets the work posted after the
        // release run.
        assertTrue(touch(x(b.pieces.get(0)), y(b.pieces.get(0))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Integer.MIN_VALUE cannot be a real offset, since offsets stay within the level's size.
     */
    private static final int NONE = Integer.MIN_VALUE;

    // Exact cover: the first empty cell in reading order takes a cell of some unplaced piece.
    private static boolean fill(List<Piece> pieces, int[][] grid, int[] at, int placed) {
        if (placed == pieces.size()) {
            return true;
        }
        // cell counts in reading order: row cell / w, column cell % w; with w = 3, cell 4 is row
        // 1, column 1.
        int w = grid[0].length, cell = 0;
        while (cell < grid.length * w && grid[cell / w][cell % w] != 0) {
            cell++;
        }
        // The bound on cell ends the search when no empty cell is left while pieces remain, and
        // the call then returns false.
        for (int i = 0; i < pieces.size() && cell < grid.length * w; i++) {
            for (Coordinate anchor : pieces.get(i).cells) {
                // The offset that lands this anchor cell on the empty cell: empty cell (1,1) with
                // anchor (0,1) gives dr = 1, dc = 0.
                int dr = cell / w - anchor.row, dc = cell % w - anchor.col;
                // Placed pieces are skipped; mark succeeds only if every cell is in bounds and 0,
                // and then writes label i+1.
                if (at[i * 2] == NONE && mark(grid, pieces.get(i), dr, dc, 0, i + 1)) {
                    at[i * 2] = dr;
                    at[i * 2 + 1] = dc;
                    if (fill(pieces, grid, at, placed + 1)) {
                        return true;
                    }
                    // Backtrack: clear the offset and turn the piece's cells from i+1 back to 0
                    // before the next anchor is tried.
                    at[i * 2] = NONE;
                    mark(grid, pieces.get(i), dr, dc, i + 1, 0);
                }
            }
        }
        return false;
    }

    /**
     * Checks every cell before writing any, so a failed placement leaves the grid unchanged;
     * called with (0, i+1) to place a piece and (i+1, 0) to remove it.
     */
    private static boolean mark(int[][] grid, Piece p, int dr, int dc, int from, int to) {
        for (Coordinate k : p.cells) {
            int r = k.row + dr, c = k.col + dc;
            if (r < 0 || c < 0 || r >= grid.length || c >= grid[0].length || grid[r][c] != from) {
                return false;
            }
        }
        for (Coordinate k : p.cells) {
            grid[k.row + dr][k.col + dc] = to;
        }
        return true;
    }

    private float x(Piece p) {
        // Screen x of the centre of the piece's first cell: with offset 10, col 2, cell column 0
        // and block size 40, this is 10 + 2.5 * 40 = 110.
        return panel().offsetX + (p.col + p.cells.get(0).col + 0.5f) * panel().renderer.blockSize;
    }

    private float y(Piece p) {
        // Screen y, worked out the same way from the rows.
        return panel().offsetY + (p.row + p.cells.get(0).row + 0.5f) * panel().renderer.blockSize;
    }

    private boolean touch(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The result is whether the panel handled the down event, which the tests read as a piece
        // being picked up; the up follows 80 ms later at the same point.
        boolean picked = panel().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        panel().dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        return picked;
    }
}
