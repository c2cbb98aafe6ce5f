/*
 * Stand-in for Google Play Games services (a game service this program can't have): loaded quests.
 */
package com.google.android.gms.games.quest;

import java.util.ArrayList;
import java.util.List;

public class QuestBuffer {

    private final List<Quest> quests;

    QuestBuffer(List<Quest> quests) {
        this.quests = new ArrayList<Quest>(quests);
    }

    public int getCount() {
        return quests.size();
    }

    public Quest get(int position) {
        return quests.get(position);
    }

    public void close() {
        quests.clear();
    }
}
