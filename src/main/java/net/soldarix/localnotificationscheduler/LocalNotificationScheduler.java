/*
 * Posts local notifications either immediately through Notifier.Notify or later via an
 * AlarmManager broadcast aimed at Notifier. Cancelling an alarm means rebuilding a PendingIntent
 * with the same request code. For that reason each delayed alarm gets a random code that is kept
 * in a lazily created LocalNotificationStorage and saved after every change.
 * cancelAllNotifications walks the stored codes, cancels matching alarms, clears the list,
 * dismisses shown notifications and removes the badge. The channel helpers act only on Android 8.0
 * and later.
 */
package net.soldarix.localnotificationscheduler;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public final class LocalNotificationScheduler {
    private static final String LOCAL_NOTIFICATION_FILE_NAME = "LocalNotificationFile";

    private static LocalNotificationStorage _localNotificationStorage = null;

    public static void cancelAllNotifications() {
        Activity uActivity = UnityPlayer.currentActivity;

        Context context = uActivity.getApplicationContext();
        LocalNotificationStorage localNotificationStorage = getLocalNotificationStorage(context);

        ArrayList<Integer> intentIDs = localNotificationStorage.getIntentIDs();

        Utils.DebugLog("Amount of Scheduled Notifications to cancel: " + intentIDs.size());

        AlarmManager alarmManager = (AlarmManager)uActivity.getSystemService(Context.ALARM_SERVICE);

        for (Integer intentID : intentIDs) {
            // The intent names only Notifier and carries no extras. PendingIntent matching ignores
            // extras, so with the stored request code this finds the alarm set by
            // scheduleNotification.
            Intent intent = new Intent(context, Notifier.class);

            // With FLAG_NO_CREATE, null is returned instead of a new PendingIntent when no match
            // exists, and that code is skipped.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, intentID, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

            if (alarmIntent != null) {
                alarmManager.cancel(alarmIntent);
                alarmIntent.cancel();
            }
        }

        // Every stored code is cleared, including ones with no live PendingIntent.
        localNotificationStorage.clearIntentIDs();
        localNotificationStorage.save(context);

        // Also removes notifications already on screen, including immediate ones that never had a
        // stored code.
        NotificationManager notificationManager = (NotificationManager)uActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        Badger.removeBadge(context);

        Utils.DebugLog("Cancelled All Notifications.");
    }

    /**
     * Fetching the existing channel lets a repeated call update its name and description.
     * Importance applies only when the channel is first created.
     */
    public static void createNotificationChannel(String channelIdentifier, String channelName, String channelDescription) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Activity uActivity = UnityPlayer.currentActivity;
            NotificationManager notificationManager = (NotificationManager)uActivity.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = notificationManager.getNotificationChannel(channelIdentifier);
            if(channel == null) {
                channel = new NotificationChannel(channelIdentifier, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            }

            channel.setDescription(channelDescription);
            channel.setName(channelName);

            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void deleteNotificationChannel(String channelIdentifier) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Activity uActivity = UnityPlayer.currentActivity;
            NotificationManager notificationManager = (NotificationManager)uActivity.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.deleteNotificationChannel(channelIdentifier);
        }
    }

    /**
     * Adds random steps of 0 to 999 to a running total until the total is not already stored. For
     * example, with stored codes [412], a first draw of 412 collides, and a second draw of 35
     * gives 447, which is returned.
     */
    private static int generateUniqueId(ArrayList<Integer> intentIDs) {
        Random random = new Random();

        int id = 0;

        do {
            id += random.nextInt(1000);
        }
        while (intentIDs.contains(id));

        return id;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    private static synchronized LocalNotificationStorage getLocalNotificationStorage(Context context) {
        if(_localNotificationStorage == null) {
            _localNotificationStorage = new LocalNotificationStorage(LOCAL_NOTIFICATION_FILE_NAME, context);
            Utils.DebugLog("Creating LocalNotificationStorage instance");
        }
        return _localNotificationStorage;
    }

    /**
     * Removes one request code and persists the list. It takes the caller's Context rather than
     * reading the current activity.
     */
    public static void removeScheduledNotification(int intentIdentifier, Context context) {
        LocalNotificationStorage localNotificationStorage = getLocalNotificationStorage(context);

        localNotificationStorage.removeIntentID(intentIdentifier);
        localNotificationStorage.save(context);
    }

    public static void scheduleNotification(String channelIdentifier,
                                            int identifier,
                                            int delay,
                                            String title,
                                            int titleColor,
                                            String bodyText,
                                            int bodyTextColor,
                                            boolean shouldPlaySound,
                                            int badgeValue,
                                            String bitmapName) {
        // Negative values are flipped, so an identifier of -7 becomes 7.
        if(identifier < 0) {
            identifier *= -1;
        }

        if(badgeValue < 0) {
            badgeValue *= -1;
        }

        Activity uActivity = UnityPlayer.currentActivity;

        Context context = uActivity.getApplicationContext();

        // A zero or negative delay posts right away with request code 0 and stores nothing. Such a
        // notification is cleared only by cancelAll.
        if(delay <= 0) {
            Notifier.Notify(context, channelIdentifier, identifier, 0, title, titleColor, bodyText, bodyTextColor, shouldPlaySound, badgeValue, bitmapName);
        } else {
            AlarmManager alarmManager = (AlarmManager)uActivity.getSystemService(Context.ALARM_SERVICE);

            LocalNotificationStorage localNotificationStorage = getLocalNotificationStorage(context);
            int notificationIntentID = generateUniqueId(localNotificationStorage.getIntentIDs());

            // The 1000L literal makes the multiplication long, because 3,000,000 seconds times
            // 1000 would overflow an int. A delay of 60 gives now plus 60,000 ms.
            long futureTime = System.currentTimeMillis() + (delay * 1000L);

            Intent intent = new Intent(context, Notifier.class);

            // All display values travel as extras under these keys, so the broadcast carries
            // everything needed to build the notification later.
            intent.putExtra("channelIdentifier", channelIdentifier);
            intent.putExtra("identifier", identifier);
            intent.putExtra("intentIdentifier", notificationIntentID);
            intent.putExtra("title", title);
            intent.putExtra("titleColor", titleColor);
            intent.putExtra("bodyText", bodyText);
            intent.putExtra("bodyTextColor", bodyTextColor);
            intent.putExtra("sound", shouldPlaySound);
            intent.putExtra("badgeCount", badgeValue);
            intent.putExtra("backgroundImageName", bitmapName);

            // RTC_WAKEUP fires at a wall-clock time and wakes the device. The unique request code
            // gives each alarm its own PendingIntent; FLAG_UPDATE_CURRENT would overwrite the
            // extras if a code were reused.
            alarmManager.set(AlarmManager.RTC_WAKEUP, futureTime, PendingIntent.getBroadcast(context, notificationIntentID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // The code is saved right after the alarm is set, so a later cancelAllNotifications
            // can rebuild its PendingIntent.
            localNotificationStorage.addIntentID(notificationIntentID);
            localNotificationStorage.save(context);

            Utils.DebugLog(String.format(Locale.ENGLISH, "Scheduled Notification (IntentID: %d, ID: %d, Title: %s (Color: %d), Body: %s (Color: %d), BG Image: %s) in %d seconds with%s sound.", notificationIntentID, identifier, title, titleColor, bodyText, bodyTextColor, bitmapName, delay, shouldPlaySound ? "" : "out"));
        }
    }
}
