/*
 * Static entry point of the SDK. Configure stores the game code, publisher, market and secret in
 * the GameInfoManager singleton, keeps one long-lived context and initializes device utilities,
 * and the static getters read those values back. Server hosts are filled separately:
 * requestGlobalServerInfo takes them from a branch server's JSON reply, and the deprecated
 * configure takes them from the built-in table in GalvanoConfig. Configure must run before the
 * request and before the getters, because the request sends the stored game code and device
 * values.
 */
package com.galvano.platform;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvano.android.http.AbstractRequest;
import com.galvano.android.http.HttpMethod;
import com.galvano.android.http.JSONRequestRunner;
import com.galvano.android.http.RequestRunner;
import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.android.utils.Logger;

import org.json.JSONObject;

/**
 * Galvano SDK root class. get client secret, gamecode, market
 * configuration of game, networking with global server.
 *
 */
public class Galvano {

    private static final String TAG = "[Galvano]";

    /**
     * Holds the first non-null context passed to configure, preferring its application context so
     * it can outlive the Activity that supplied it.
     */
    private static Context sContext;

    /**
     * Gates setMarket. It starts true and nothing here changes it, so market overrides are
     * applied.
     */
    private static boolean sTestConfig = true;

    /**
     * Holder idiom: the JVM creates the instance lazily, and only once, when getInstance first
     * touches this class.
     */
    private static final class GalvanoHolder {
        public static final Galvano instance = new Galvano();
    }

    private static Galvano getInstance() {
        return GalvanoHolder.instance;
    }

    /**
     * Configure requires game info and log level
     *
     * @param context context
     * @param clientSecretkey clientSecretkey
     * @param gameCode gameCode
     * @param market market
     * @param logLevel log level
     */
    public static void configureWithGlobalGameInfo(Context context, String clientSecretkey,
            int gameCode, GameInfoManager.Market market, LogLevel logLevel) {
        // Only the first non-null context is kept, so repeat calls do not replace it; the game
        // values below are overwritten on every call.
        getInstance().initializeContext(context);
        // The publisher is fixed here rather than passed in, and the server hosts are left
        // untouched until requestGlobalServerInfo fills them.
        GameInfoManager.getInstance().initialize(gameCode, GameInfoManager.Publisher.GALVANO, market,
                clientSecretkey);
        DeviceUtilsManager.getInstance().initialize(context);
        setLogLevel(logLevel);
    }

    /**
     * Unlike the method above, this takes the publisher and server type from the caller, fills
     * every host from the built-in table, and leaves the log level unchanged.
     */
    @Deprecated
    public static void configureWithGameInfo(Context context, String clientSecretKey,
            GalvanoConfig.ServerInfo serverType, int gameCode, GameInfoManager.Publisher publisher,
            GameInfoManager.Market market) {
        getInstance().initializeContext(context);
        GameInfoManager.getInstance().initialize(gameCode, publisher, market, clientSecretKey);
        GalvanoConfig.setServerInfo(serverType);
        DeviceUtilsManager.getInstance().initialize(context);
    }

    /**
     * Request server information to branch server
     *
     * @param branchURL branchURL
     * @param receiver callback
     */
    public static void requestGlobalServerInfo(String branchURL, GalvanoEventReceiver receiver) {

        // Wraps the caller's receiver so that the five hosts are stored in GalvanoConfig before
        // the caller hears of success.
        GalvanoEventReceiver wrappedCallback = new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject json) {

                // Json parse
                String account_server = json.optString("account");
                String content_server = json.optString("content");
                String sys_server = json.optString("sys");
                String bill_server = json.optString("bill");
                String push_server = json.optString("push");

                // Set Server URL
                GalvanoConfig.setAccountServer(account_server);
                GalvanoConfig.setContentsServer(content_server);
                GalvanoConfig.setCommonServer(sys_server);
                GalvanoConfig.setBillingServer(bill_server);
                GalvanoConfig.setPushServer(push_server);

                // Called last, so the receiver can already use the new hosts.
                receiver.onSuccessEvent(event, json);
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                Logger.d(TAG + "requestGlobalServerInfo onFailedEvent = %s, response = %s",
                        event.name(), errorMessage);
                receiver.onFailedEvent(event, errorCode, errorMessage);
            }
        };

        Logger.d(TAG + "Request to branch server");
        // GET to the branch URL. gcode comes from GameInfoManager, so before configure it is the
        // int default of zero.
        AbstractRequest.Builder builder = new AbstractRequest.Builder(branchURL)
        .method(HttpMethod.GET)
        .addParameters("gcode", GameInfoManager.getInstance().getGameCode())
        .addParameters("udid", DeviceUtilsManager.getInstance().getDeviceId())
        .addParameters("mcc", DeviceUtilsManager.getInstance().getMcc())
        .addParameters("lan", DeviceUtilsManager.getInstance().getLanguage());

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
        runner.call(new GalvanoResponseHandler(new GalvanoEvent[] {
                GalvanoEvent.GLOBAL_ACCESS_BRANCH, GalvanoEvent.GLOBAL_ACCESS_BRANCH_FAILED
        }, wrappedCallback));
    }

    public static void setLogLevel(LogLevel logLevel) {
        GalvanoLogger.setLogLevel(logLevel);
    }

    /**
     * Return Client Secret Key
     *
     * @return Client Secret Key
     */
    public static String getClientSecret() {
        return GameInfoManager.getInstance().getClientSecret();
    }

    /**
     * Return Game Code
     *
     * @return Game Code
     */
    public static int getGameCode() {
        return GameInfoManager.getInstance().getGameCode();
    }

    /**
     * Return Market Code
     *
     * @return Market Code
     */
    public static int getMarketCode() {
        // Converts the stored market to its server code. Before configure the market is null, and
        // getMarketCode throws NullPointerException.
        return GameInfoManager.getInstance().getMarketCode(GameInfoManager.getInstance().getMarket());
    }

    /**
     * Changes only the stored market and leaves the game code, publisher and secret as configured.
     * The change is applied only while sTestConfig is true.
     */
    public void setMarket(GameInfoManager.Market market) {
        if (sTestConfig) {
            GameInfoManager.getInstance().setMarket(market);
        }
    }

    /**
     * Return market info
     *
     * @return Market Info
     */
    public static GameInfoManager.Market getMarket() {
        return GameInfoManager.getInstance().getMarket();
    }

    public static Context getStaticContext() {
        return sContext;
    }

    /**
     * Uses the given context rather than sContext, so it works before configure. The preferences
     * file is private to the app.
     */
    public static SharedPreferences getCommonPreferences(Context context) {
        return context.getSharedPreferences("com.galvano.platform.pref",
                Context.MODE_PRIVATE);
    }

    private void initializeContext(Context currentContext) {
        if (currentContext != null && sContext == null) {
            sContext = currentContext.getApplicationContext();
            // Falls back to the supplied context when no application context is returned.
            if (sContext == null) {
                sContext = currentContext;
            }
        }
    }
}
