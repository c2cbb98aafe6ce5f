/*
 * Robolectric tests that drive GoogleplayEventQuest and the GCM push service inside a running
 * UnityPlayerNativeActivity, then check what reaches Unity and the notification manager. Each test
 * starts with a fresh activity and with the singleton's helper and setup flag reset. It also
 * records how many Unity messages came before, so received() returns only newer ones. Asynchronous
 * results are awaited by polling a condition with the inherited await. The push test fetches its
 * image from a local HTTP server and then from a closed port, which covers both picture outcomes.
 */
package com.galvano.animal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galvano.testing.SdkTest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gcm.GCMBaseIntentService;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class EventQuestAndPushTest extends SdkTest {

    /**
     * The singleton under test outlives each test, hence the reflective reset in startUnity.
     */
    private final GoogleplayEventQuest playGames = GoogleplayEventQuest.getInstance();
    private UnityPlayerNativeActivity unity;
    private int seen;

    @Before
    public void startUnity() throws Exception {
        unity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        // a new helper for each test, as for a new process
        java.lang.reflect.Field helper = GoogleplayEventQuest.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(playGames, null);
        // isSetup is static, so it is set on null; without the reset, a test would inherit the
        // setup state left by the one before.
        java.lang.reflect.Field setup = GoogleplayEventQuest.class.getDeclaredField("isSetup");
        setup.setAccessible(true);
        setup.set(null, false);
        // Messages sent during activity start-up are skipped; only those after this index count.
        seen = UnityPlayer.receivedMessages().size();
    }

    /** The messages that reached Unity's PlayGameEventQuestManager since the last call. */
    private List<String> received() {
        List<String[]> all = UnityPlayer.receivedMessages();
        List<String> messages = new ArrayList<String>();
        for (String[] message : all.subList(seen, all.size())) {
            // Every new message must go to PlayGameEventQuestManager, and each is flattened to
            // method and argument, for example OnLeaderboardScore 1,200 pts, or OnFailAuthenicate
            // with a trailing space for an empty argument.
            assertEquals("PlayGameEventQuestManager", message[0]);
            messages.add(message[1] + " " + message[2]);
        }
        seen = all.size();
        return messages;
    }

    private void signIn() throws Exception {
        playGames.Init();
        playGames.Authenticate();
        // Waits for any new Unity message, which is the authentication outcome.
        await(() -> UnityPlayer.receivedMessages().size() > seen);
    }

    @Test
    public void authenticateNeedsADeviceAccount() throws Exception {
        signIn();
        // No device account is set yet, so the first attempt fails.
        assertEquals("[OnFailAuthenicate ]", received().toString());

        // Once an account is set, authenticating again through the same helper succeeds.
        GoogleApiClient.setDeviceAccount("games@gmail.com");
        playGames.Authenticate();
        await(() -> UnityPlayer.receivedMessages().size() > seen);
        assertEquals("[OnCompleteAuthenicate ]", received().toString());
    }

    @Test
    public void eventsQuestsAndScores() throws Exception {
        Games.Events.addEvent("event_play", "Games played");
        Games.Quests.addQuest("quest_accepted", Quests.SELECT_ACCEPTED, "m1", "gold".getBytes("UTF-8"));
        Games.Quests.addQuest("quest_open", Quests.SELECT_OPEN, "m2", "gems".getBytes("UTF-8"));
        Games.Leaderboards.setPlayerScore("board_best", "1,200 pts");
        GoogleApiClient.setDeviceAccount("games@gmail.com");
        signIn();
        // Drains the sign-in message so that later assertions see only their own messages.
        received();

        long before = Games.Events.valueOf("event_play");
        playGames.submitEvent("event_play", 3);
        // submitEvent takes effect at once: the counter rises by exactly the increment.
        assertEquals(before + 3, Games.Events.valueOf("event_play"));
        ShadowLog.clear();
        // loadAllEvents reports only to the log, so older entries are cleared first and the test
        // waits for the EventQuest tag.
        playGames.loadAllEvents();
        await(() -> ShadowLog.getLogsForTag("EventQuest").size() > 0);
        assertTrue(ShadowLog.getLogsForTag("EventQuest").get(0).msg.startsWith("number of events: "));

        playGames.loadQuests();
        await(() -> UnityPlayer.receivedMessages().size() > seen);
        // Only the accepted quest is reported, although an open one also exists.
        assertEquals("[onCompleteLoadQuests quest_accepted]", received().toString());

        playGames.showQuests();
        assertEquals(Quests.ACTION_VIEW_QUESTS, shadowOf(unity).getNextStartedActivityForResult().intent.getAction());

        playGames.loadPlayerScore("board_best");
        // An unknown board reports 0; waiting for more than seen + 1 messages waits for both
        // answers, and the assertion expects them in request order.
        playGames.loadPlayerScore("board_none");
        await(() -> UnityPlayer.receivedMessages().size() > seen + 1);
        assertEquals("[OnLeaderboardScore 1,200 pts, OnLeaderboardScore 0]", received().toString());

        // the player completes the accepted quest: it is claimed once
        Games.Quests.complete("quest_accepted");
        await(() -> UnityPlayer.receivedMessages().size() > seen);
        assertEquals("[onCompleteQuestReward gold]", received().toString());
        // Completing the same quest again shows an error toast and sends nothing to Unity.
        Games.Quests.complete("quest_accepted");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Reward was not claimed due to error.", ShadowToast.getTextOfLatestToast());
        assertTrue(received().isEmpty());
    }

    /** Sends a pushed message as GCM does, runs the service that it reaches, and waits for its notification. */
    private Notification push(String title, String msg, String img) throws Exception {
        Intent message = new Intent(GCMBaseIntentService.ACTION_RECEIVE).addCategory(app.getPackageName())
                .putExtra("title", title).putExtra("msg", msg).putExtra("img", img);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared so that the notification with id 0 can only be the one this push posts.
        notifications.cancelAll();
        app.sendBroadcast(message);
        // Running the main looper lets the receiver handle the broadcast and start the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is created and
        // run here with the recorded intent.
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
        await(() -> shadowOf(notifications).getNotification(0) != null);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification must open the Unity activity.
        assertEquals(UnityPlayerNativeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        return notification;
    }

    @Test
    public void pushPostsNotifications() throws Exception {
        Notification text = push("Event", "Double gems today", null);
        // Without an image, the message is shown as big text.
        assertEquals("Double gems today", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Port 0 picks a free loopback port; the server answers /banner.png with the bytes of the
        // app icon.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        images.createContext("/banner.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        try {
            Notification picture = push("Sale", "Gems -50%", "http://127.0.0.1:" + images.getAddress().getPort() + "/banner.png");
            assertNotNull(picture.extras.getParcelable(Notification.EXTRA_PICTURE));
        } finally {
            // Stopped even when an assertion fails, so the port is released.
            images.stop(0);
        }

        int closedPort;
        // Opening and closing a socket gives a port where nothing listens, so the image download
        // there fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Notification noPicture = push("Sale", "Gems -50%", "http://127.0.0.1:" + closedPort + "/banner.png");
        // A failed download still posts the notification, with no picture and with the message as
        // summary text.
        assertNull(noPicture.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("Gems -50%", noPicture.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }
}
