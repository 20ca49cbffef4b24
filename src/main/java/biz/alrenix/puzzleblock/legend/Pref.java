/*
 * Preference screen built from R.xml.pre4, with static getters that read the default
 * SharedPreferences for other classes, such as Panel's sound check. onCreate registers a listener
 * that, on any change, starts or pauses the music player to match the "music" setting. onStart and
 * onStop pair addSoundUser with removeSoundUser, and onStop also saves DataStore and releases the
 * AppController.
 */
package biz.alrenix.puzzleblock.legend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import biz.alrenix.puzzleblock.legend.model.DataStore;

public class Pref extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // init must run before the listener or getters touch AppController; onResume runs it again
        // after an onStop that called release.
        AppController.instance.init(getApplicationContext());
        setTitle(R.string.app_name4);
        addPreferencesFromResource(R.xml.pre4);

        // The listener reacts to every key, so any preference change re-applies the music state.
        prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                AppController app = AppController.instance;

                if (isMusicEnabled(Pref.this)) {
                    if (!app.musicPlayer().isPlaying()) {
                        app.musicPlayer().play();
                    }
                } else {
                    if (app.musicPlayer().isPlaying()) {
                        app.musicPlayer().pause();
                    }
                }
            }

        };


        // SharedPreferences holds registered listeners weakly, so the listener is kept in a field
        // to stay alive.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(prefChangeListener);


    }

    SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;

    @Override
    public void onResume() {
        super.onResume();

        AppController.instance.init(getApplicationContext());

        AppController app = AppController.instance;

        if (isMusicEnabled(Pref.this)) {
            if (!app.musicPlayer().isPlaying()) {
                app.musicPlayer().play();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        AppController.instance.addSoundUser();
    }

    @Override
    protected void onStop() {
        super.onStop();

        final AppController app = AppController.instance;

        DataStore.getInstance().save();
        app.removeSoundUser();
        app.release();
    }

    /**
     * Defaults: rectangle on, music off, sound effects off, board size "3" and theme "light2".
     */
    public static boolean isRectangleShown(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("always_show_rectangle",true);
    }

    public static boolean isMusicEnabled(Context ctx) {
        SharedPreferences pp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return pp.getBoolean("music", false);
    }

    public static boolean isSoundEnabled(Context ctx) {
        SharedPreferences pp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return pp.getBoolean("soundfx", false);
    }

    public static int getBoardSize(Context context) {
        AppController.instance.blockRenderer.isLargeScreen();
        // Integer.valueOf throws NumberFormatException if the stored string is not a number.
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("board_size", "3"));
    }

    public static String getThemeName(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("theme","light2");
    }

    public static int getDragMode(Context context){

        // Always 3, which Panel handles as snap-to-cell dragging.
        return 3;
    }
}
