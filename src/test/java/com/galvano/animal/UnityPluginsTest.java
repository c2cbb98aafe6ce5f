/*
 * Checks, through SdkTest's shared server, Joyple instance and helpers, that events sent as
 * Unity's scripts send them produce the expected replies to Unity. The @Before step builds the
 * game activity and records how many messages were already there. received() returns only the
 * messages after that mark and then moves the mark to the end. awaitMessage waits until the list
 * grows and returns the first new message. The tests cover the activity's start, initialization
 * against a good and a missing branch, login ending in logout or withdraw, and profile, friends
 * and main before and after a guest sign-in.
 */
package com.galvano.animal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.ui.GalvanoMainNoFriendsActivity;
import com.galvano.platform.account.ui.JoypleLoginActivity;
import com.galvano.testing.SdkTest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UnityPluginsTest extends SdkTest {

    private UnityPlayerNativeActivity unity;
    /**
     * Index into UnityPlayer.receivedMessages() of the first message not yet read by received().
     */
    private int seen;

    @Before
    public void startUnity() {
        unity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        // Starts the mark at the list's current size, so only messages sent during this test are
        // read.
        seen = UnityPlayer.receivedMessages().size();
    }

    /** What Unity's scripts do: hand an event and its arguments to the plugin of its type. */
    static void send(JoypleEvent event, JSONObject arguments) {
        PluginHandler.getIntance(event).receiveUnityMessage(event, arguments);
    }

    /** The messages that reached Unity since the last call, as "method message". */
    private List<String> received() throws InterruptedException {
        List<String[]> all = UnityPlayer.receivedMessages();
        List<String> messages = new ArrayList<String>();
        // Each entry holds the target object, the method and the message. Every reply must target
        // JoyplePlugin and is kept as "method message".
        for (String[] message : all.subList(seen, all.size())) {
            assertEquals("JoyplePlugin", message[0]);
            messages.add(message[1] + " " + message[2]);
        }
        // Moves the mark past everything returned, so the next call sees only later messages.
        seen = all.size();
        return messages;
    }

    private String awaitMessage() throws InterruptedException {
        await(() -> UnityPlayer.receivedMessages().size() > seen);
        // Returns only the first new message. Any others that arrived with it are still consumed,
        // because received() moves the mark to the end; with two replies, the second is dropped.
        return received().get(0);
    }

    @Test
    public void startShowsThePlayer() {
        // The activity registers itself as UnityPlayer.currentActivity, and its player view must
        // be shown.
        assertSame(unity, UnityPlayer.currentActivity);
        assertTrue(unity.findViewById(android.R.id.content) != null);
        assertTrue(unity.mUnityPlayer.isShown());
    }

    @Test
    public void initializeFetchesTheServerInfo() throws Exception {
        JSONObject arguments = new JSONObject().put("clientSecret", "unity-secret").put("gameCode", 7)
                .put("market", 0).put("logLevel", "DEBUG").put("branchUrl", server.branchUrl());
        send(JoypleEvent.INITIALIZE, arguments);
        String message = awaitMessage();
        assertTrue(message, message.startsWith("OnEvent {\"eventType\":\"APPLICATION\",\"event\":\"INITIALIZE\""));
        assertEquals("unity-secret", joyple.getClientSecret());

        // The arguments object is reused with only branchUrl changed, to a path the server does
        // not serve; the reply is OnFailedEvent with errorCode -404.
        send(JoypleEvent.INITIALIZE, arguments.put("branchUrl", server.url("/no-branch")));
        message = awaitMessage();
        assertTrue(message, message.startsWith("OnFailedEvent {\"eventType\":\"APPLICATION\",\"event\":\"INITIALIZE\",\"errorCode\":-404"));
    }

    @Test
    public void loginLogoutAndWithdraw() throws Exception {
        // Stores the terms agreement up front, so the guest tap below works without the agree
        // button.
        JoypleSharedPreferenceManager.setAgreementStatus(app, true);
        GoogleApiClient.setDeviceAccount("unity@gmail.com");
        // Runs the whole sign-in twice, once ending in LOGOUT and once in WITHDRAW.
        for (JoypleEvent end : new JoypleEvent[] {JoypleEvent.LOGOUT, JoypleEvent.WITHDRAW}) {
            send(JoypleEvent.LOGIN, new JSONObject());
            // Lets delayed posts run so the login screen has been started before it is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent login = shadowOf(unity).getNextStartedActivity();
            assertEquals(JoypleLoginActivity.class.getName(), login.getComponent().getClassName());
            JoypleLoginActivity screen = Robolectric.buildActivity(JoypleLoginActivity.class, login).setup().get();
            screen.findViewById(com.galvano.animal.R.id.joyple_login_guest_area).performClick();
            assertEquals("OnSessionEvent {\"state\":\"OPEN\"}", awaitMessage());

            send(end, new JSONObject());
            // Waits until the session is closed and at least one new message has arrived.
            // received() then collects every message so far, which for a withdraw is two states.
            await(() -> !JoypleSession.getActiveSession().isOpened() && UnityPlayer.receivedMessages().size() > seen);
            String states = received().toString();
            assertEquals(end == JoypleEvent.LOGOUT ? "[OnSessionEvent {\"state\":\"CLOSED\"}]"
                    : "[OnSessionEvent {\"state\":\"WITHDRAW\"}, OnSessionEvent {\"state\":\"CLOSED\"}]",
                    states);
            // Closes this login screen, so the next round builds a fresh one from the new intent.
            screen.finish();
        }
    }

    @Test
    public void profileFriendsAndMain() throws Exception {
        send(JoypleEvent.PROFILE, new JSONObject());
        // With no signed-in session, both profile and friends fail with errorCode -104.
        assertTrue(awaitMessage().startsWith("OnFailedEvent {\"eventType\":\"PROFILE\",\"event\":\"PROFILE\",\"errorCode\":-104"));
        send(JoypleEvent.FRIENDS, new JSONObject());
        assertTrue(awaitMessage().startsWith("OnFailedEvent {\"eventType\":\"FRIENDS\",\"event\":\"FRIENDS\",\"errorCode\":-104"));

        signInAsGuest();
        send(JoypleEvent.PROFILE, new JSONObject());
        String profile = awaitMessage();
        assertTrue(profile, profile.startsWith("OnEvent {\"eventType\":\"PROFILE\",\"event\":\"PROFILE\",\"result\":{\"user_info\""));
        send(JoypleEvent.FRIENDS, new JSONObject());
        // A fresh guest has no friends, so the result holds an empty array.
        assertEquals("OnEvent {\"eventType\":\"FRIENDS\",\"event\":\"FRIENDS\",\"result\":{\"friends\":[]}}", awaitMessage());

        send(JoypleEvent.MAIN, new JSONObject());
        // MAIN starts the no-friends main screen for result rather than sending a message.
        assertEquals(GalvanoMainNoFriendsActivity.class.getName(),
                shadowOf(unity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
