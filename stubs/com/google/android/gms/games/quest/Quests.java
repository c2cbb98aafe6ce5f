/*
 * Stand-in for Google Play Games services (a game service this program can't have): the game's quests,
 * which a run adds (addQuest) and completes (complete, as the player's play would); a completed
 * quest's milestone is claimed once.
 */
package com.google.android.gms.games.quest;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps quests in memory that a run adds with addQuest and finishes with complete, two methods
 * Play Games services does not have, since there quests and their progress come from its server;
 * load, claim and the listeners answer from this state at the moment of the call.
 */
public class Quests {

    public static final int SELECT_OPEN = 2, SELECT_ACCEPTED = 3, SELECT_COMPLETED_UNCLAIMED = 5;
    static final int CLAIMED = 0;

    public static final String ACTION_VIEW_QUESTS = "com.google.android.gms.games.VIEW_QUESTS";

    public interface LoadQuestsResult extends Result {
        QuestBuffer getQuests();
    }

    public interface ClaimMilestoneResult extends Result {
        Quest getQuest();
    }

    private final Map<String, Quest> quests = new LinkedHashMap<String, Quest>();
    private final List<QuestUpdateListener> listeners = new ArrayList<QuestUpdateListener>();

    public synchronized void addQuest(String questId, int state, String milestoneId, byte[] reward) {
        quests.put(questId, new Quest(questId, state, new Milestone(milestoneId, reward)));
    }

    /** The player completes the quest: it waits to be claimed, and the listeners are told. */
    public void complete(String questId) {
        Quest quest;
        List<QuestUpdateListener> told;
        synchronized (this) {
            quest = quests.get(questId);
            if (quest.state != CLAIMED) {
                quest.state = SELECT_COMPLETED_UNCLAIMED;
            }
            told = new ArrayList<QuestUpdateListener>(listeners);
        }
        for (QuestUpdateListener listener : told) {
            listener.onQuestCompleted(quest);
        }
    }

    public synchronized void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * sortOrder and forceReload are ignored here, so quests come back in the order addQuest put
     * them in, unlike Play Games services, which sorts them by sortOrder.
     */
    public synchronized PendingResult<LoadQuestsResult> load(GoogleApiClient client, int[] selectors,
            int sortOrder, boolean forceReload) {
        final Status status = Games.statusOf(client);
        final List<Quest> loaded = new ArrayList<Quest>();
        for (Quest quest : quests.values()) {
            for (int selector : selectors) {
                if (status.isSuccess() && quest.state == selector) {
                    loaded.add(quest);
                }
            }
        }
        return new PendingResult<LoadQuestsResult>(new LoadQuestsResult() {
            @Override
            public QuestBuffer getQuests() {
                return new QuestBuffer(loaded);
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    /** The quests screen, which shows the quests of the selectors. */
    public Intent getQuestsIntent(GoogleApiClient client, int[] selectors) {
        return new Intent(ACTION_VIEW_QUESTS).putExtra("selectors", selectors);
    }

    /** Claims the milestone of a completed quest; anything else fails. */
    public synchronized PendingResult<ClaimMilestoneResult> claim(GoogleApiClient client, String questId, String milestoneId) {
        final Quest quest = quests.get(questId);
        boolean claimable = Games.statusOf(client).isSuccess() && quest != null
                && quest.state == SELECT_COMPLETED_UNCLAIMED
                && quest.getCurrentMilestone().getMilestoneId().equals(milestoneId);
        if (claimable) {
            quest.state = CLAIMED;
        }
        final Status status = claimable ? Status.SUCCESS : new Status(8);
        return new PendingResult<ClaimMilestoneResult>(new ClaimMilestoneResult() {
            @Override
            public Quest getQuest() {
                return quest;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
