/*
 * Each start reads the reminder flag from the app's private preferences. When the flag is on, it
 * posts one notification that opens MainActivity when tapped, and then the service stops itself.
 * The service is only started, never bound.
 */
package com.lantera.apneatrainer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the daily alarm that TrainingTask sets; posts the training reminder when the
 * Reminder switch is on, then stops.
 */
public class AlarmReceiver extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag defaults to false, so a missing key posts nothing.
        boolean isReminder = getSharedPreferences("com.lantera.apneatrainer", Context.MODE_PRIVATE)
                .getBoolean(getString(R.string.is_reminder), false);
        if (isReminder) {
            PendingIntent mainIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.body)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.reminder_text))
                    .setContentIntent(mainIntent)
                    .setAutoCancel(true)
                    .build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 makes a new reminder replace one that is still showing instead of
            // stacking beside it.
            notificationManager.notify(0, notification);
        }
        // stopSelf(startId) ends the service only if no newer start has arrived, and
        // START_NOT_STICKY keeps the system from restarting it after a kill.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
