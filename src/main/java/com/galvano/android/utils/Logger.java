/*
 * Writes SDK log lines under one tag through android.util.Log, checking GalvanoLogger's level
 * before formatting, so a filtered message costs no String.format call.
 */
package com.galvano.android.utils;

import android.util.Log;

import com.galvano.platform.GalvanoLogger;
import com.galvano.platform.LogLevel;

/**
 * The SDK's logger: prints through android.util.Log what Galvano's log level lets through.
 * A message with no arguments is printed as it is.
 */
public class Logger {

    private static final String TAG = "Galvano";

    public static void d(String format, Object... args) {
        if (GalvanoLogger.isLoggable(LogLevel.DEBUG)) {
            Log.d(TAG, format(format, args));
        }
    }

    public static void i(String format, Object... args) {
        if (GalvanoLogger.isLoggable(LogLevel.INFO)) {
            Log.i(TAG, format(format, args));
        }
    }

    /**
     * Verbose lines are gated on DEBUG, since LogLevel has no more verbose level.
     */
    public static void v(String format, Object... args) {
        if (GalvanoLogger.isLoggable(LogLevel.DEBUG)) {
            Log.v(TAG, format(format, args));
        }
    }

    public static void e(Throwable throwable, String format, Object... args) {
        if (GalvanoLogger.isLoggable(LogLevel.ERROR)) {
            Log.e(TAG, format(format, args), throwable);
        }
    }

    static String format(String format, Object... args) {
        // With no arguments the text is not parsed, so a '%' in it prints literally. With
        // arguments, a mismatched format makes String.format throw.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
