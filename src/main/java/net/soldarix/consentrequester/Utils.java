/*
 * Logs debug and error messages under one tag, so all of the plug-in's output can be filtered
 * together.
 */
package net.soldarix.consentrequester;

import android.util.Log;

final class Utils {
    private static final String TAG = "ConsentRequester";

    static void DebugLog(String message) {
        Log.d(TAG, message);
    }

    static void ExceptionLog(String message, Exception exception) {
        Log.e(TAG, message, exception);
    }
}
