package com.galvano.platform;

/**
 * Log levels of the SDK, from the quietest to the most verbose.
 */
public enum LogLevel {
    /**
     * GalvanoLogger compares ordinals, so this order decides which levels pass.
     */
    NONE, ERROR, WARNING, INFO, DEBUG
}
