/*
 * Stand-in for Google Play Games services (a game service this program can't have): loaded events.
 */
package com.google.android.gms.games.event;

import java.util.ArrayList;
import java.util.List;

public class EventBuffer {

    private final List<Event> events;

    EventBuffer(List<Event> events) {
        this.events = new ArrayList<Event>(events);
    }

    public int getCount() {
        return events.size();
    }

    public void close() {
        events.clear();
    }
}
