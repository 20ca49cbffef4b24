/*
 * Drives both Main classes through their options menus into SettingsActivity and Pref, then picks
 * entries in the preference dialogs. It returns to the game in the lifecycle order Android uses,
 * so the game picks up the new settings on restart and resume. open, choose and close share that
 * order: open clicks the menu item and stops the game; choose taps a row and an item and drains
 * the main looper; close pauses the settings, restarts and resumes the game, then stops and
 * destroys the settings. Assertions read AppController.instance's renderer theme, columns and
 * background pixel, and the panel's label flags.
 */
package biz.valdelix.blockpuzzle.bpnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;

import biz.alrenix.puzzleblock.legend.AppController;
import biz.alrenix.puzzleblock.legend.Harness;
import biz.alrenix.puzzleblock.legend.Pref;
import biz.alrenix.puzzleblock.legend.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Settings changed on their screens reach the game on return: theme, board size, rectangle label. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /** Rows of the preference screen pre4. */
    private static final int THEME = 2, BOARD_SIZE = 3, RECTANGLE = 4;

    @Test
    public void settingsScreenChangesTheNewGame() throws Exception {
        Harness.servers();
        ActivityController<Main> game = Robolectric.buildActivity(Main.class).setup();
        Main main = game.get();
        Panel panel = main.findViewById(R.id.panel);
        // The label starts hidden, so the later false shows that the rectangle row toggled it.
        assertTrue(panel.hideLabel);

        // Menu item 5 opens SettingsActivity.
        ActivityController<SettingsActivity> settings = open(game, 5, SettingsActivity.class);
        // On THEME, item 2 gives "dark" and a black background; on BOARD_SIZE, item 2 gives 15
        // columns and item 1 gives 12.
        choose(settings.get(), THEME, 2);
        choose(settings.get(), BOARD_SIZE, 2);
        // The rectangle row is tapped directly; it opens no dialog, so choose is not used.
        settings.get().getListView().performItemClick(null, RECTANGLE, RECTANGLE);
        close(game, settings);
        assertEquals("dark", AppController.instance.tileRenderer.theme);
        assertEquals("dark", panel.theme);
        assertEquals(15, AppController.instance.columns);
        // A black pixel at (0, 0) shows the background was redrawn for the dark theme.
        assertEquals(Color.BLACK, AppController.instance.background.getPixel(0, 0));
        assertFalse(panel.hideLabel);

        settings = open(game, 5, SettingsActivity.class);
        // On THEME, item 0 is "light".
        choose(settings.get(), THEME, 0);
        choose(settings.get(), BOARD_SIZE, 1);
        close(game, settings);
        assertEquals("light", AppController.instance.tileRenderer.theme);
        // The light theme draws its pieces with the textures of the tile strip.
        panel.draw(new Canvas(Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(12, AppController.instance.columns);
        assertNotEquals(Color.BLACK, AppController.instance.background.getPixel(0, 0));

        // Choosing the theme already set leaves the background as it was drawn.
        Object background = AppController.instance.background;
        // The theme already set is chosen again; assertSame below needs the very same background
        // object, so this choice must not rebuild it.
        settings = open(game, 5, SettingsActivity.class);
        choose(settings.get(), THEME, 0);
        close(game, settings);
        assertSame(background, AppController.instance.background);
    }

    @Test
    public void prefScreenChangesThePreviousVersionGame() throws Exception {
        Harness.servers();
        ActivityController<biz.alrenix.puzzleblock.legend.Main> game = Robolectric.buildActivity(biz.alrenix.puzzleblock.legend.Main.class).setup();
        biz.alrenix.puzzleblock.legend.Main main = game.get();
        // The older Main starts an activity at launch; answering it with diff 0 and levelIndex 0
        // opens a level before the settings change.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("diff", 0).putExtra("levelIndex", 0));
        // The panel is the second child of the first view under the content root.
        biz.alrenix.puzzleblock.legend.Panel panel = (biz.alrenix.puzzleblock.legend.Panel)
                ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertTrue(panel.hideMoveCounter);

        // In the older game, menu item 4 opens Pref.
        ActivityController<Pref> settings = open(game, 4, Pref.class);
        choose(settings.get(), THEME, 2);
        choose(settings.get(), BOARD_SIZE, 1);
        settings.get().getListView().performItemClick(null, RECTANGLE, RECTANGLE);
        close(game, settings);
        assertEquals("dark", AppController.instance.blockRenderer.theme);
        assertEquals("dark", panel.themeName);
        // BOARD_SIZE item 1 gives 12 columns here as well.
        assertEquals(12, AppController.instance.columns);
        assertEquals(Color.BLACK, AppController.instance.background.getPixel(0, 0));
        assertFalse(panel.hideMoveCounter);
    }

    /** Opens a settings screen by the game's options-menu item. */
    private static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> game, int item, Class<T> type) {
        // Clicks by menu item id, then reads the intent the click started.
        shadowOf(game.get()).clickMenuItem(item);
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        // Fails early if the item opened another screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the settings screen from the game's own intent, so it sees the same extras.
        ActivityController<T> settings = Robolectric.buildActivity(type, intent).setup();
        // The game stops only after the settings screen is set up, as when a new activity covers
        // an old one.
        game.pause().stop();
        return settings;
    }

    private static void close(ActivityController<? extends Activity> game, ActivityController<? extends Activity> settings) {
        // The settings pause first, the game comes back with restart and resume, and only then are
        // the settings stopped and destroyed; resume is where the game reads the new values.
        settings.pause();
        game.restart().resume();
        settings.stop().destroy();
    }

    /** Taps a list setting and the item in its dialog. */
    private static void choose(PreferenceActivity settings, int row, int item) {
        // Tapping a list setting's row, with the row as both position and id, opens its choice
        // dialog.
        settings.getListView().performItemClick(null, row, row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the entry by its position in the dialog's list.
        shadowOf(dialog.getListView()).performItemClick(item);
        // The list posts this dismiss to the dialog's window, which Robolectric never attaches.
        dialog.dismiss();
        // Runs the work posted by the pick, so the value is stored before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
