/*
 * Writes messages to the Android log at debug level under the given tag.
 */
package com.galsaza.action.log.printer;

import android.util.Log;

public class LogPrinter {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
