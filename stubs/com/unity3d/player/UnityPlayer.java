/*
 * Stand-in for Unity's player (an engine this program can't have): the view the game is drawn
 * in, the activity that hosts it, and the messages that reach the game's objects, which it keeps
 * and prints.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    private static final List<String[]> messages = new ArrayList<String[]>();

    /** The player of an activity, which becomes the current activity. */
    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    /** Sends a message to a method of a game object. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only kept and printed here; Unity calls the method on the game object.
        synchronized (messages) {
            messages.add(new String[] {gameObject, method, message});
        }
        System.out.println("[Unity] " + gameObject + "." + method + "(" + message + ")");
    }

    /** The messages that reached the game, oldest first: {game object, method, message}. */
    public static List<String[]> receivedMessages() {
        synchronized (messages) {
            return new ArrayList<String[]>(messages);
        }
    }
}
