/*
 * Tests sign-in through Google Play, Google and Facebook, and linking those services to a
 * signed-in guest. Static setters on GoogleApiClient and GoogleAuthUtil, together with SdkTest's
 * cacheFacebookToken, decide what each provider hands back. Where the SDK must start a provider
 * screen, awaitStartedForResult takes the intent it started for result. The test then feeds the
 * outcome back through onActivityResult with that intent's request code. States, errors and the
 * parameters the server recorded for /account/auth/token show which path was taken.
 */
package com.galvano.platform.account.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.facebook.Session;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.testing.SdkTest;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ThirdPartyLoginTest extends SdkTest {

    @Test
    public void googlePlayGuestSignsInWithTheDeviceAccount() throws Exception {
        // With a device account present, Google Play sign-in uses it and needs no account screen.
        GoogleApiClient.setDeviceAccount("player@gmail.com");
        joyple.login(activity, callback, true, AuthType.GOOGLE_PLAY, null, null);
        awaitState(JoypleSession.State.OPEN);

        assertEquals("GOOGLE_PLAY", JoypleSharedPreferenceManager.getLoginType(app));
        // The account name is sent to the server as uid.
        assertEquals("player@gmail.com", server.lastParams("/account/auth/token").get("uid"));
        assertTrue(AuthClientGPlayGuest.getInstance().isLogin());

        joyple.logout();
        // Logout also signs the Google Play client out.
        assertFalse(AuthClientGPlayGuest.getInstance().isLogin());
    }

    @Test
    public void googlePlayWithoutDeviceAccountFailsWhenTheUserCancels() throws Exception {
        // With no device account set, the sign-in starts Android's add-account screen for result.
        joyple.login(activity, callback, true, AuthType.GOOGLE_PLAY, null, null);
        ShadowActivity.IntentForResult resolution = awaitStartedForResult();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, resolution.intent.getAction());

        // Returning RESULT_CANCELED with the same request code fails the sign-in. The state is
        // read without waiting, and the error is -221.
        joyple.onActivityResult(activity, AuthType.GOOGLE_PLAY, resolution.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(JoypleSession.State.ACCESS_FAILED, states.get(0));
        assertEquals(-221, error.getAPIError().getErrorCode());
    }

    @Test
    public void googleLoginsFailWithNoNetwork() throws Exception {
        // A null active network means there is no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GoogleApiClient.setDeviceAccount("player@gmail.com");
        AuthType[] types = {AuthType.GOOGLE_PLAY, AuthType.GOOGLE};
        // Paired by index with types: GOOGLE_PLAY fails with -221 and GOOGLE with -211.
        int[] codes = {-221, -211};
        for (int i = 0; i < types.length; i++) {
            states.clear();
            joyple.login(activity, callback, true, types[i], null, null);
            awaitState(JoypleSession.State.ACCESS_FAILED);
            assertEquals(codes[i], error.getAPIError().getErrorCode());
        }
    }

    @Test
    public void googleAsksForConsentThenSignsIn() throws Exception {
        GoogleApiClient.setDeviceAccount("player@gmail.com");
        // With consent needed, Google sign-in starts the consent screen and records no state until
        // it returns.
        GoogleAuthUtil.setConsentNeeded(true);
        joyple.login(activity, callback, true, AuthType.GOOGLE, null, null);
        ShadowActivity.IntentForResult consent = awaitStartedForResult();
        assertEquals(GoogleAuthUtil.ACTION_CONSENT, consent.intent.getAction());
        assertTrue(states.isEmpty());

        // Consent is cleared before RESULT_OK is sent back, so the retry gets a token of the form
        // "google-token:" plus the account name.
        GoogleAuthUtil.setConsentNeeded(false);
        joyple.onActivityResult(activity, AuthType.GOOGLE, consent.requestCode, Activity.RESULT_OK, null);
        awaitState(JoypleSession.State.OPEN);
        assertEquals("google-token:player@gmail.com", server.lastParams("/account/auth/token").get("sns_access_token"));
    }

    @Test
    public void googleSignsInAndReauthorizesThroughItsClient() throws Exception {
        GoogleApiClient.setDeviceAccount("player@gmail.com");
        joyple.login(activity, callback, true, AuthType.GOOGLE, null, null);
        awaitState(JoypleSession.State.OPEN);
        assertEquals("GOOGLE", JoypleSharedPreferenceManager.getLoginType(app));
        assertEquals("google-token:player@gmail.com", server.lastParams("/account/auth/token").get("sns_access_token"));
        String firstToken = joyple.getAccessToken();

        states.clear();
        // Signing in again from saved tokens goes through the Google client, with login_type 8 and
        // a new access token.
        joyple.login(activity, callback, false);
        awaitState(JoypleSession.State.OPEN);
        assertEquals("8", server.lastParams("/account/auth/token").get("login_type"));
        assertFalse(firstToken.equals(joyple.getAccessToken()));
    }

    @Test
    public void facebookSignsInWithItsCachedTokenAndReauthorizes() throws Exception {
        // With a cached token, Facebook sign-in uses it directly, and that token is sent as
        // sns_access_token.
        cacheFacebookToken("fb-token-1");
        joyple.login(activity, callback, true, AuthType.FACEBOOK, null, null);
        awaitState(JoypleSession.State.OPEN);
        assertEquals("FACEBOOK", JoypleSharedPreferenceManager.getLoginType(app));
        assertEquals("fb-token-1", server.lastParams("/account/auth/token").get("sns_access_token"));

        states.clear();
        joyple.login(activity, callback, false);
        awaitState(JoypleSession.State.OPEN);
        // A Facebook re-sign-in is sent with login_type 7.
        assertEquals("7", server.lastParams("/account/auth/token").get("login_type"));

        joyple.logout();
        // Logout closes Facebook's session too.
        assertFalse(Session.getActiveSession().isOpened());
    }

    @Test
    public void facebookCancelledFails() throws Exception {
        // No token is cached here, so the SDK starts Facebook's LoginActivity for result instead.
        joyple.login(activity, callback, true, AuthType.FACEBOOK, null, null);
        ShadowActivity.IntentForResult login = awaitStartedForResult();
        assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());

        joyple.onActivityResult(activity, AuthType.FACEBOOK, login.requestCode, Activity.RESULT_CANCELED, null);
        awaitState(JoypleSession.State.ACCESS_FAILED);
        // A cancelled Facebook sign-in fails with -202.
        assertEquals(-202, error.getAPIError().getErrorCode());
    }

    @Test
    public void linkingConnectsTheServiceOrReportsTheRefusal() throws Exception {
        signInAsGuest();
        GoogleApiClient.setDeviceAccount("linker@gmail.com");
        cacheFacebookToken("fb-link");
        final String[] result = new String[1];
        // Writes "linked" with the service type, or "failed" with the code and type, into the slot
        // the waits watch.
        AuthClient.ThirdConnectServiceCallback linked = new AuthClient.ThirdConnectServiceCallback() {
            @Override
            public void success(JSONObject response) {
                result[0] = "linked " + response.optString("service_type");
            }

            @Override
            public void failed(int errorCode, String errorType) {
                result[0] = "failed " + errorCode + " " + errorType;
            }
        };
        // Each client links with the connect type while the guest stays signed in. The reply's
        // service_type is the type's name in lower case, and the slot is cleared between rounds.
        for (AuthType type : new AuthType[] {AuthType.FACEBOOK, AuthType.GOOGLE}) {
            AuthClient client = AuthClient.getInstance(type.getLoginType());
            client.setConnectServiceCallback(linked);
            client.thirdPartyLogin(activity, Joyple.AUTH_CONNECT_TYPE, callback);
            await(() -> result[0] != null);
            assertEquals("linked " + type.name().toLowerCase(), result[0]);
            result[0] = null;
        }
        final boolean[] profiled = {false};
        // Reloads the services so that Profile.getServices() shows the links.
        Profile.requestProfileUserInfoServices(new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject json) {
                profiled[0] = true;
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String errorType, int status) {
            }
        });
        await(() -> profiled[0]);
        StringBuilder connected = new StringBuilder();
        for (JoypleService service : Profile.getServices()) {
            connected.append(service.getServiceType()).append('=').append(service.isConnected() == 1 ? service.getServiceId() : "-").append(' ');
        }
        // Service ids as asserted: Google's is the account name and Facebook's is the cached
        // token; the guest's joyple service is not connected.
        assertEquals("joyple=- google=linker@gmail.com facebook=fb-link ", connected.toString());

        // another user can't link the same Facebook account
        joyple.logout();
        // A new guest tries the same Facebook token. The Facebook client still holds the callback
        // from the loop, so the refusal lands in the same slot: -121 ALREADY_CONNECTED.
        signInAsGuest();
        cacheFacebookToken("fb-link");
        AuthClient facebook = AuthClient.getInstance(AuthType.FACEBOOK.getLoginType());
        facebook.thirdPartyLogin(activity, Joyple.AUTH_CONNECT_TYPE, callback);
        await(() -> result[0] != null);
        assertEquals("failed -121 ALREADY_CONNECTED", result[0]);
    }

    private ShadowActivity.IntentForResult awaitStartedForResult() throws InterruptedException {
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Each try takes the next intent started for result, which removes it from the queue. Once
        // one is found it stays in the array, and the first half of the condition keeps later
        // tries from taking another.
        await(() -> started[0] != null || (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }
}
