/*
 * Broadcasts a badge count update that names the app's package and its launch activity class, for
 * launchers that listen for that action; removeBadge sends a count of zero.
 */
package net.soldarix.localnotificationscheduler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the count on the app's launcher icon through the badge broadcast that launchers listen for.
 */
final class Badger {
    private static final String BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    static void setBadge(Context context, int badgeCount) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With no launch intent the broadcast is still sent, with a null class name extra.
        ComponentName launchActivity = launchIntent != null ? launchIntent.getComponent() : null;

        Intent intent = new Intent(BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launchActivity != null ? launchActivity.getClassName() : null);
        context.sendBroadcast(intent);

        Utils.DebugLog("Badge set to " + badgeCount);
    }

    static void removeBadge(Context context) {
        setBadge(context, 0);
    }
}
