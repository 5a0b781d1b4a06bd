package com.cv.media.lib.push;

import android.util.Log;

/** The push log, written only while debug is on. */
public class PusherManager {
    private static final PusherManager instance = new PusherManager();
    private volatile boolean debug;

    public static PusherManager getInstance() {
        return instance;
    }

    public void setDebug(boolean b) {
        debug = b;
    }

    public void log(String msg) {
        if (debug) Log.d("Push", msg);
    }
}
