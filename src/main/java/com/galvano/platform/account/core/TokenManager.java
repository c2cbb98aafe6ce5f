/*
 * Keeps one process-wide holder of the session's access and refresh tokens, the client secret, the
 * push token and the listener for an authorization's tokens. JoypleSession writes the tokens
 * through the package-private setTokens. The public getters serve requests such as
 * JoypleAppRequest, which reads the access token.
 */
package com.galvano.platform.account.core;

import com.galvano.platform.account.internal.ObjectUtils;

/**
 * Holds the session's tokens, the client secret, the push token, and the listener that takes the
 * tokens of an authorization.
 */
public class TokenManager {

    public interface TokenListener {
        public void onToken(String accessToken, String refreshToken);
    }

    private TokenListener tokenListener;

    private String clientSecret;

    private String pushToken;

    private String accessToken;

    private String refreshToken;

    /**
     * The holder class loads on the first getInstance call, so the instance is made lazily and
     * only once, guarded by the JVM's class initialization.
     */
    private static final class TokenManagerHolder {
        public static final TokenManager instance = new TokenManager();
    }

    public static TokenManager getInstance() {
        return TokenManagerHolder.instance;
    }

    public TokenListener getTokenListener() {
        return tokenListener;
    }

    public void setTokenListener(TokenListener tokenListener) {
        this.tokenListener = tokenListener;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    synchronized void setTokens(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    /**
     * Only the access token counts here: a refresh token with a null or empty access token still
     * reads as no token.
     */
    public boolean hasToken() {
        return !ObjectUtils.isEmpty(accessToken);
    }
}
