/*
 * Stand-in for Google Play Games services (a game service this program can't have): the player's scores on
 * the game's leaderboards, which a run gives (setPlayerScore).
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {

    public interface LoadPlayerScoreResult extends Result {
        /** The player's score, or null when the player has none. */
        LeaderboardScore getScore();
    }

    private final Map<String, String> playerScores = new HashMap<String, String>();

    public synchronized void setPlayerScore(String leaderboardId, String displayScore) {
        playerScores.put(leaderboardId, displayScore);
    }

    /**
     * span and leaderboardCollection are ignored here; Play Games gives the score for that time
     * span and collection.
     */
    public synchronized PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
            String leaderboardId, int span, int leaderboardCollection) {
        final Status status = Games.statusOf(client);
        String score = status.isSuccess() ? playerScores.get(leaderboardId) : null;
        final LeaderboardScore playerScore = score == null ? null : new LeaderboardScore(score);
        return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
            @Override
            public LeaderboardScore getScore() {
                return playerScore;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
