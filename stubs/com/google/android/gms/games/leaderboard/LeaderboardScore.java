/*
 * Stand-in for Google Play Games services (a game service this program can't have): a player's score.
 */
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore {

    private final String displayScore;

    LeaderboardScore(String displayScore) {
        this.displayScore = displayScore;
    }

    public String getDisplayScore() {
        return displayScore;
    }
}
