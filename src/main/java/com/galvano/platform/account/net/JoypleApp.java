package com.galvano.platform.account.net;

/**
 * Paths of the account server's app calls.
 */
public class JoypleApp {
    /**
     * A relative path: JoypleAppRequest puts the account server's address in front.
     */
    public static final String SNS_SERVICE_ON_OFF_URI = "/sns/onoff";
}
