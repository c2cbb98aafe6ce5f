/*
 * Stand-in for Google Play Games services (a game service this program can't have): told when the player
 * completes a quest.
 */
package com.google.android.gms.games.quest;

public interface QuestUpdateListener {
    void onQuestCompleted(Quest quest);
}
