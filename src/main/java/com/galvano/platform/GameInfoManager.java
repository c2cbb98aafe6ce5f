/*
 * Package-private singleton holding the game code, publisher, market and client secret that
 * configure stores, plus conversions from client market values to server market codes. Until an
 * initialize call, the fields keep their Java defaults of zero and null.
 */
package com.galvano.platform;

public class GameInfoManager {

    public enum Publisher {
        GALVANO, KAKAO
    }

    // market type(Client)
    public enum Market {
        GOOGLE, TSTORE, NAVER;

        /**
         * Overloads valueOf(String). Codes 0 to 2 follow declaration order, and any other int,
         * such as 5, gives the first constant.
         */
        public static Market valueOf(int market) {
            Market value = GOOGLE;
            switch (market) {
            case 0:
                value = Market.GOOGLE;
                break;
            case 1:
                value = Market.TSTORE;
                break;
            case 2:
                value = Market.NAVER;
                break;
            default:
                value = Market.GOOGLE;
            }

            return value;
        }
    };

    // market type(Server)
    public static final int GOOGLE_CODE = 1;
    /**
     * Server codes start at one, while the ints Market.valueOf accepts start at zero: client value
     * 1 maps to the second constant, whose server code is 2.
     */
    public static final int TSTORE_CODE = 2;
    public static final int NSTORE_CODE = 3;

    private static final class GameInfoManagerHolder {
        public static final GameInfoManager instance = new GameInfoManager();
    }

    static GameInfoManager getInstance() {
        return GameInfoManagerHolder.instance;
    }

    private int gameCode;
    private Publisher publisher;
    private Market market;
    private String clientSecret;

    /**
     * Leaves clientSecret as it was, unlike the four-argument overload.
     */
    void initialize(int gameCode, Publisher publisher, Market market) {
        this.gameCode = gameCode;
        this.publisher = publisher;
        this.market = market;
    }

    void initialize(int gameCode, Publisher publisher, Market market, String clientSecret) {
        this.gameCode = gameCode;
        this.publisher = publisher;
        this.market = market;
        this.clientSecret = clientSecret;
    }

    void setGameCode(int gameCode) {
        this.gameCode = gameCode;
    }

    void setPubliser(Publisher publisher) {
        this.publisher = publisher;
    }

    void setMarket(Market market) {
        this.market = market;
    }

    void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    int getGameCode() {
        return gameCode;
    }

    Publisher getPubliser() {
        return publisher;
    }

    Market getMarket() {
        return market;
    }

    String getClientSecret() {
        return clientSecret;
    }

    /**
     * Compares the market against each constant in turn, so the third constant returns 3. A null
     * market throws NullPointerException on equals, and GOOGLE_CODE is kept for any value that
     * matches no branch.
     */
    int getMarketCode(Market market) {
        int serverTypeMarket = GameInfoManager.GOOGLE_CODE;
        if (market.equals(Market.GOOGLE)) {
            serverTypeMarket = GameInfoManager.GOOGLE_CODE;
        } else if (market.equals(Market.TSTORE)) {
            serverTypeMarket = GameInfoManager.TSTORE_CODE;
        } else if (market.equals(Market.NAVER)) {
            serverTypeMarket = GameInfoManager.NSTORE_CODE;
        }

        return serverTypeMarket;
    }
}
