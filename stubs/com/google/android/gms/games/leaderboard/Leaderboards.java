// Stand-in for Play Games leaderboards: no games service; the best submitted score per leaderboard
// id is kept in the app's prefs (file games_scores); the screen is a plain Intent.
package com.google.android.gms.games.leaderboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class Leaderboards {
    public Intent a(GoogleApiClient client) {
        return new Intent("stubs.games.SHOW_LEADERBOARDS");
    }

    public void a(GoogleApiClient client, String leaderboardId, long score) {
        SharedPreferences scores = scores(client);
        // Only a higher score replaces the stored one, whatever the leaderboard's score order;
        // Play Games keeps the lower score for a leaderboard set to rank lower scores first.
        if (!scores.contains(leaderboardId) || score > scores.getLong(leaderboardId, 0)) {
            scores.edit().putLong(leaderboardId, score).apply();
        }
    }

    /** Loads the player's own best score; span and collection are not told apart. */
    public PendingResult<LoadPlayerScoreResult> a(GoogleApiClient client, String leaderboardId, int span, int collection) {
        SharedPreferences scores = scores(client);
        final LoadPlayerScoreResult result = new LoadPlayerScoreResult(
                scores.contains(leaderboardId) ? new LeaderboardScore(scores.getLong(leaderboardId, 0)) : null);
        return new PendingResult<LoadPlayerScoreResult>() {
            @Override
            public void a(final ResultCallback<LoadPlayerScoreResult> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.a(result);
                    }
                });
            }
        };
    }

    private static SharedPreferences scores(GoogleApiClient client) {
        return client.getContext().getSharedPreferences("games_scores", Context.MODE_PRIVATE);
    }

    public static class LoadPlayerScoreResult {
        private final LeaderboardScore score;

        LoadPlayerScoreResult(LeaderboardScore score) {
            this.score = score;
        }

        public Status b() {
            // Status 0 means success, so every load reports success in this stub, while Play Games
            // can report a failed load.
            return new Status(0);
        }

        public LeaderboardScore a() {
            return score;
        }
    }
}
