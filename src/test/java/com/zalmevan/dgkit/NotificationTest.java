/*
 * Follows one local notification from start to end. The activity sets a wake-up alarm about five
 * minutes ahead. Firing that alarm posts a notification with the activity's title and the given
 * text. The notification's intent opens NotificationActivity, which starts DGKitActivity and
 * finishes. The test then fills every slot and deletes them all.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class NotificationTest
{
  @Test
  public void alarmShowsNotificationThatBringsTheGameUp() throws Exception
  {
    DGKitActivity activity = GameHarness.launch().get();
    AlarmManager alarms = activity.getSystemService(AlarmManager.class);
    long before = System.currentTimeMillis();
    activity.LocalNotification_Set(5, "Your gems are ready");

    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    // The first argument counts as minutes: the trigger less 5 × 60 000 ms must fall between the
    // clock read before the call and after it.
    long inFiveMinutes = alarm.getTriggerAtMs() - 5 * 60 * 1000;
    assertTrue(inFiveMinutes >= before && inFiveMinutes <= System.currentTimeMillis());

    // send runs the alarm's PendingIntent, and idle then lets what it started post the
    // notification.
    alarm.operation.send();
    GameHarness.idle();
    Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals(activity.getTitle().toString(), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Your gems are ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    notification.contentIntent.send();
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
    NotificationActivity notificationActivity = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
    assertEquals(DGKitActivity.class.getName(), shadowOf(notificationActivity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(notificationActivity.isFinishing());

    // ten slots, reused in turn
    for (int i = 0; i < DGKitActivity.NOTIFICATIONS_MAX_COUNT; i++)
      activity.LocalNotification_Set(i + 1, "Again");
    // NOTIFICATIONS_MAX_COUNT calls leave that many alarms, one per slot, so DeleteAll has every
    // slot to cancel.
    assertEquals(DGKitActivity.NOTIFICATIONS_MAX_COUNT, shadowOf(alarms).getScheduledAlarms().size());
    activity.LocalNotification_DeleteAll();
    assertNull(shadowOf(alarms).getNextScheduledAlarm());
  }
}
