// Stand-in for Play Games: i = leaderboards, g = achievements, b(..) and a(..) = the per-account
// clients; all keep their state through the Leaderboards and Achievements stand-ins.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
    public static final Leaderboards i = new Leaderboards();
    public static final Achievements g = new Achievements();

    private Games() {
    }

    /**
     * Here and in a(..), the account argument is ignored, unlike Play Games, whose clients act for
     * the signed-in account they are given.
     */
    public static LeaderboardsClient b(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient(new GoogleApiClient(context));
    }

    public static AchievementsClient a(Context context, GoogleSignInAccount account) {
        return new AchievementsClient(new GoogleApiClient(context));
    }

    public static final class LeaderboardsClient {
        private final GoogleApiClient client;

        LeaderboardsClient(GoogleApiClient client) {
            this.client = client;
        }

        public void a(String leaderboardId, long score) {
            i.a(client, leaderboardId, score);
        }
    }

    public static final class AchievementsClient {
        private final GoogleApiClient client;

        AchievementsClient(GoogleApiClient client) {
            this.client = client;
        }

        public void a(String achievementId) {
            g.a(client, achievementId);
        }
    }
}
