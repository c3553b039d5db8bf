package com.twilio.client.impl.logging;

import android.util.Log;

/**
 * Writes to android.util.Log under the simple name of the class that asked for the logger.
 */
public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    /**
     * The tag is the simple name only, so classes with the same simple name in different packages
     * log under one tag.
     */
    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    public void v(String msg) {
        Log.v(tag, msg);
    }

    public void d(String msg) {
        Log.d(tag, msg);
    }

    public void w(String msg) {
        Log.w(tag, msg);
    }

    public void e(String msg) {
        Log.e(tag, msg);
    }
}
