/*
 * Thin wrapper over one java.util.logging logger named for the client package: i logs at INFO, w
 * at WARNING and both e methods at SEVERE, so that logger's level and handlers govern all client
 * output.
 */
package com.gizwits.m2m.client.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 客户端日志, 基于 java.util.logging
 */
public final class GLog {

    private static final Logger LOGGER = Logger.getLogger("com.gizwits.m2m.client");

    private GLog() {
    }

    public static void i(String msg) {
        LOGGER.info(msg);
    }

    public static void w(String msg) {
        LOGGER.warning(msg);
    }

    public static void e(String msg) {
        LOGGER.severe(msg);
    }

    public static void e(String msg, Throwable throwable) {
        LOGGER.log(Level.SEVERE, msg, throwable);
    }
}
