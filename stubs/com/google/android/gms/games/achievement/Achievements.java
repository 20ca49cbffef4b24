// Stand-in for Play Games achievements: no games service; unlocked achievement ids are kept in the
// app's prefs (file games_achievements); the screen is a plain Intent.
package com.google.android.gms.games.achievement;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Achievements {
    public Intent a(GoogleApiClient client) {
        return new Intent("stubs.games.SHOW_ACHIEVEMENTS");
    }

    public void a(GoogleApiClient client, String achievementId) {
        client.getContext().getSharedPreferences("games_achievements", Context.MODE_PRIVATE)
                .edit().putBoolean(achievementId, true).apply();
    }
}
