/*
 * Turns a GCM data bundle into a system notification. Both onMessageReceived and the
 * scheduled-alarm path call showNotification, which first checks the flags string. "delayed" or
 * "scheduled" hand the bundle to NotificaionDeletionReciever's alarm methods and return. "sticky"
 * adds a delete intent that reposts the notification after it is dismissed. Otherwise it reads the
 * display fields, downloads optional images on the calling thread and picks a style from type. It
 * posts under the numeric id key, so a later message with the same id replaces the earlier one.
 */
package com.teldanix.tipcom.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.teldanix.tipcom.MainActivity;
import com.teldanix.tipcom.R;
import com.teldanix.tipcom.services.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class gcmListenerService extends com.google.android.gms.gcm.GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        showNotification(getApplicationContext(), data);
    }

    /**
     * Expects a non-null bundle. Because image URLs are read synchronously, callers run this off
     * the main thread, as ScheduledNotificationTask does.
     */
    public static void showNotification(Context context, Bundle data) {
        String messageId = data.getString("id");
        String type = data.getString("type");
        String title = data.getString("title");
        String body = data.getString("body");
        String subtext = data.getString("subtext");
        String icon = data.getString("icon");
        String largeIconUrl = data.getString("largeicon_url");
        String sound = data.getString("sound");
        String badge = data.getString("badge");
        String action = data.getString("action");
        String actionParam = data.getString("action_param");
        String flags = data.getString("flags");
        // Markers are matched as substrings and removed with replace before deferring, so the
        // bundle that comes back through the alarm is shown instead of being deferred again.
        if(flags != null) {
            if(flags.contains("delayed")) {
                String delayStr = data.getString("delay_interval");
                if (delayStr != null) {
                    // Example: delay_interval "60000" shows the notification about one minute
                    // later. Zero, a negative value or a missing interval falls through to the
                    // scheduled check and then to immediate display.
                    int delay = Integer.parseInt(delayStr);
                    if (delay > 0) {
                        flags = flags.replace("delayed", "");
                        data.putString("flags", flags);
                        data.remove("delay_interval"); //Removed so the rescheduled notification is not delayed again.
                        NotificaionDeletionReciever.scheduleAfterDelay(context, data, delay);
                        return; //We don't want to show the notification just yet.
                    }
                }
            }
            if(flags.contains("scheduled")) {
                String datetime = data.getString("scheduled_datetime");
                    // scheduled_datetime uses the yyyy-MM-dd HH:mm:ss form. If parsing fails,
                    // scheduleAtTime only logs it, and because this branch still returns, the
                    // message is never shown.
                    if (datetime != null) {
                        flags = flags.replace("scheduled", "");
                        data.putString("flags", flags);
                        data.remove("scheduled_datetime");
                        NotificaionDeletionReciever.scheduleAtTime(context, data, datetime);
                        return; //We don't want to show the notification just yet.
                    }
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Without an id every message uses notification id 0, so such messages replace one
        // another.
        int message = 0;
        if (messageId != null && !messageId.isEmpty()) {
            message = Integer.parseInt(messageId);
        }

        // This check comes after the deferral branches, so a deferred message with no body still
        // sets an alarm and is dropped only when the alarm fires.
        if (body == null || body.isEmpty()) {
            return; //We have to have a message body.
        }

        builder.setContentText(body);
        if (title != null && !title.isEmpty()) {
            builder.setContentTitle(title);
        } else {
            builder.setContentTitle(context.getString(R.string.app_name));
        }

        if (subtext != null && !subtext.isEmpty()) {
            builder.setSubText(subtext);
        }

        int iconId;
        if (icon != null && !icon.isEmpty()) {
            // icon names a mipmap resource; getIdentifier returns 0 for an unknown name, and the
            // launcher icon is used instead.
            iconId = context.getResources().getIdentifier(icon, "mipmap", context.getPackageName());
            if (iconId <= 0) {
                iconId = R.mipmap.ic_launcher_noshadow;
            }
        } else {
            iconId = R.mipmap.ic_launcher_noshadow;
        }
        builder.setSmallIcon(iconId);

        // The bundled icon is decoded first so it stays in place when the URL download fails or
        // decodes to null.
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        if (largeIconUrl != null && !largeIconUrl.isEmpty()) {
            Bitmap url_pic = null;
            try {
                URL url = new URL(largeIconUrl);
                // This is a blocking network read on the calling thread; an IOException is logged
                // and the default icon is kept.
                InputStream stream = (InputStream) url.getContent();
                url_pic = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (url_pic != null) {
                largeIcon = url_pic;
            }
        }
        builder.setLargeIcon(largeIcon);

        if (sound != null && !sound.isEmpty()) {
            // "default", or a raw name that does not resolve, keeps the system notification sound.
            // A resolved name becomes an android.resource URI built from the numeric resource id.
            // The vibration pattern waits 250 ms, vibrates 300, pauses 100, vibrates 100, pauses
            // 100, then vibrates 500.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (!sound.equals("default")) {
                int soundId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
                if (soundId > 0) {
                    soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
                }
            }
            builder.setSound(soundUri).setVibrate(new long[]{250L, 300L, 100L, 100L, 100L, 500L});
        }

        if (badge != null && !badge.isEmpty()) {
            try {
                // Only a positive integer updates both the launcher badge and the notification
                // number; zero or negative changes neither, and a non-number is caught and logged.
                int badgeInt = Integer.parseInt(badge);
                if (badgeInt > 0) {
                    DeviceInfo.setBadgeCount(context, badgeInt);
                    builder.setNumber(badgeInt);
                }
            } catch (Exception ex) {
                Log.i("TIPSTER_DEBUG", "Badge error");
            }
        }

        if (action != null && !action.isEmpty()) {
            // Only "startActivity" is recognised; any other value sets no content intent.
            if (action.equals("startActivity")) {
                Intent intent = new Intent(context, MainActivity.class);
                if (actionParam != null && !actionParam.isEmpty()) {
                    intent.putExtra("startParameter", actionParam);
                }
                // Every PendingIntent to MainActivity here uses request code 0 and
                // FLAG_UPDATE_CURRENT, so they share one PendingIntent, and the newest
                // startParameter also applies to notifications still on screen.
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pIntent);
            }
        }

        // Each styled type also adds a button with the same MainActivity intent; if its content is
        // missing, the notification stays in the plain single-line style.
        if (type != null && !type.isEmpty()) {
            if (type.equals("bigtext")) {
                String bigBody = data.getString("big_body");
                if (bigBody != null && !bigBody.isEmpty()) {
                    Intent intent = new Intent(context, MainActivity.class);
                    if (actionParam != null && !actionParam.isEmpty()) {
                        intent.putExtra("startParameter", actionParam);
                    }
                    PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                    bigStyle.bigText(bigBody);
                    builder.setStyle(bigStyle).addAction(R.drawable.ic_media_play, context.getString(R.string.show_in_tipcom), pIntent);
                }
            }
            if (type.equals("list")) {
                String lines = data.getString("lines");
                if (lines != null && !lines.isEmpty()) {
                    // Lines are split on the pipe character, so "a|b|c" gives three inbox lines;
                    // trailing empty pieces are dropped, so a value made only of separators gives
                    // an empty array and no style.
                    String[] lines_arr = lines.split("\\|");
                    if(lines_arr.length > 0) {
                        NotificationCompat.InboxStyle inBoxStyle = new NotificationCompat.InboxStyle();
                        for (String line : lines_arr) {
                            inBoxStyle.addLine(line);
                        }
                        Intent intent = new Intent(context, MainActivity.class);
                        if (actionParam != null && !actionParam.isEmpty()) {
                            intent.putExtra("startParameter", actionParam);
                        }
                        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setStyle(inBoxStyle).addAction(R.drawable.ic_media_play, context.getString(R.string.show_in_tipcom), pIntent);
                    }
                }
            }
            if (type.equals("image")) {
                String imageUrl = data.getString("image_url");
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Bitmap bitmap = null;
                    try {
                        URL url = new URL(imageUrl);
                        InputStream stream = (InputStream) url.getContent();
                        bitmap = BitmapFactory.decodeStream(stream);
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // If the download fails or does not decode, neither the big picture nor the
                    // extra button is added.
                    if (bitmap != null) {
                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.bigPicture(bitmap);

                        Intent intent = new Intent(context, MainActivity.class);
                        if (actionParam != null && !actionParam.isEmpty()) {
                            intent.putExtra("startParameter", actionParam);
                        }
                        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setStyle(bigPictureStyle).addAction(R.drawable.ic_media_play, context.getString(R.string.show_in_tipcom), pIntent);
                    }
                }
            }
        }

        // getColor(int, Theme) exists only from API 23; older devices use the one-argument form.
        builder.setColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getResources().getColor(R.color.Green, null) : context.getResources().getColor(R.color.Green))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setLights(Color.GREEN, 1000, 4000)
                .setGroup("tipcom_notifications");

        if(flags != null) {
            // The delete intent carries the whole bundle with "sticky" still in flags, which
            // NotificaionDeletionReciever strips before reposting.
            if(flags.contains("sticky")) {
                Intent iDeleter = new Intent(context, NotificaionDeletionReciever.class);
                iDeleter.putExtras(data);

                PendingIntent pending = PendingIntent.getBroadcast(context, 0, iDeleter, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setDeleteIntent(pending);
            }
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already on screen updates that notification instead of adding a new
        // one.
        manager.notify(message, builder.build());
    }
}
