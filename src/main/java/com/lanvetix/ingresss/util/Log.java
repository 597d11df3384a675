package com.lanvetix.ingresss.util;

/**
 * Logging switch; logging is turned off.
 */
public class Log {

    /**
     * Always returns false, so any code guarded by this check never logs.
     */
    public static boolean loggingEnabled() {
        return false;
    }
}
