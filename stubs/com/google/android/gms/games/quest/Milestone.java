/*
 * Stand-in for Google Play Games services (a game service this program can't have): a quest's milestone and
 * its reward.
 */
package com.google.android.gms.games.quest;

public class Milestone {

    private final String milestoneId;
    private final byte[] completionRewardData;

    Milestone(String milestoneId, byte[] completionRewardData) {
        this.milestoneId = milestoneId;
        this.completionRewardData = completionRewardData;
    }

    public String getMilestoneId() {
        return milestoneId;
    }

    public byte[] getCompletionRewardData() {
        return completionRewardData;
    }
}
