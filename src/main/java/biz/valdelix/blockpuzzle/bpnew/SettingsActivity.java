/*
 * Preference screen for the game, plus static accessors that read the stored values from the
 * default shared preferences.
 */
package biz.valdelix.blockpuzzle.bpnew;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import biz.alrenix.puzzleblock.legend.R;
import biz.alrenix.puzzleblock.legend.AppController;

public class SettingsActivity extends PreferenceActivity{

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.app_name4);

		getWindow().setBackgroundDrawableResource(R.drawable.black);

		addPreferencesFromResource(R.xml.pre4);

	}
	
	public static boolean isAlwaysShowRectangle(Context context) {
	    // Defaults to true when never set.
	    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("always_show_rectangle", true);
	}

    public static int getBoardSize(Context context) {
        // The app config is loaded before every read of the board size.
        AppController.instance.config.load();
        // Stored as a string and parsed: 3 when unset, NumberFormatException when not numeric.
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("board_size",
                "3"));
    }

    public static String getTheme(Context context) {
        // With no stored theme, the default comes from the app config.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("theme",
                AppController.instance.config.getDefaultTheme());
    }
	public static int getDragMode(Context context) {
	    // Ignores the context and any stored value; the mode is always 3.
	    return 3;
	}
}
