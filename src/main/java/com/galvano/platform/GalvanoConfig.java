/*
 * Process-wide server configuration: version constants, a server-type enum, and five public static
 * host strings read through getters. Hosts are set either all at once by setServerInfo, which
 * picks each one from a fixed table for the current type, or one at a time by the setters used
 * when a branch server replies. The last writer wins. Nothing here synchronizes these static
 * fields.
 */
package com.galvano.platform;

public class GalvanoConfig {

    public static final String JOYPLE_SDK_VERSION = "0.9.0";
    /**
     * Aliases the SDK version, so changing that constant changes this one too.
     */
    public static final String JOYPLE_API_VERSION = JOYPLE_SDK_VERSION;

    public enum ServerInfo {
        SANDBOX, REVIEW, SERVICE, WINGS;

        /**
         * Overloads the enum's built-in valueOf(String). Codes 0 to 3 follow declaration order,
         * and any other value, such as -1 or 7, yields SANDBOX.
         */
        public static ServerInfo valueOf(int server) {
            ServerInfo serverType = SANDBOX;
            switch (server) {
            case 0:
                serverType = ServerInfo.SANDBOX;
                break;

            case 1:
                serverType = ServerInfo.REVIEW;
                break;

            case 2:
                serverType = ServerInfo.SERVICE;
                break;

            case 3:
                serverType = ServerInfo.WINGS;
                break;

            default:
                serverType = ServerInfo.SANDBOX;
                break;
            }

            return serverType;
        }
    }

    /**
     * The static block below runs after this initializer, so the class always finishes loading
     * with isReleaseMode false.
     */
    public static boolean isReleaseMode = true;

    static {
        isReleaseMode = false;
    }

    /**
     * Empty until setServerInfo or setAccountServer runs. The field is public, so other code can
     * also assign it directly.
     */
    public static String ACCOUNTS_HOST = "";

    public static String JOYPLE_API_HOST = "";

    public static String PUSH_HOST = "";

    public static String IAB_HOST = "";

    public static String COMMON_API_HOST = "";

    // Default Server Type
    private static ServerInfo serverInfo = ServerInfo.SANDBOX;

    public static void setAccountServer(String account_server) {
        ACCOUNTS_HOST = account_server;
    }

    public static String getAccountServer() {
        return ACCOUNTS_HOST;
    }

    public static void setContentsServer(String content_server) {
        JOYPLE_API_HOST = content_server;
    }

    public static String getContentsServer() {
        return JOYPLE_API_HOST;
    }

    public static void setBillingServer(String bill_server) {
        IAB_HOST = bill_server;
    }

    public static String getBillingServer() {
        return IAB_HOST;
    }

    public static void setPushServer(String push_server) {
        PUSH_HOST = push_server;
    }

    public static String getPushServer() {
        return PUSH_HOST;
    }

    public static void setCommonServer(String common_server) {
        COMMON_API_HOST = common_server;
    }

    public static String getCommonServer() {
        return COMMON_API_HOST;
    }

    /**
     * serverInfo must be assigned first because every host lookup below switches on it. Each call
     * overwrites all five hosts, including any set from a branch reply; the individual setters
     * never update serverInfo, so the two can disagree.
     */
    public static void setServerInfo(ServerInfo serverType) {
        serverInfo = serverType;

        ACCOUNTS_HOST = getAccountsHost();
        JOYPLE_API_HOST = getApiHost();
        PUSH_HOST = getPushHost();
        IAB_HOST = getIabHost();
        COMMON_API_HOST = getCommonAPIHost();
    }

    // Get current server type
    public static ServerInfo getServerInfo() {
        return serverInfo;
    }

    /**
     * Maps the current serverInfo to a fixed accounts URL. Every type has a case, so the default
     * branch is reached by no non-null value, and setServerInfo(null) makes this switch throw
     * NullPointerException.
     */
    private static String getAccountsHost() {

        String accountsHost = "https://dev-accounts.sdk.example";

        switch (serverInfo) {
        case SANDBOX:
            accountsHost = "https://dev-accounts.sdk.example";
            break;
        case REVIEW:
            accountsHost = "https://rev-accounts.sdk.example";
            break;
        case SERVICE:
            accountsHost = "https://accounts.sdk.example";
            break;
        case WINGS:
            accountsHost = "http://partner-accounts.studio.example";
            break;
        default:
            accountsHost = "https://dev-accounts.sdk.example";
            break;
        }

        return accountsHost;
    }

    /**
     * Follows the same per-type pattern as the accounts lookup, with plain HTTP for every type.
     */
    private static String getApiHost() {
        String apiHost = "http://dev-api.sdk.example";

        switch (serverInfo) {
        case SANDBOX:
            apiHost = "http://dev-api.sdk.example";
            break;
        case REVIEW:
            apiHost = "http://rev-api.sdk.example";
            break;
        case SERVICE:
            apiHost = "http://api.sdk.example";
            break;
        case WINGS:
            apiHost = "http://partner-api.studio.example";
            break;
        default:
            apiHost = "http://dev-api.sdk.example";
            break;
        }

        return apiHost;
    }

    private static String getPushHost() {
        String pushHost = "http://dev-push.sdk.example";

        switch (serverInfo) {
        case SANDBOX:
            pushHost = "http://dev-push.sdk.example";
            break;
        case REVIEW:
            pushHost = "http://rev-push.sdk.example";
            break;
        case SERVICE:
            pushHost = "http://push.sdk.example";
            break;
        case WINGS:
            pushHost = "http://partner-push.studio.example";
            break;
        default:
            pushHost = "http://dev-push.sdk.example";
            break;
        }

        return pushHost;
    }

    private static String getIabHost() {
        String iabHost = "https://dev-bill.sdk.example";

        // There is no case for the fourth server type, so it falls to the default and gets the
        // same billing host as SANDBOX.
        switch (serverInfo) {

        case SANDBOX:
            iabHost = "https://dev-bill.sdk.example";
            break;
        case REVIEW:
            iabHost = "https://rev-bill.sdk.example";
            break;
        case SERVICE:
            iabHost = "https://bill.sdk.example";
            break;
        default:
            iabHost = "https://dev-bill.sdk.example";
            break;
        }

        return iabHost;
    }

    /**
     * Follows the same per-type pattern; this is the host that the branch reply's sys key later
     * overwrites through setCommonServer.
     */
    private static String getCommonAPIHost() {
        String commonHost = "http://dev-sys.sdk.example";

        switch (serverInfo) {

        case SANDBOX:
            commonHost = "http://dev-sys.sdk.example";
            break;
        case REVIEW:
            commonHost = "http://rev-sys.sdk.example";
            break;
        case SERVICE:
            commonHost = "http://sys.sdk.example";
            break;
        case WINGS:
            commonHost = "http://partner-sys.studio.example";
            break;
        default:
            commonHost = "http://dev-sys.sdk.example";
            break;
        }

        return commonHost;
    }

}
