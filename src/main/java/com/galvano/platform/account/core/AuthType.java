package com.galvano.platform.account.core;

/**
 * Login types of a Joyple authorization, with the login_type code the server takes.
 * The status types (REFRESH_TOKEN, RETRY_API) notify the external callback of their errors; the
 * login types report their errors through the callback of the flow that started them.
 */
public enum AuthType {
    /**
     * The numbers are the server's login_type codes. valueOf finds a type by them, so each must be
     * unique.
     */
    JOYPLE(1, false),
    NEST(2, false),
    GUEST(3, false),
    JOIN(4, false),
    REFRESH_TOKEN(5, true),
    RETRY_API(6, true),
    FACEBOOK(7, false),
    GOOGLE(8, false),
    NAVER(9, false),
    TWITTER(10, false),
    GOOGLE_PLAY(11, false);

    private final int loginType;

    private final boolean notifyExternal;

    AuthType(int loginType, boolean notifyExternal) {
        this.loginType = loginType;
        this.notifyExternal = notifyExternal;
    }

    public int getLoginType() {
        return loginType;
    }

    public boolean isNotifyExternal() {
        return notifyExternal;
    }

    /**
     * Unlike Enum.valueOf(String), this overload takes the code. An unmatched code throws instead
     * of returning null.
     */
    public static AuthType valueOf(int loginType) {
        for (AuthType type : values()) {
            if (type.loginType == loginType) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown login type " + loginType);
    }
}
