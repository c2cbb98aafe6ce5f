package com.galvano.platform.account.internal;

/**
 * The accounts' logger; it hands on to the SDK's logger, under Galvano's log level.
 */
public class Logger {

    public static void d(String format, Object... args) {
        // Format and arguments are passed on unchanged. Formatting and level filtering happen in
        // the SDK's logger.
        com.galvano.android.utils.Logger.d(format, args);
    }

    public static void i(String format, Object... args) {
        com.galvano.android.utils.Logger.i(format, args);
    }

    public static void v(String format, Object... args) {
        com.galvano.android.utils.Logger.v(format, args);
    }

    public static void e(Throwable throwable, String format, Object... args) {
        com.galvano.android.utils.Logger.e(throwable, format, args);
    }
}
