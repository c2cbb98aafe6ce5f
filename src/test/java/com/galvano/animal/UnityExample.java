/*
 * Runs the plugin end to end the way a Unity game would, printing each step: it starts the local
 * PlatformServer, builds the game activity, then sends INITIALIZE, LOGIN, PROFILE, FRIENDS, MAIN
 * and LOGOUT, then makes the Play Games calls and finally delivers a push broadcast that ends in a
 * notification. Control goes from each event to the plugin that PluginHandler.getIntance picks for
 * it. Replies come back as entries in UnityPlayer.receivedMessages(). The seen counter is the
 * state shared by send and waitForUnity: it records how many of those entries have already been
 * waited for, so each wait needs a newer one.
 */
package com.galvano.animal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.ui.JoypleLoginActivity;
import com.galvano.server.PlatformServer;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.quest.Quests;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program started as Unity starts it, with Unity's part played here: the server stand-in, the
 * game's activity, and the messages that the game's scripts send. Each message that reaches Unity
 * is printed. Run it with: mvn -B -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Size of UnityPlayer.receivedMessages() at the end of the last wait; a wait ends only when
     * the list grows past it.
     */
    private int seen;

    private void send(JoypleEvent event, JSONObject arguments) throws InterruptedException {
        System.out.println("[Unity] -> " + event + " " + arguments);
        // The event picks its plugin, and that plugin gets both the event and its arguments.
        PluginHandler.getIntance(event).receiveUnityMessage(event, arguments);
        waitForUnity();
    }

    /** Waits until a message reaches Unity. */
    private void waitForUnity() throws InterruptedException {
        // Waits at most 500 rounds of 10 ms, about five seconds, and stops as soon as the list
        // grows. Each round idles the main looper so that work posted there runs. On timeout it
        // returns without failing.
        for (int i = 0; i < 500 && UnityPlayer.receivedMessages().size() == seen; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Counts every message that has arrived, so several replies to one call are all consumed
        // by this single wait.
        seen = UnityPlayer.receivedMessages().size();
    }

    @Test
    public void play() throws Exception {
        PlatformServer server = PlatformServer.start();
        // setup() takes the activity through create, start and resume, so it is the running game
        // when the plugin is first called.
        UnityPlayerNativeActivity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();

        // The branch URL points at the local server, so initialization fetches its server list
        // from there.
        send(JoypleEvent.INITIALIZE, new JSONObject().put("clientSecret", "example-secret").put("gameCode", 7)
                .put("market", 0).put("logLevel", "NONE").put("branchUrl", server.branchUrl()));

        // the player's phone has a Google account; the guest button of the login screen signs in with it
        GoogleApiClient.setDeviceAccount("player@gmail.com");
        System.out.println("[Unity] -> " + JoypleEvent.LOGIN);
        // Called directly rather than through send, because no reply is awaited here; the wait for
        // this login comes after the guest tap below.
        PluginHandler.getIntance(JoypleEvent.LOGIN).receiveUnityMessage(JoypleEvent.LOGIN, new JSONObject());
        // Moves the main looper clock 500 ms ahead so that delayed posts run; after that the login
        // screen has been started from the game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent loginScreen = shadowOf(game).getNextStartedActivity();
        // Builds the login screen from the very intent the game started, so it gets whatever
        // extras the plugin put in it.
        JoypleLoginActivity login = Robolectric.buildActivity(JoypleLoginActivity.class, loginScreen).setup().get();
        System.out.println("[Player] agrees to the terms and taps the guest button");
        // The terms are agreed first. The idle then runs anything that click posted before the
        // guest area is tapped.
        login.findViewById(R.id.joyple_click_wrap_agree_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.joyple_login_guest_area).performClick();
        // Waits for the message that reports the signed-in session.
        waitForUnity();

        send(JoypleEvent.PROFILE, new JSONObject());
        send(JoypleEvent.FRIENDS, new JSONObject());
        System.out.println("[Unity] -> " + JoypleEvent.MAIN);
        // Sent without waiting, because MAIN answers by starting an activity for result, which the
        // next line reads back, and not by messaging Unity.
        PluginHandler.getIntance(JoypleEvent.MAIN).receiveUnityMessage(JoypleEvent.MAIN, new JSONObject());
        System.out.println("[Android] started " + shadowOf(game).getNextStartedActivityForResult().intent.getComponent());
        send(JoypleEvent.LOGOUT, new JSONObject());

        // Play Games: the game's event, quest and leaderboard, and the player's calls from Unity
        Games.Events.addEvent("event_play", "Games played");
        // The quest is accepted and has one milestone, whose reward bytes are the UTF-8 text "100
        // gold".
        Games.Quests.addQuest("quest_daily", Quests.SELECT_ACCEPTED, "milestone_1", "100 gold".getBytes("UTF-8"));
        Games.Leaderboards.setPlayerScore("board_best", "1,200 pts");
        GoogleplayEventQuest playGames = GoogleplayEventQuest.getInstance();
        System.out.println("[Unity] -> GoogleplayEventQuest.Init, Authenticate");
        // Init comes before Authenticate; the wait after them catches the reply to the sign-in.
        playGames.Init();
        playGames.Authenticate();
        waitForUnity();
        System.out.println("[Unity] -> GoogleplayEventQuest.submitEvent(event_play, 1)");
        playGames.submitEvent("event_play", 1);
        System.out.println("[Play Games] event_play = " + Games.Events.valueOf("event_play"));
        System.out.println("[Unity] -> GoogleplayEventQuest.loadQuests");
        playGames.loadQuests();
        waitForUnity();
        System.out.println("[Unity] -> GoogleplayEventQuest.loadPlayerScore(board_best)");
        playGames.loadPlayerScore("board_best");
        waitForUnity();

        // a push message arrives: GCM's broadcast reaches the app's receiver, which starts GCMIntentService
        Intent push = new Intent(GCMBaseIntentService.ACTION_RECEIVE).addCategory(game.getPackageName())
                .putExtra("title", "Event").putExtra("msg", "Double gems today");
        // The category is the app's package name, which lets the app's receiver match the GCM
        // receive broadcast.
        game.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the service start that the receiver requested while the looper was idled.
        Intent started = shadowOf(game.getApplication()).getNextStartedService();
        System.out.println("[Android] push broadcast started " + started.getComponent());
        // Creates the service from that intent and delivers one start command, with flags 0 and
        // start id 1.
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for notification id 0 for up to about five seconds. Unlike waitForUnity, this loop
        // does not idle the main looper.
        for (int i = 0; i < 500 && shadowOf(notifications).getNotification(0) == null; i++) {
            Thread.sleep(10);
        }
        Notification notification = shadowOf(notifications).getNotification(0);
        System.out.println("[Android] notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        // Stops the server that was started at the top of the test.
        server.stop();
    }
}
