/*
 * Re-arms notifications through AlarmManager. scheduleAfterDelay and scheduleAtTime put the given
 * extras into a broadcast to ScheduledNotificaionReciever, which later shows the notification.
 * onReceive runs when a sticky notification is dismissed, because gcmListenerService sets this
 * receiver as the delete intent. It strips the sticky marker and the sound, then schedules the
 * same extras again after sticky_delay milliseconds, or after 40 minutes.
 */
package com.teldanix.tipcom.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NotificaionDeletionReciever extends BroadcastReceiver {

    public static void scheduleAfterDelay(Context context, Bundle extras, int delay) {
        Intent iScheduler = new Intent(context, ScheduledNotificaionReciever.class);
        iScheduler.putExtras(extras);

        // Request code 0 with FLAG_UPDATE_CURRENT gives every broadcast to this receiver the same
        // PendingIntent, so a new call replaces the extras and the pending alarm of the previous
        // one.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, iScheduler, PendingIntent.FLAG_UPDATE_CURRENT);

        // The elapsedRealtime base matches ELAPSED_REALTIME_WAKEUP and counts time spent asleep;
        // delay is in milliseconds, so 2400000 fires 40 minutes later.
        long time = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pending);
    }

    public static void scheduleAtTime(Context context, Bundle extras, String datetime) {
        if(datetime != null && !datetime.isEmpty()) {
            long millis;
            // The pattern is parsed in the device's default time zone; a string that does not
            // match is logged and nothing is scheduled.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Calendar c = Calendar.getInstance();
                c.setTime(format.parse(datetime));
                millis = c.getTimeInMillis();

            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }
            Intent iScheduler = new Intent(context, ScheduledNotificaionReciever.class);
            iScheduler.putExtras(extras);

            PendingIntent pending = PendingIntent.getBroadcast(context, 0, iScheduler, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP takes wall-clock millis; a time already in the past makes the alarm fire
            // straight away.
            alarmManager.set(AlarmManager.RTC_WAKEUP, millis, pending);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Removing "sticky" means the reposted notification gets no delete intent, so dismissing
        // it again does not schedule it again; for example, flags "sticky" becomes "".
        String flags = extras.getString("flags");
        if(flags != null) {
            flags = flags.replace("sticky", "");
            extras.putString("flags", flags);
        }
        // With sound gone, the reposted notification is silent and does not vibrate, because
        // showNotification sets both only when sound is present.
        extras.remove("sound");

        int delay = 0;
        // sticky_delay is a decimal string of milliseconds; if it is absent, zero or negative,
        // delay stays 0 and the default applies.
        String miliseconds = extras.getString("sticky_delay");
        if(miliseconds != null) {
            int ms = Integer.parseInt(miliseconds);
            if (ms > 0) {
                delay = ms;
            }
        }
        if(delay == 0) {
            //Default delay is 40 min.
            delay = 2400000;
        }
        scheduleAfterDelay(context, extras, delay);
    }
}
