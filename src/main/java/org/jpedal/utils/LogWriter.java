package org.jpedal.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the library's log messages and caught exceptions through {@code java.util.logging}.
 */
public final class LogWriter {

    private static final Logger LOGGER = Logger.getLogger("org.jpedal");

    private LogWriter() {
    }

    /**
     * Logs a message.
     */
    public static void writeLog(final String message) {
        LOGGER.log(Level.INFO, message);
    }

    /**
     * Logs a caught exception with its stack trace.
     */
    public static void writeLog(final Throwable e) {
        LOGGER.log(Level.WARNING, String.valueOf(e.getMessage()), e);
    }
}
