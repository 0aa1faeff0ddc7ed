// Stand-in for Google Play Games (not served): an achievement unlocked through a connected client
// is logged under the tag "Games".
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class Games {
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";
    public static final AchievementsApi Achievements = new AchievementsApi();

    public static class AchievementsApi {
        public void unlock(GoogleApiClient client, String id) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            Log.i("Games", "unlock " + id);
        }
    }
}
