package biz.alrenix.puzzleblock.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import biz.valdelix.blockpuzzle.bpnew.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The how-to-play button of the menu shows the example board drawn by HTP, in the chosen theme. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HowToPlayTest {

    @Test
    public void howToPlayButtonTogglesTheExampleBoard() throws Exception {
        Harness.servers();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(2);
        HTP htp = main.findViewById(R.id.htp);
        assertEquals(View.GONE, htp.getVisibility());

        main.findViewById(R.id.how_to_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, htp.getVisibility());
        Bitmap light = draw(htp);
        // Board 135 of the first pack, each piece drawn twice: in place and taken apart.
        assertEquals(LevelData.forLevel(main, 0).getBoard(135).pieces.size(), htp.grid.pieceList.size());

        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("theme", "dark").commit();
        Bitmap dark = draw(htp);
        assertEquals("dark", htp.renderer.theme);
        assertFalse(light.sameAs(dark));

        // A second press puts the example away again.
        main.findViewById(R.id.how_to_play).performClick();
        assertEquals(View.GONE, htp.getVisibility());
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
