/*
 * Stores the session's tokens, the last login type and the terms agreement in one private
 * SharedPreferences file, shared by every method through the same name. JoypleSession saves and
 * clears the tokens here. Each setter commits synchronously, so the value is on disk when the call
 * returns.
 */
package com.galvano.platform.account.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvano.platform.account.core.AuthType;

/**
 * What Joyple keeps on the device: the session's tokens, its login type and the terms agreement.
 */
public class JoypleSharedPreferenceManager {

    private static final String PREFERENCES_NAME = "com.galvano.platform.account.pref";
    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String REFRESH_TOKEN_KEY = "refresh_token";
    private static final String LOGIN_TYPE_KEY = "login_type";
    private static final String AGREEMENT_KEY = "agreement";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getAccessToken(Context context) {
        return getPreferences(context).getString(ACCESS_TOKEN_KEY, null);
    }

    public static String getRefreshToken(Context context) {
        return getPreferences(context).getString(REFRESH_TOKEN_KEY, null);
    }

    /**
     * Saves both tokens; null clears them.
     */
    public static void setTokens(Context context, String accessToken, String refreshToken) {
        // Both tokens go in one commit, so the saved pair is written together. putString with null
        // removes a key, so the getters then return null.
        getPreferences(context).edit().putString(ACCESS_TOKEN_KEY, accessToken)
                .putString(REFRESH_TOKEN_KEY, refreshToken).commit();
    }

    /**
     * The saved login type's name, or null.
     */
    public static String getLoginType(Context context) {
        return getPreferences(context).getString(LOGIN_TYPE_KEY, null);
    }

    public static void setLoginType(Context context, AuthType authType) {
        // Stores the enum's name, not its login_type code, so reading it back needs the name
        // lookup, not AuthType's int lookup.
        getPreferences(context).edit().putString(LOGIN_TYPE_KEY, authType.name()).commit();
    }

    public static boolean getAgreementStatus(Context context) {
        // Returns false until setAgreementStatus has saved a value.
        return getPreferences(context).getBoolean(AGREEMENT_KEY, false);
    }

    public static void setAgreementStatus(Context context, boolean agreed) {
        getPreferences(context).edit().putBoolean(AGREEMENT_KEY, agreed).commit();
    }
}
