package com.galvano.platform;

/**
 * Holds the SDK's log level; the loggers print only what this level lets through.
 */
public class GalvanoLogger {

    private static volatile LogLevel sLogLevel = LogLevel.NONE;

    public static void setLogLevel(LogLevel logLevel) {
        sLogLevel = logLevel == null ? LogLevel.NONE : logLevel;
    }

    public static LogLevel getLogLevel() {
        return sLogLevel;
    }

    public static boolean isLoggable(LogLevel logLevel) {
        // Ordinal order decides: level INFO lets ERROR, WARNING and INFO through, but not DEBUG.
        // NONE never passes.
        return logLevel != LogLevel.NONE && sLogLevel.ordinal() >= logLevel.ordinal();
    }
}
