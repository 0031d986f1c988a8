/*
 * Checks local notifications from scheduling to display. An alarm is scheduled, and firing it lets
 * the broadcast receiver post the notification on the next main-looper idle. The tests also read
 * back custom extras, cancel by id, and send broadcasts addressed to another package, which show
 * nothing. setUp starts a fresh activity and keeps the alarm-manager shadow and notification
 * manager that each test reads.
 */
package com.selvotra.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selvotra.UnityHost;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private UnityPlayerActivity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        activity = UnityHost.start(null);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Fills the service's title, text and small-icon keys, plus one custom campaign key. Only that
     * custom key comes back from getAndClearNotifications.
     */
    private static Bundle notification(String title, String campaign) {
        Bundle data = new Bundle();
        data.putString(NotificationService.EXTRA_CONTENT_TITLE, title);
        data.putString(NotificationService.EXTRA_CONTENT_TEXT, "Your champions are rested");
        data.putString(NotificationService.EXTRA_SMALL_ICON_PACKAGE, "com.selvotra.resources");
        data.putString(NotificationService.EXTRA_SMALL_ICON_NAME, "champions_notification");
        data.putString("campaign", campaign);
        return data;
    }

    @Test
    public void aFiredAlarmShowsTheNotificationAndHandsBackItsCustomExtras() {
        NotificationService service = NotificationService.getInstance();
        service.requestLocalNotification(7, System.currentTimeMillis() + 60_000, true, notification("Ready", "spring"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // With true as the third argument, the scheduled alarm is RTC_WAKEUP.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

        alarms.fireAlarm(alarm);
        // Firing sends the broadcast, and the notification is posted once the main looper runs the
        // receiver.
        shadowOf(getMainLooper()).idle();

        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("Ready", shown.extras.getString(Notification.EXTRA_TITLE));
        // The small icon is found from its package and resource name and resolves to that
        // package's drawable id.
        assertEquals(com.selvotra.resources.R.drawable.champions_notification, shown.getSmallIcon().getResId());
        assertNotNull(activity.getDrawable(shown.getSmallIcon().getResId()));

        NotificationService.NotificationData[] handedBack = service.getAndClearNotifications();
        assertEquals(1, handedBack.length);
        assertArrayEquals(new String[] {"campaign"}, handedBack[0].getKeys());
        assertArrayEquals(new String[] {"spring"}, handedBack[0].getValues());
        // Reading clears the list, so a second call returns nothing.
        assertEquals(0, service.getAndClearNotifications().length);
    }

    @Test
    public void notificationsKeepTheirOwnIdsAndOneCanBeCancelled() {
        NotificationService service = NotificationService.getInstance();
        long inAMinute = System.currentTimeMillis() + 60_000;
        service.requestLocalNotification(7, inAMinute, false, notification("First", "a"));
        service.requestLocalNotification(8, inAMinute, false, notification("Second", "b"));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(getMainLooper()).idle();
        // Each id gets its own notification, so both stay shown.
        assertEquals(2, shadowOf(notifications).size());

        service.cancelLocalNotification(7);
        assertNull(shadowOf(notifications).getNotification(7));
        assertEquals("Second", shadowOf(notifications).getNotification(8).extras.getString(Notification.EXTRA_TITLE));

        service.requestLocalNotification(9, inAMinute, false, notification("Third", "c"));
        // Cancelling before the alarm fires removes it from the schedule as well.
        service.cancelLocalNotification(9);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aBroadcastForAnotherPackageShowsNothing() {
        Intent broadcast = new Intent("com.selvotra.actions.DISPLAY_NOTIFICATION")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(notification("Elsewhere", "x"))
                .putExtra(NotificationService.EXTRA_INTENDED_PACKAGE, "com.example.other");
        activity.sendBroadcast(broadcast);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        // Nothing is shown and nothing is kept for getAndClearNotifications.
        assertEquals(0, NotificationService.getInstance().getAndClearNotifications().length);

        // The same broadcast, readdressed to this app's package, is shown.
        activity.sendBroadcast(broadcast.putExtra(NotificationService.EXTRA_INTENDED_PACKAGE, activity.getPackageName()));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
    }
}
