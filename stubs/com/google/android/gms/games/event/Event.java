/*
 * Stand-in for Google Play Games services (a game service this program can't have): an event and its count.
 */
package com.google.android.gms.games.event;

public class Event {

    private final String eventId;
    private final String name;
    long value;

    Event(String eventId, String name) {
        this.eventId = eventId;
        this.name = name;
    }
}
