/*
 * Stand-in for Google Play Games services (a game service this program can't have): a leaderboard's variants.
 */
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC = 0;
}
