/*
 * Holds one SLF4J logger named "TSLocationManager" and static helpers that only return the message
 * with a kind prefix; callers pass that string to the logger themselves, as in
 * logger.info(TSLog.ok(...)).
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's log, with helpers that mark a message by its kind.
 */
public class TSLog {
    public static final Logger logger = LoggerFactory.getLogger("TSLocationManager");

    public static String ok(String message) {
        return "[ok] " + message;
    }

    public static String error(String message) {
        return "[error] " + message;
    }

    public static String warn(String message) {
        return "[warn] " + message;
    }

    public static String info(String message) {
        return "[info] " + message;
    }

    public static String header(String message) {
        // Starts with a newline, so the header stands on its own line in the log.
        return "\n==== " + message + " ====";
    }
}
