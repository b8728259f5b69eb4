/*
 * Writes the library's messages to Android's log under one fixed tag through a single shared
 * instance, choosing error, info or debug output by level; stack traces take the same path.
 */
package com.velralio.pfu.mobile.device;

import android.content.Context;
import android.util.Log;

/**
 * @file   PFULog.java
 * @brief  The library's process-wide log. Levels: 1 error, 2 info, 3 debug.
 */
class PFULog {
    private static final String TAG = "PFULog";
    private static final PFULog instance = new PFULog();
    private static Context appContext = null;

    static PFULog getInstance() {
        return instance;
    }

    static void setContext(Context context) {
        appContext = context;
    }

    void addLog(String tag, String message, int level) {
        // A null or empty tag leaves the message bare; otherwise it becomes "tag: message".
        String text = (tag == null || tag.isEmpty()) ? message : tag + ": " + message;
        if (level == 1) {
            Log.e(TAG, text);
        } else if (level == 2) {
            Log.i(TAG, text);
        } else {
            Log.d(TAG, text);
        }
    }

    void printExceptionLog(Throwable e, int level) {
        addLog("", Log.getStackTraceString(e), level);
    }
}
