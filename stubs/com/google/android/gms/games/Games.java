/*
 * Stand-in for Google Play Games services (a game service this program can't have): its API and
 * its clients of events, quests and leaderboards. They hold the events, quests and scores that a
 * run gives them, and answer a connected GoogleApiClient; a client that isn't connected gets a
 * SIGN_IN_REQUIRED status and nothing.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Quests;

public final class Games {

    public static final Api API = new Api("Games.API");

    public static final Events Events = new Events();

    public static final Quests Quests = new Quests();

    public static final Leaderboards Leaderboards = new Leaderboards();

    private static final Status SIGN_IN_REQUIRED = new Status(4);

    /** SUCCESS for a connected client, else SIGN_IN_REQUIRED. */
    public static Status statusOf(GoogleApiClient client) {
        return client != null && client.isConnected() ? Status.SUCCESS : SIGN_IN_REQUIRED;
    }
}
