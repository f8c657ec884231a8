/*
 * Exercises LocalNotificationScheduler through Robolectric: creating channels, posting at once or
 * after a delay, firing alarms, and cancelling after a simulated restart. The restart helper nulls
 * the scheduler's cached storage. storedIntentIDs reads the preferences file anew through a fresh
 * LocalNotificationStorage, so the assertions see only what was saved, never the in-memory list.
 */
package net.soldarix.localnotificationscheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationSchedulerTest {
    private Activity activity;
    private NotificationManager notificationManager;
    private ShadowAlarmManager alarms;

    @Before
    public void startGame() {
        // The scheduler's static storage outlives a test, as it would outlive a game's activity.
        restartGame();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private static void restartGame() {
        // The saved file stays in place, so only what was saved survives the restart.
        ReflectionHelpers.setStaticField(LocalNotificationScheduler.class, "_localNotificationStorage", null);
    }

    private List<Integer> storedIntentIDs() {
        // The file name has to match the one the scheduler writes, or this reads an empty list.
        return new LocalNotificationStorage("LocalNotificationFile", activity).getIntentIDs();
    }

    private static void schedule(int identifier, int delay) {
        // Every call shares the rewards channel, the same colors and badge 3, so assertShown can
        // check fixed values.
        LocalNotificationScheduler.scheduleNotification("rewards", identifier, delay, "Title", 0xFF112233, "Body", 0xFF445566, true, 3, "none");
    }

    /** Checks the notification's view, as the system would draw it, and its badge number. */
    private void assertShown(int identifier) {
        Notification notification = shadowOf(notificationManager).getNotification(identifier);
        assertEquals("rewards", notification.getChannelId());
        assertEquals(3, notification.number);
        // Applying the RemoteViews inflates real views, whose text and color can be read back.
        View view = notification.contentView.apply(activity, null);
        TextView title = view.findViewById(R.id.title_text);
        TextView body = view.findViewById(R.id.description_text);
        assertEquals("Title", title.getText().toString());
        assertEquals(0xFF112233, title.getCurrentTextColor());
        assertEquals("Body", body.getText().toString());
        assertEquals(0xFF445566, body.getCurrentTextColor());
    }

    @Test
    public void channelIsCreatedOrRenamedKeepingImportanceAndDeleted() {
        LocalNotificationScheduler.createNotificationChannel("news", "News", "Game news");
        assertEquals("News", notificationManager.getNotificationChannel("news").getName());

        // The channel is created directly with high importance first, to show that the plug-in's
        // rename keeps that importance.
        notificationManager.createNotificationChannel(new NotificationChannel("rewards", "Rewards", NotificationManager.IMPORTANCE_HIGH));
        LocalNotificationScheduler.createNotificationChannel("rewards", "Prizes", "Daily prizes");
        NotificationChannel channel = notificationManager.getNotificationChannel("rewards");
        assertEquals("Prizes", channel.getName());
        assertEquals("Daily prizes", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        LocalNotificationScheduler.deleteNotificationChannel("rewards");
        assertNull(notificationManager.getNotificationChannel("rewards"));
    }

    @Test
    public void noDelayPostsAtOnceUnderThePositiveIdentifier() {
        // A negative identifier is posted under its absolute value, 7, and a zero delay leaves no
        // alarm and no stored ID.
        schedule(-7, 0);

        assertShown(7);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(storedIntentIDs().isEmpty());
    }

    @Test
    public void firedAlarmPostsTheNotificationAndForgetsItsID() {
        long before = System.currentTimeMillis();
        schedule(5, 90);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger time must be 90000 milliseconds after some moment between before and now.
        assertTrue(alarm.triggerAtTime >= before + 90000 && alarm.triggerAtTime <= System.currentTimeMillis() + 90000);
        assertEquals(1, storedIntentIDs().size());
        // Nothing is posted until the alarm fires.
        assertNull(shadowOf(notificationManager).getNotification(5));

        alarms.fireAlarm(alarm);
        // Runs the delivered broadcast, so that Notifier posts the notification and removes the
        // ID.
        shadowOf(Looper.getMainLooper()).idle();

        assertShown(5);
        assertTrue(storedIntentIDs().isEmpty());
    }

    @Test
    public void removingAnIDRemovesThatIDNotAnIndex() {
        LocalNotificationStorage storage = new LocalNotificationStorage("LocalNotificationFile", activity);
        storage.addIntentID(1);
        // With IDs 1 and 0, removing by index and removing by value differ: removing index 1 would
        // drop 0, while removing the value 1 leaves [0].
        storage.addIntentID(0);
        storage.save(activity);

        LocalNotificationScheduler.removeScheduledNotification(1, activity);

        assertEquals(Collections.singletonList(0), storedIntentIDs());
    }

    @Test
    public void cancelAllAfterARestartCancelsStoredAlarmsNotificationsAndBadge() {
        schedule(1, 60);
        schedule(2, 120);
        // A zero delay posts at once, so the test covers both pending alarms and a shown
        // notification.
        schedule(3, 0);
        // From here on, the scheduler knows about the pending alarms only through what it saved.
        restartGame();

        LocalNotificationScheduler.cancelAllNotifications();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(storedIntentIDs().isEmpty());
        assertEquals(0, shadowOf(notificationManager).size());
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The last broadcast must be the badge reset to 0; the default of -1 tells a missing extra
        // apart from 0.
        Intent badge = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(0, badge.getIntExtra("badge_count", -1));
    }
}
