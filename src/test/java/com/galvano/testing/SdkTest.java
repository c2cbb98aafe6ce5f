package com.galvano.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.LogLevel;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.server.PlatformServer;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the server stand-in and the SDK as the program does: Galvano configured, the server info
 * from the branch, Joyple initialized. The SDK's singletons outlive a test, so the contexts they
 * keep are dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {

    private static PlatformServer sharedServer;
    protected PlatformServer server;
    protected Application app;
    protected Activity activity;
    protected final Joyple joyple = Joyple.getInstance();

    /** The states and the last error that {@link #callback} saw. */
    protected final List<JoypleSession.State> states = new ArrayList<JoypleSession.State>();
    /**
     * Keeps the last exception given; a later callback with none leaves it as it was.
     */
    protected JoypleException error;
    protected final JoypleSession.JoypleStatusCallback callback = new JoypleSession.JoypleStatusCallback() {
        @Override
        public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
            states.add(state);
            if (exception != null) {
                error = exception;
            }
        }
    };

    @Before
    public void startSdk() throws Exception {
        // Dropped before Galvano and Joyple start again, so no context of an earlier test's
        // application stays in them.
        clearStatic(Galvano.class, "sContext");
        clearStatic(Joyple.class, "sContext");
        clearStatic(Session.class, "staticContext");
        Session.setActiveSession(null);
        GoogleApiClient.setDeviceAccount(null);
        GoogleAuthUtil.setConsentNeeded(false);
        server = sharedServer();
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, so every test runs as the same device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        Galvano.configureWithGlobalGameInfo(app, "client-secret", 7, GameInfoManager.Market.GOOGLE, LogLevel.DEBUG);
        // An array, since the anonymous receiver may only read final locals but can set an element
        // of one.
        final boolean[] branched = {false};
        Galvano.requestGlobalServerInfo(server.branchUrl(), new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject json) {
                branched[0] = true;
            }

            // A failure leaves branched false, so the await below fails the test.
            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
            }
        });
        await(() -> branched[0]);
        joyple.initialize(app);
        JoypleSession.expires();
        joyple.setWelcomeUIStatus(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * One server stand-in serves the whole run, as the platform's servers serve the program's
     * process: the bill server's URLs are fixed once billing is first used.
     */
    public static synchronized PlatformServer sharedServer() throws java.io.IOException {
        // The server starts on the first call only; every later test gets the same one.
        if (sharedServer == null) {
            sharedServer = PlatformServer.start();
        }
        return sharedServer;
    }

    /** Idles the main looper until done, as the answers of background requests arrive there. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep, so about 10 s of waiting before the test fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so an answer that came in the last round still passes.
        assertTrue("no answer in time", done.getAsBoolean());
    }

    /** Waits until the callback saw the state. */
    protected void awaitState(JoypleSession.State state) throws InterruptedException {
        // Passes on a state seen at any time since states was last cleared.
        await(() -> states.contains(state));
    }

    protected void signInAsGuest() throws InterruptedException {
        joyple.login(activity, callback, true, AuthType.GUEST, null, null);
        awaitState(JoypleSession.State.OPEN);
        // Cleared so this OPEN can't satisfy a later awaitState.
        states.clear();
    }

    /** Saves a Facebook token in the Facebook SDK's own cache, so its session opens offline. */
    protected void cacheFacebookToken(String token) {
        Bundle bundle = new Bundle();
        TokenCachingStrategy.putToken(bundle, token);
        // Expires an hour from now: 3,600,000 ms.
        TokenCachingStrategy.putExpirationMilliseconds(bundle, System.currentTimeMillis() + 3600000L);
        TokenCachingStrategy.putPermissions(bundle, Arrays.asList("public_profile", "email", "user_friends"));
        TokenCachingStrategy.putSource(bundle, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
        TokenCachingStrategy.putLastRefreshMilliseconds(bundle, System.currentTimeMillis());
        new SharedPreferencesTokenCachingStrategy(app).save(bundle);
    }

    /**
     * For static fields only: set ignores the null target for a static field, but throws
     * NullPointerException for an instance one.
     */
    protected static void clearStatic(Class<?> type, String field) throws Exception {
        java.lang.reflect.Field declared = type.getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(null, null);
    }
}
