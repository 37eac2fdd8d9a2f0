/*
 * Checks the reminder path end to end. Launching and pausing MainActivity schedules an alarm, and
 * the intent that alarm would start is then passed to AlarmReceiver twice. The first run has the
 * reminder preference unset and the second has it set. The test asserts the notification count
 * after each run and the screen the notification opens.
 */
package com.lantera.apneatrainer;

import static com.lantera.apneatrainer.TestHelpers.pref;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void reminderAlarmNotifiesOnlyWhenSwitchedOn() {
        Context app = RuntimeEnvironment.getApplication();
        // The alarm is read after pause, which is when MainActivityTest expects the reminder to be
        // scheduled.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The saved intent is exactly what the alarm's PendingIntent would start.
        Intent started = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Distinct start ids (1, then 2) make each run a separate start of the service.
        Robolectric.buildService(AlarmReceiver.class, started).create().startCommand(0, 1);
        assertEquals(0, shadowOf(notifications).size());

        // commit writes synchronously, so the service sees the flag on its next start.
        pref().edit().putBoolean("is_reminder", true).commit();
        Robolectric.buildService(AlarmReceiver.class, started).create().startCommand(0, 2);
        assertEquals(1, shadowOf(notifications).size());
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        // The content intent's saved intent names the activity that a tap would open.
        Intent opens = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }
}
