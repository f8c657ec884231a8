/*
 * Runs the plug-ins end to end inside Robolectric, acting as the engine by putting a built
 * activity in UnityPlayer.currentActivity before any call. Each step calls a public static entry
 * point, then reads the effect back through Robolectric shadows of the notification manager, the
 * alarm manager or the alert dialog. It prints the result with an arrow prefix so that it stands
 * out from the log output.
 */
package net.soldarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import net.soldarix.consentrequester.ConsentRequester;
import net.soldarix.localnotificationscheduler.LocalNotificationScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the Unity engine's part and calls the plug-ins as a game's scripts would, printing what each
 * call gave back. It is no test: run it with mvn -q test -Dtest=UnityGameExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void runAsAUnityGame() {
        // Sends Log output to the console alongside the printed results, including the plug-ins'
        // debug lines and the Unity stub's message.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the first plug-in call, as the engine would set it.
        UnityPlayer.currentActivity = activity;
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        LocalNotificationScheduler.createNotificationChannel("rewards", "Rewards", "Daily rewards");
        print("createNotificationChannel: channel", notifications.getNotificationChannel("rewards").getName());
        LocalNotificationScheduler.scheduleNotification("rewards", 1, 0, "Welcome", 0xFF000000, "Your reward is ready", 0xFF333333, true, 1, "reward_background");
        print("scheduleNotification(delay 0): notifications shown", shadowOf(notifications).size());
        LocalNotificationScheduler.scheduleNotification("rewards", 2, 90, "Come back", 0xFF000000, "A new reward waits", 0xFF333333, false, 2, "reward_background");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Rounds the gap between the trigger time and now to whole seconds, so a 90 second delay
        // prints 90 despite the milliseconds spent between the two calls.
        print("scheduleNotification(delay 90): alarm in seconds", Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0));
        alarms.fireAlarm(alarm);
        // Idling the main looper lets the delivered broadcast run before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        print("alarm fired: notifications shown", shadowOf(notifications).size());
        // A one-hour delay and an empty background name leave an alarm pending, for
        // cancelAllNotifications to remove.
        LocalNotificationScheduler.scheduleNotification("rewards", 3, 3600, "Later", 0xFF000000, "Tomorrow", 0xFF333333, false, 0, "");
        LocalNotificationScheduler.cancelAllNotifications();
        print("cancelAllNotifications: alarms, notifications left", alarms.getScheduledAlarms().size() + ", " + shadowOf(notifications).size());

        print("isLocatedInEU", ConsentRequester.isLocatedInEU());
        ConsentRequester.showConsentDialog("Your data", "May we use it?", "Terms", "Accept", "ConsentManager", "OnConsent");
        print("showConsentDialog: isShowingConsentDialog", ConsentRequester.isShowingConsentDialog());
        // The negative button carries the Accept label, as ConsentRequesterTest checks, so this
        // taps Accept.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        print("Accept tapped: hasConsent", ConsentRequester.hasConsent());
        print("hasRequestedConsent", ConsentRequester.hasRequestedConsent());
        print("getConsentTimeStamp", ConsentRequester.getConsentTimeStamp());
        ConsentRequester.resetConsent();
        print("resetConsent: hasConsent", ConsentRequester.hasConsent());
    }

    private static void print(String call, Object result) {
        System.out.println("==> " + call + ": " + result);
    }
}
