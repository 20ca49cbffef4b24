/*
 * Drives the level chooser the way a user does: Main's menu item 4 starts DiffActivityNew for a
 * result, and a row there starts a level list (Levels or LevelsInf) for a result. Each chosen
 * level then travels back through DiffActivityNew to Main. The helpers keep Android's order: Main
 * is paused and stopped while a child is open, and it receives the result before it restarts and
 * resumes. The tests check row texts, whether tabs appear, the remembered tab, the locked-level
 * dialog, and the screen state and title Main shows for each kind of pick.
 */
package biz.valdelix.blockpuzzle.bpnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import biz.alrenix.puzzleblock.legend.Harness;
import biz.alrenix.puzzleblock.legend.LevelData;
import biz.alrenix.puzzleblock.legend.Levels;
import biz.alrenix.puzzleblock.legend.LevelsInf;
import biz.alrenix.puzzleblock.legend.R;
import biz.alrenix.puzzleblock.legend.SavedGame;
import biz.alrenix.puzzleblock.legend.model.DataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Choosing a pack in DiffActivityNew, opened from bpnew Main's menu, and playing it in Main. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiffActivityNewTest {
    /**
     * Kept beside main so the helpers can pause, stop, restart and resume Main around each child
     * activity.
     */
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() throws Exception {
        Harness.servers();
        Harness.offline();
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
    }

    /** Leaves no progress behind for tests that read it without a reset. */
    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    @Test
    public void freePackOfTabOneIsPlayedInMain() throws Exception {
        // No score anywhere: the pack list alone, without tabs; Green 1 is pack 12.
        IntentForResult request = openDiff();
        DiffActivityNew diff = Robolectric.buildActivity(DiffActivityNew.class, request.intent).setup().get();
        assertNull(diff.findViewById(android.R.id.tabhost));
        // playPick first checks that index 1 shows the locked dialog, then picks index 0.
        playPick(request, diff, pick(diff, "tab1", "Green 1", "0 / 150"), Levels.class, 0);
        assertLegendLevelPlayed(12, 0);
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        // Menu item 3, which MainJobsTest uses for the next level, is hidden right after this
        // pick.
        assertFalse(menu.findItem(3).isVisible());

        // Solved, it counts in its pack: the next level opens, the one after stays locked, and
        // leaving it writes no unlimited-puzzle save.
        MainJobsTest.solve((Panel) main.findViewById(R.id.panel));
        request = openDiff();
        biz.valdelix.blockpuzzle.bpnew.model.Level solved = ((Panel) main.findViewById(R.id.panel)).board.level;
        // SavedGame.loadGame looks a save up by width, height and piece count; null shows that no
        // save was written for the solved level.
        assertNull(SavedGame.loadGame(solved.width, solved.height, solved.pieces.size()));
        diff = Robolectric.buildActivity(DiffActivityNew.class, request.intent).setup().get();
        // The text beside the pack went from "0 / 150" to "1 / 150" after the one solve.
        playPick(request, diff, pick(diff, "tab1", "Green 1", "1 / 150"), Levels.class, 1);
        assertLegendLevelPlayed(12, 1);
        MainJobsTest.solve((Panel) main.findViewById(R.id.panel));
        // Solving index 1 makes index 2 reachable; playPick's locked check on index 2 ran before
        // this solve.
        assertTrue(LevelData.forLevel(main, 12).isReachable(2));

        // A score: tabs, the score beside its pack, and the Novice pack (1) played the same way.
        LevelData.forLevel(main, 1).setScore(30);
        request = openDiff();
        diff = Robolectric.buildActivity(DiffActivityNew.class, request.intent).setup().get();
        assertEquals("tab1", ((TabHost) diff.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        playPick(request, diff, pick(diff, "tab1", "Novice", "30 / 500"), Levels.class, 0);
        assertLegendLevelPlayed(1, 0);
    }

    @Test
    public void tabTwoOpensEndlessPacksTimedRowsAndNeverEndingAndIsRemembered() throws Exception {
        LevelData.forLevel(main, 1).setScore(250);
        // Stored progress 3 is what the Never ending row shows below, and it is why its level is
        // titled "#4".
        DataStore.getInstance().setProgress(3);
        IntentForResult request = openDiff();
        DiffActivityNew diff = Robolectric.buildActivity(DiffActivityNew.class, request.intent).setup().get();
        ((TabHost) diff.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tab2");
        // playPick runs no locked check for LevelsInf, so position 0 is chosen directly; Main then
        // shows state 2.
        playPick(request, diff, pick(diff, "tab2", "Normal", "0"), LevelsInf.class, 0);
        assertEquals(2, main.screenState);
        assertEquals("#1 Normal", ((TextView) main.findViewById(R.id.msg)).getText().toString());

        // Reopened on the tab left last; its never-ending row plays on from the stored progress.
        request = openDiff();
        diff = Robolectric.buildActivity(DiffActivityNew.class, request.intent).setup().get();
        assertEquals("tab2", ((TabHost) diff.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        // This row finishes DiffActivityNew at once with a result instead of opening a level list,
        // so result() is used in place of playPick.
        back(request, result(diff, pick(diff, "tab2", "Never ending", "3")));
        // The level is not there at once, so the state is polled while the looper runs rather than
        // checked once.
        assertTrue(Harness.idleUntil(() -> main.screenState == 5));
        assertEquals("#4 Never ending", ((TextView) main.findViewById(R.id.msg)).getText().toString());

        // A timed row hands back to Main, which asks for the time-attack difficulty.
        request = openDiff();
        diff = Robolectric.buildActivity(DiffActivityNew.class, request.intent).setup().get();
        back(request, result(diff, pick(diff, "tab2", "Expert\u23F0", "0")));
        // The time-attack choice is found among all shown dialogs by its expert button, not taken
        // as the latest alert dialog.
        ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.time_attack_expert_button) != null)
                .findFirst().get().findViewById(R.id.time_attack_expert_button).performClick();
        assertTrue(Harness.idleUntil(() -> main.screenState == 4));
        assertEquals("06:00", ((TextView) main.findViewById(R.id.msg)).getText().toString());
    }

    private IntentForResult openDiff() {
        // Menu item 4 opens the chooser; the started intent is captured and checked, and Main is
        // paused and stopped as it would be when the chooser covers it.
        shadowOf(main).clickMenuItem(4);
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DiffActivityNew.class.getName(), request.intent.getComponent().getClassName());
        controller.pause().stop();
        return request;
    }

    /** Main takes DiffActivityNew's result and comes back to the front. */
    private void back(IntentForResult request, Intent result) {
        // The result reaches Main while it is stopped, before restart and resume, which is the
        // order Android delivers it in.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        controller.restart().resume();
    }

    /** Clicks the row with this title in the tab's list, checking the text beside it. */
    static Runnable pick(DiffActivityNew diff, String tab, String title, String score) {
        // Runs queued fragment transactions so that the tab's ListFragment can be found by its
        // tag.
        diff.getSupportFragmentManager().executePendingTransactions();
        ListView list = ((ListFragment) diff.getSupportFragmentManager().findFragmentByTag(tab)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convert view builds a fresh row from the adapter; that row is
            // both checked and passed to the click.
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.TextView01)).getText().toString().equals(title)) {
                assertEquals(score, ((TextView) row.findViewById(R.id.TextView02)).getText().toString());
                int position = i;
                // The click is returned, not run, so the caller decides when it happens, for
                // example inside result().
                return () -> list.performItemClick(row, position, position);
            }
        }
        throw new AssertionError(title);
    }

    private static Intent result(Activity activity, Runnable click) {
        // A click that hands a choice back must also finish the activity; the intent it gave to
        // setResult is returned.
        click.run();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    /**
     * The row opens the level list; the level at this position goes back through DiffActivityNew to
     * Main, after the locked one past it has shown its dialog.
     */
    private void playPick(IntentForResult request, DiffActivityNew diff, Runnable row, Class<? extends Activity> picker, int position) {
        row.run();
        IntentForResult list = shadowOf(diff).getNextStartedActivityForResult();
        Activity levels = Robolectric.buildActivity(picker, list.intent).setup().get();
        AdapterView<?> grid = levels.findViewById(R.id.gridview);
        // Only Levels has locked levels here: for position 0 it first clicks position 1, which
        // must show the "level locked" dialog and must not leave the screen.
        if (picker == Levels.class) {
            grid.performItemClick(null, position + 1, position + 1);
            assertEquals(levels.getString(R.string.level_locked), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        // The level list's result goes into DiffActivityNew, which must then finish and pass its
        // own result on to Main.
        shadowOf(diff).receiveResult(list.intent, Activity.RESULT_OK, result(levels, () -> grid.performItemClick(null, position, position)));
        assertTrue(diff.isFinishing());
        back(request, shadowOf(diff).getResultIntent());
    }

    private void assertLegendLevelPlayed(int pack, int index) {
        biz.alrenix.puzzleblock.legend.model.Level chosen = LevelData.forLevel(main, pack).getBoard(index);
        biz.valdelix.blockpuzzle.bpnew.model.Level played = ((Panel) main.findViewById(R.id.panel)).board.level;
        assertEquals(3, main.screenState);
        // Width, height and piece count are joined into one string so that a failure shows both
        // levels side by side.
        assertEquals(chosen.width + "x" + chosen.height + " " + chosen.pieces.size(),
                played.width + "x" + played.height + " " + played.pieces.size());
        assertFalse(played.solved);
    }
}
