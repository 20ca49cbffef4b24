package biz.valdelix.blockpuzzle.bpnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import biz.alrenix.puzzleblock.legend.Harness;
import biz.alrenix.puzzleblock.legend.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Play Games on its stand-in: the buttons sign in or open its screens; scores go both ways. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayGamesTest {

    @Before
    public void setUp() throws Exception {
        Harness.offline();
    }

    /** Leaves no progress behind for tests that read it without a reset. */
    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    @Test
    public void buttonsSignInThenOpenScreensAndScoresGoBothWays() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences scores = app.getSharedPreferences("games_scores", Context.MODE_PRIVATE);
        // The player's best on the service, from another device: 150 normal levels.
        scores.edit().putLong(app.getString(R.string.leaderboard_medium_), 150).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertFalse(main.u());

        // Signed out, the achievements button signs in; the own scores are then loaded.
        main.findViewById(R.id.ach_button).performClick();
        assertTrue(main.u());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(Harness.idleUntil(() -> LevelCache.levelMaxes[1] == 150));
        assertEquals(0, LevelCache.levelMaxes[0]);

        // Signed in, both buttons open the service's screens.
        main.findViewById(R.id.score_button).performClick();
        IntentForResult screen = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("stubs.games.SHOW_LEADERBOARDS", screen.intent.getAction());
        assertEquals(5001, screen.requestCode);
        main.findViewById(R.id.ach_button).performClick();
        assertEquals("stubs.games.SHOW_ACHIEVEMENTS", shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // A solved novice level is submitted; with the 150 loaded the 100-level achievement too.
        solve(main);
        assertEquals(1, scores.getLong(app.getString(R.string.leaderboard_easy_), 0));
        SharedPreferences achievements = app.getSharedPreferences("games_achievements", Context.MODE_PRIVATE);
        assertTrue(achievements.getBoolean(app.getString(R.string.achievement_100_levels), false));
        assertFalse(achievements.contains(app.getString(R.string.achievement_200_levels)));
    }

    /** The pieces laid where the level's solution puts them, and the last one tapped into place. */
    private static void solve(Main main) {
        Panel panel = main.findViewById(R.id.panel);
        byte[] solution = panel.board.level.savedOrder;
        for (int i = 0; i < panel.board.pieces.size(); i++) {
            panel.board.pieces.get(i).offsetCol = (byte) (solution[i * 2 + 1] + biz.valdelix.blockpuzzle.bpnew.model.Board.offsetX);
            panel.board.pieces.get(i).offsetRow = (byte) (solution[i * 2] + biz.valdelix.blockpuzzle.bpnew.model.Board.offsetY);
        }
        panel.board.rebuildGrid();
        biz.valdelix.blockpuzzle.bpnew.model.Piece last = panel.board.pieces.get(panel.board.pieces.size() - 1);
        float x = panel.offsetX + (last.offsetCol + last.cells.get(0).col + 0.5f) * panel.sprites.cellSize;
        float y = panel.offsetY + (last.offsetRow + last.cells.get(0).row + 0.5f) * panel.sprites.cellSize;
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }
}
