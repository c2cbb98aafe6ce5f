/*
 * Stand-in for Google Play Games services (a game service this program can't have): the game's events,
 * which a run adds (addEvent) and the player's play increments.
 */
package com.google.android.gms.games.event;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Events {

    public interface LoadEventsResult extends Result {
        EventBuffer getEvents();
    }

    private final Map<String, Event> events = new LinkedHashMap<String, Event>();

    public synchronized void addEvent(String eventId, String name) {
        events.put(eventId, new Event(eventId, name));
    }

    /** The event's count, or -1 for an event the game doesn't have. */
    public synchronized long valueOf(String eventId) {
        Event event = events.get(eventId);
        return event == null ? -1 : event.value;
    }

    public synchronized void increment(GoogleApiClient client, String eventId, int count) {
        Event event = events.get(eventId);
        if (event != null && Games.statusOf(client).isSuccess()) {
            event.value += count;
        }
    }

    /**
     * forceReload is ignored here; Play Games uses it to fetch from the server instead of the
     * local cache.
     */
    public synchronized PendingResult<LoadEventsResult> load(GoogleApiClient client, boolean forceReload) {
        final Status status = Games.statusOf(client);
        final List<Event> loaded = status.isSuccess() ? new ArrayList<Event>(events.values()) : new ArrayList<Event>();
        return new PendingResult<LoadEventsResult>(new LoadEventsResult() {
            @Override
            public EventBuffer getEvents() {
                return new EventBuffer(loaded);
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
