/*
 * Writes debug messages to the log under the scheduler's own tag.
 */
package net.soldarix.localnotificationscheduler;

import android.util.Log;

final class Utils {
    private static final String TAG = "LocalNotificationScheduler";

    static void DebugLog(String message) {
        Log.d(TAG, message);
    }
}
