/*
 * Tests Galvano's configuration and the branch request that fills in the server addresses. setUp
 * gives every test the same starting point: the shared server, the device id "device-1", game code
 * 7 on the GOOGLE market, and the SANDBOX server set. The anonymous receiver stores whichever
 * callback runs into fields, and each test waits for event to become non-null. The tests then
 * compare the stored answer, error code and message, along with the addresses GalvanoConfig
 * reports, against what the server returned or failed with.
 */
package com.galvano.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.galvano.testing.SdkTest.await;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.galvano.server.PlatformServer;

import java.net.ServerSocket;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalvanoTest {

    private PlatformServer server;

    /**
     * Robolectric's application, used for configuration and for the secure settings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** What a receiver got: the event, and the answer or the error code. */
    private GalvanoEvent event;
    /**
     * Set by the receiver. These stay null or 0 when the matching callback never runs; a failure,
     * for example, leaves answer null.
     */
    private JSONObject answer;
    private int errorCode;
    private String errorMessage;

    /**
     * Both callbacks set event, so waiting for event != null covers success and failure alike.
     */
    private final GalvanoEventReceiver receiver = new GalvanoEventReceiver() {
        @Override
        public void onSuccessEvent(GalvanoEvent e, JSONObject json) {
            event = e;
            answer = json;
        }

        @Override
        public void onFailedEvent(GalvanoEvent e, int code, String message) {
            event = e;
            errorCode = code;
            errorMessage = message;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = com.galvano.testing.SdkTest.sharedServer();
        // Becomes the udid parameter of the branch request.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Galvano.configureWithGlobalGameInfo(context, "secret", 7, GameInfoManager.Market.GOOGLE, LogLevel.DEBUG);
        // In the failure test, the dev- addresses are expected to remain after a failed branch
        // request.
        GalvanoConfig.setServerInfo(GalvanoConfig.ServerInfo.SANDBOX);
    }

    @Test
    public void configureSetsGameInfoAndLogLevel() {
        Galvano.configureWithGlobalGameInfo(context, "s1", 11, GameInfoManager.Market.NAVER, LogLevel.INFO);
        assertEquals("s1", Galvano.getClientSecret());
        assertEquals(11, Galvano.getGameCode());
        assertEquals(GameInfoManager.Market.NAVER, Galvano.getMarket());
        // Market codes as asserted in this test: GOOGLE 1, TSTORE 2, NAVER 3.
        assertEquals(3, Galvano.getMarketCode());
        assertEquals(LogLevel.INFO, GalvanoLogger.getLogLevel());

        // Unlike the global variant, this call takes a server set. REVIEW switches the account and
        // billing servers to the rev- hosts.
        Galvano.configureWithGameInfo(context, "s2", GalvanoConfig.ServerInfo.REVIEW, 12,
                GameInfoManager.Publisher.GALVANO, GameInfoManager.Market.TSTORE);
        assertEquals("s2", Galvano.getClientSecret());
        assertEquals(12, Galvano.getGameCode());
        assertEquals(2, Galvano.getMarketCode());
        assertEquals(GalvanoConfig.ServerInfo.REVIEW, GalvanoConfig.getServerInfo());
        assertEquals("https://rev-accounts.sdk.example", GalvanoConfig.getAccountServer());
        assertEquals("https://rev-bill.sdk.example", GalvanoConfig.getBillingServer());

        Galvano.configureWithGlobalGameInfo(context, "s3", 13, GameInfoManager.Market.GOOGLE, LogLevel.NONE);
        assertEquals(1, Galvano.getMarketCode());
    }

    @Test
    public void branchAnswerSetsTheServers() throws Exception {
        // The server's branch answer names a URL for each server under its own paths, and this
        // call copies them into GalvanoConfig.
        Galvano.requestGlobalServerInfo(server.branchUrl(), receiver);
        await(() -> event != null);

        assertEquals(GalvanoEvent.GLOBAL_ACCESS_BRANCH, event);
        assertEquals(server.url("/bill"), answer.getString("bill"));
        assertEquals(server.url("/account"), GalvanoConfig.getAccountServer());
        assertEquals(server.url("/content"), GalvanoConfig.getContentsServer());
        assertEquals(server.url("/sys"), GalvanoConfig.getCommonServer());
        assertEquals(server.url("/bill"), GalvanoConfig.getBillingServer());
        assertEquals(server.url("/push"), GalvanoConfig.getPushServer());

        // Parameters of the last /branch request as the server recorded them: gcode comes from
        // setUp's game code 7 and udid from ANDROID_ID.
        Map<String, String> sent = server.lastParams("/branch");
        assertEquals("7", sent.get("gcode"));
        assertEquals("device-1", sent.get("udid"));
        assertEquals("us", sent.get("mcc"));
        assertEquals("en", sent.get("lan"));
    }

    @Test
    public void branchErrorKeepsTheServers() throws Exception {
        // The path is not served, so the failure carries the server's NOT_FOUND code.
        Galvano.requestGlobalServerInfo(server.url("/no-branch"), receiver);
        await(() -> event != null);
        assertEquals(GalvanoEvent.GLOBAL_ACCESS_BRANCH_FAILED, event);
        assertEquals(PlatformServer.NOT_FOUND, errorCode);
        assertNull(answer);
        assertEquals("https://dev-accounts.sdk.example", GalvanoConfig.getAccountServer());

        int closedPort;
        // Binding port 0 gets a free port. Closing the socket leaves nothing listening there, so
        // the request cannot connect and fails with code -1 and a message that mentions Connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Clears event so the wait below needs the second request's own callback.
        event = null;
        Galvano.requestGlobalServerInfo("http://127.0.0.1:" + closedPort + "/branch", receiver);
        await(() -> event != null);
        assertEquals(GalvanoEvent.GLOBAL_ACCESS_BRANCH_FAILED, event);
        assertEquals(-1, errorCode);
        assertTrue(errorMessage, errorMessage.contains("Connect"));
        assertEquals("http://dev-sys.sdk.example", GalvanoConfig.getCommonServer());
    }
}
