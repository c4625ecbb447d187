/*
 * Creates SimpleLogger instances and holds the two static switches that every SimpleLogger reads
 * on each call: enabled, which gates all output, and minLevel.
 */
package com.elvavik.library.log;

public class LoggerFactory {
    public static Logger.LogLevel minLevel = Logger.LogLevel.DEBUG;

    public static boolean enabled = false;

    /**
     * Volatile so that the double-checked locking in getLogger hands other threads a fully built
     * logger. Only the first caller to get the lock creates it.
     */
    private static volatile Logger instance = null;

    public static Logger getLogger() {
        if (instance == null) {
            synchronized (LoggerFactory.class) {
                if (instance == null) {
                    instance = new SimpleLogger("Kawaii");
                }
            }
        }
        return instance;
    }

    /**
     * Each call builds a new logger; nothing is cached, unlike getLogger.
     */
    public static Logger forClass(Class<?> clazz) {
        return create(null, clazz);
    }

    public static Logger forTag(String tag) {
        return create(tag, null);
    }

    private static Logger create(String name, Class<?> clazz) {
        if (clazz != null) {
            return new SimpleLogger(clazz);
        } else {
            return new SimpleLogger(name);
        }
    }
}
