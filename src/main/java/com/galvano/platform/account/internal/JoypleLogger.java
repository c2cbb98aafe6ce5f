package com.galvano.platform.account.internal;

import com.galvano.platform.GalvanoLogger;
import com.galvano.platform.LogLevel;

/**
 * Joyple's log level; one level serves the whole SDK, so this hands on to {@link GalvanoLogger}.
 */
public class JoypleLogger {

    public static void setLogLevel(LogLevel logLevel) {
        // This sets the level for all of the SDK's logging, not only the accounts'.
        GalvanoLogger.setLogLevel(logLevel);
    }

    public static LogLevel getLogLevel() {
        return GalvanoLogger.getLogLevel();
    }
}
