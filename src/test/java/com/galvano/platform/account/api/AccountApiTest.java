/*
 * Tests the account API against the shared server. Profile.requestProfile and
 * requestProfileUserInfoServices report to a JoypleEventReceiver, whose callbacks store the event,
 * the result and a formatted failure in fields. The deprecated Joyple calls hand back model
 * objects or JSON, and the generic Callback stores them in a one-element array that the test waits
 * on. AsyncErrorDialog is checked for the text it shows for a known code, an unknown code and a
 * string resource.
 */
package com.galvano.platform.account.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.galvano.animal.R;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.model.JoypleFriends;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.model.JoypleUsers;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;
import com.galvano.testing.SdkTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountApiTest extends SdkTest {

    /** What a receiver got. */
    private JoypleEvent event;
    /**
     * Stays null until a success arrives; tests clear event between calls, not json.
     */
    private JSONObject json;
    /**
     * Failure as "errorCode errorType status", for example "-104 INVALID_TOKEN 403".
     */
    private String failure;

    private final JoypleEventReceiver receiver = new JoypleEventReceiver() {
        @Override
        public void onSuccessEvent(JoypleEvent e, JSONObject result) {
            event = e;
            json = result;
        }

        @Override
        public void onFailedEvent(JoypleEvent e, int errorCode, String errorType, int status) {
            event = e;
            failure = errorCode + " " + errorType + " " + status;
        }
    };

    @Test
    public void profileHoldsTheUserAndItsServices() throws Exception {
        // join creates the account and opens a session, after which the profile calls are allowed.
        joyple.join(activity, callback, "lee@example.com", "secret12");
        awaitState(JoypleSession.State.OPEN);

        Profile.requestProfile(receiver);
        await(() -> event != null);
        assertEquals(JoypleEvent.PROFILE, event);
        assertEquals("lee@example.com", json.getJSONObject("user_info").getString("email"));
        assertEquals("device-1", json.getJSONArray("devices").getJSONObject(0).getString("udid"));
        assertTrue(json.has("games"));
        assertEquals("lee", Profile.getLocalUser().getNickname());
        assertEquals("joyple", Profile.getServices().get(0).getServiceType());
        assertEquals("lee@example.com", Profile.getServices().get(0).getServiceId());
        // The first service is joyple and is connected (1); the second is not connected (0).
        assertEquals(1, Profile.getServices().get(0).isConnected());
        assertEquals(0, Profile.getServices().get(1).isConnected());

        // Cleared so the wait below ends only on the next callback.
        event = null;
        Profile.requestProfileUserInfoServices(receiver);
        await(() -> event != null);
        assertTrue(json.has("services"));
        // This variant returns services but no devices.
        assertTrue(!json.has("devices"));

        // After logout the call fails as INVALID_TOKEN with error code -104 and status 403.
        joyple.logout();
        event = null;
        Profile.requestProfile(receiver);
        await(() -> event != null);
        assertEquals("-104 INVALID_TOKEN 403", failure);
    }

    @Test
    public void deprecatedCallsHandBackTheModels() throws Exception {
        // The first guest becomes the friend. The second sign-in makes a different user, who then
        // adds the first.
        signInAsGuest();
        final JoypleUser friend = joyple.getProfileSync().getUser();
        joyple.logout();
        signInAsGuest();
        JoypleSession session = JoypleSession.getActiveSession();

        // Filled by Callback: a model on success, the API error on failure. A wrong type then
        // fails at the cast.
        final Object[] got = new Object[1];
        joyple.getProfile(session, new Callback<JoypleProfile>(got));
        await(() -> got[0] != null);
        assertNotNull(((JoypleProfile) got[0]).getUser().getNickname());

        final JSONObject[] answer = new JSONObject[1];
        JoypleAppResponse response = new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response r) {
                answer[0] = result;
            }

            @Override
            public void onError(Response r) {
                // An empty object ends the wait, and the following getInt then throws, failing the
                // test.
                answer[0] = new JSONObject();
            }
        };
        joyple.addFriends(session, friend.getUserkey(), response);
        await(() -> answer[0] != null);
        // Adding a friend gives f_status 0; updating the status to 1 gives f_status 1.
        assertEquals(0, answer[0].getInt("f_status"));
        answer[0] = null;
        joyple.updateFriendsStatus(session, friend.getUserkey(), 1, response);
        await(() -> answer[0] != null);
        assertEquals(1, answer[0].getInt("f_status"));

        got[0] = null;
        joyple.getFriends(session, new Callback<JoypleFriends>(got));
        await(() -> got[0] != null);
        assertEquals(friend.getUserkey(), ((JoypleFriends) got[0]).getFriends().get(0).getUserkey());
        // The synchronous call returns the same friend as the asynchronous one.
        assertEquals(friend.getUserkey(), joyple.getFriendsSync().getFriends().get(0).getUserkey());

        got[0] = null;
        // Searching by the friend's nickname finds that user first.
        joyple.getSearchedUsers(session, friend.getNickname(), new Callback<JoypleUsers>(got));
        await(() -> got[0] != null);
        assertEquals(friend.getUserkey(), ((JoypleUsers) got[0]).getUsers().get(0).getUserkey());
    }

    @Test
    public void errorDialogShowsTheTextOfTheCode() {
        // -102 has its own text. -999 has none, so the generic server-status text is shown with
        // the code in parentheses.
        new AsyncErrorDialog(activity).show(-102);
        assertEquals(activity.getString(R.string.joyple_alert_error_102), message());

        new AsyncErrorDialog(activity).show(-999);
        assertEquals(activity.getString(R.string.joyple_alert_server_status) + " (-999)", message());

        // With a string resource given, show() takes no code and shows that string.
        new AsyncErrorDialog(activity, R.string.joyple_alert_error_121).show();
        assertEquals(activity.getString(R.string.joyple_alert_error_121), message());
    }

    private static String message() {
        // Reads whichever dialog was shown last; it must still be showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    /** Keeps what a deprecated call handed back. */
    private static class Callback<T> implements ObjectCallback<T> {
        private final Object[] into;

        Callback(Object[] into) {
            this.into = into;
        }

        @Override
        public void onComplete(T object, Response response) {
            into[0] = object;
        }

        @Override
        public void onError(Response response) {
            // Storing the API error also ends the wait on failure, where a cast to a model type
            // then fails.
            into[0] = response.getAPIError();
        }
    }
}
