/*
 * Builds and posts a notification from its parts, either when Notify is called directly or when an
 * alarm's broadcast arrives. onReceive unpacks the intent's extras into Notify. Notify fills a
 * custom RemoteViews layout, posts it under identifier, sets the launcher badge to badgeValue, and
 * logs. After that, onReceive tells LocalNotificationScheduler to drop the alarm's intent ID.
 */
package net.soldarix.localnotificationscheduler;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.Locale;

/**
 * Receives the alarms that LocalNotificationScheduler sets, and posts notifications.
 */
public final class Notifier extends BroadcastReceiver {
    /**
     * Posts the notification under identifier, drawn with the notification_background layout.
     * bitmapName names a drawable of the app; with none of that name the background stays empty.
     */
    public static void Notify(Context context, String channelIdentifier, int identifier, int intentIdentifier, String title, int titleColor, String bodyText, int bodyTextColor, boolean shouldPlaySound, int badgeValue, String bitmapName) {
        // The app's launcher icon serves as both the small status icon and the image in the custom
        // view.
        int appIcon = context.getApplicationInfo().icon;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_background);
        remoteViews.setTextViewText(R.id.title_text, title);
        remoteViews.setTextColor(R.id.title_text, titleColor);
        remoteViews.setTextViewText(R.id.description_text, bodyText);
        remoteViews.setTextColor(R.id.description_text, bodyTextColor);
        remoteViews.setImageViewResource(R.id.app_icon, appIcon);

        // getIdentifier returns 0 when no drawable has that name, and this check skips exactly
        // that case.
        int backgroundImage = context.getResources().getIdentifier(bitmapName, "drawable", context.getPackageName());
        if(backgroundImage != 0) {
            remoteViews.setImageViewResource(R.id.background_image, backgroundImage);
        }

        // Android O and later require a channel ID in the builder; on older versions
        // channelIdentifier is ignored.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelIdentifier)
                : new Notification.Builder(context);
        builder.setSmallIcon(appIcon)
                .setContentTitle(title)
                .setContentText(bodyText)
                .setCustomContentView(remoteViews)
                .setNumber(badgeValue);

        if(shouldPlaySound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same identifier replaces the earlier notification rather than
        // adding a second one.
        notificationManager.notify(identifier, builder.build());

        Badger.setBadge(context, badgeValue);

        Utils.DebugLog(String.format(Locale.ENGLISH, "Notified (IntentID: %d, ID: %d, Title: %s, Body: %s, BG Image: %s).", intentIdentifier, identifier, title, bodyText, bitmapName));
    }

    /**
     * Reads back the extras under the names that scheduleNotification puts them, posts the
     * notification, then forgets the alarm's intent ID.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in a local because it is passed to Notify for the log and also used afterwards to
        // remove the stored ID; a missing extra gives 0.
        int intentIdentifier = intent.getIntExtra("intentIdentifier", 0);

        Notify(context,
                intent.getStringExtra("channelIdentifier"),
                intent.getIntExtra("identifier", 0),
                intentIdentifier,
                intent.getStringExtra("title"),
                intent.getIntExtra("titleColor", 0),
                intent.getStringExtra("bodyText"),
                intent.getIntExtra("bodyTextColor", 0),
                intent.getBooleanExtra("sound", false),
                intent.getIntExtra("badgeCount", 0),
                intent.getStringExtra("backgroundImageName"));

        // Runs only after posting, so if Notify throws, the ID stays stored.
        LocalNotificationScheduler.removeScheduledNotification(intentIdentifier, context);
    }
}
