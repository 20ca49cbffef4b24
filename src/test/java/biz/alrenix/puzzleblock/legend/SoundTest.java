package biz.alrenix.puzzleblock.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import biz.alrenix.puzzleblock.legend.model.Board;
import biz.alrenix.puzzleblock.legend.model.Coordinate;
import biz.alrenix.puzzleblock.legend.model.Piece;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Music and sound effects in the previous version, switched in its settings and counted across screens. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private final List<MediaPlayer> made = new ArrayList<>();

    @Test
    public void musicFollowsSettingsAndScreensAndEffectsPlayOnMovesAndSolve() throws Exception {
        Harness.servers();
        Harness.reset();
        // Robolectric's MediaPlayer plays only media the test describes: the three raw sounds.
        for (int res : new int[] {R.raw.s1, R.raw.s2, R.raw.s3}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + res),
                    new ShadowMediaPlayer.MediaInfo(60_000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
        ActivityController<Main> game = Robolectric.buildActivity(Main.class).setup();
        Main main = game.get();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("diff", 0).putExtra("levelIndex", 0));
        Panel panel = (Panel) ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);

        // Music and effects are off by default: nothing plays, a dropped piece is silent.
        tap(panel, panel.board.pieces.get(0));
        assertNull(player(R.raw.s1));
        assertNull(player(R.raw.s2));

        // Settings opened from the game's menu: music on plays the loop at once, off pauses it.
        shadowOf(main).clickMenuItem(4);
        ActivityController<Pref> settings = Robolectric.buildActivity(Pref.class, shadowOf(main).getNextStartedActivity()).setup();
        game.pause().stop();
        settings.get().getListView().performItemClick(null, 0, 0);
        MediaPlayer music = player(R.raw.s1);
        assertTrue(music.isPlaying() && music.isLooping());
        settings.get().getListView().performItemClick(null, 0, 0);
        assertFalse(music.isPlaying());
        settings.get().getListView().performItemClick(null, 0, 0);
        settings.get().getListView().performItemClick(null, 1, 0);
        assertTrue(music.isPlaying());
        settings.pause();
        game.restart().resume();
        settings.stop().destroy();
        assertTrue(music.isPlaying());

        // A tap on empty space plays nothing; a dropped piece plays the hit, a solved board the win.
        tap(panel, null);
        assertNull(player(R.raw.s2));
        tap(panel, panel.board.pieces.get(0));
        assertTrue(player(R.raw.s2).isPlaying());
        assertNull(player(R.raw.s3));
        LevelData.forLevel(main, 0).applyOffset(panel.board.level, Board.originX, Board.originY);
        panel.board.rebuildGrid();
        tap(panel, panel.board.pieces.get(0));
        assertTrue(player(R.raw.s3).isPlaying());

        // Leaving the last screen frees the players: the music stops.
        game.pause().stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());

        // bpnew's level chooser asks the music setting too: music on with effects off plays the loop.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("soundfx", false).commit();
        Robolectric.buildActivity(biz.valdelix.blockpuzzle.bpnew.DiffActivityNew.class).setup();
        assertTrue(AppController.instance.musicPlayer().isPlaying());
    }

    private MediaPlayer player(int res) {
        for (MediaPlayer p : made) {
            if (shadowOf(p).getSourceResId() == res) {
                return p;
            }
        }
        return null;
    }

    /** Presses and releases on the piece's first cell, or on an empty cell for null. */
    private static void tap(Panel panel, Piece piece) {
        int size = panel.renderer.blockSize;
        float x = panel.offsetX + size / 2f, y = panel.offsetY + size / 2f;
        if (piece != null) {
            Coordinate c = piece.cells.get(0);
            x += (piece.col + c.col) * size;
            y += (piece.row + c.row) * size;
        } else {
            while (panel.board.pieceAt((int) ((x - panel.offsetX) / size), 0) != null) {
                x += size;
            }
        }
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }
}
