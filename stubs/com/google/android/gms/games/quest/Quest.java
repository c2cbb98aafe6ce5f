/*
 * Stand-in for Google Play Games services (a game service this program can't have): a quest, its state
 * (one of the Quests.SELECT_ values, or claimed) and its milestone.
 */
package com.google.android.gms.games.quest;

public class Quest {

    private final String questId;
    private final Milestone milestone;
    int state;

    Quest(String questId, int state, Milestone milestone) {
        this.questId = questId;
        this.state = state;
        this.milestone = milestone;
    }

    public String getQuestId() {
        return questId;
    }

    public Milestone getCurrentMilestone() {
        return milestone;
    }
}
