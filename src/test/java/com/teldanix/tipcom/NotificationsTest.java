/*
 * Feeds GCM messages to gcmListenerService the way the device does, then checks the notifications,
 * alarms and broadcasts the app produces. A local HttpServer serves a picture for large icons and
 * big pictures. deliver starts the service and idles until it stops itself; fire triggers a
 * scheduled alarm and waits for the notification with the given id. The tests cover the message
 * keys the service reads, fallbacks for missing or bad values, delayed and scheduled messages,
 * sticky notifications that return after dismissal, and the badge count.
 */
package com.teldanix.tipcom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;
import com.teldanix.tipcom.gcm.gcmListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Context app;
    private NotificationManager notifications;
    private ShadowAlarmManager alarms;
    private HttpServer pictures;
    private String pictureUrl;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.prepare();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow lets tests inspect scheduled alarms and fire them by hand.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A 32 x 32 picture, told apart from the 48 x 48 default large icon; sent as a stream (see README).
        byte[] picture = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_media_play.png"));
        // Bound to loopback on a port the system picks; pictureUrl is built from that port.
        pictures = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pictures.createContext("/pic.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, picture.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(picture);
            }
        });
        pictures.start();
        pictureUrl = "http://localhost:" + pictures.getAddress().getPort() + "/pic.png";
    }

    @After
    public void tearDown() {
        // Stopped after each test, so no server outlives its test and each test gets a fresh port.
        pictures.stop(0);
    }

    /**
     * Argument pairs become string extras: message("id", "7", "title", "T") gives id=7 and
     * title=T. An odd count fails on the last key.
     */
    private static Bundle message(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /** Delivers a message as the device does, and waits until the service has handled it. */
    private Notification deliver(Bundle data) throws Exception {
        // Messages arrive as a RECEIVE intent carrying the data as extras and a sender in from.
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data).putExtra("from", "000000000000");
        ServiceController<gcmListenerService> service = Robolectric.buildService(gcmListenerService.class, receive).create();
        service.startCommand(0, 1);
        // The service may finish after startCommand returns, so the test idles until it stops
        // itself before reading anything.
        Device.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        // Read under the message's id, or 0 when none is given; null means nothing was shown.
        return shadowOf(notifications).getNotification(Integer.parseInt(data.getString("id", "0")));
    }

    private Notification fire(ScheduledAlarm alarm, int id) throws Exception {
        alarms.fireAlarm(alarm);
        // Firing only starts the work, so the test waits until a notification with this id is
        // posted.
        Device.idleUntil(() -> shadowOf(notifications).getNotification(id) != null);
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void aPushMessageIsShownWithWhatItCarries() throws Exception {
        // icon names no drawable, so ic_launcher_noshadow is expected as the small icon.
        Notification shown = deliver(message("id", "7", "title", "Kick-off", "body", "Tips are in", "subtext", "Today",
                "icon", "no_such_icon", "largeicon_url", pictureUrl, "sound", "default", "action", "startActivity",
                "action_param", "tips/7", "type", "bigtext", "big_body", "All of today's tips"));

        assertEquals("Kick-off", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tips are in", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Today", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("All of today's tips", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher_noshadow, shown.icon);
        // A width of 32 proves the downloaded picture, not the 48-pixel default, became the large
        // icon.
        assertEquals(32, shown.getLargeIcon().loadDrawable(app).getIntrinsicWidth());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), shown.sound);
        assertArrayEquals(new long[]{250L, 300L, 100L, 100L, 100L, 500L}, shown.vibrate);
        // Tapping opens MainActivity with action_param as startParameter, which MainActivity
        // appends to its home URL.
        assertEquals("tips/7", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("startParameter"));
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // A button titled show_in_tipcom is added.
        assertEquals(app.getString(R.string.show_in_tipcom), shown.actions[0].title.toString());
    }

    @Test
    public void missingPartsFallBackAndEachStyleNeedsItsKey() throws Exception {
        // A message without a body shows nothing.
        assertNull(deliver(message("id", "1", "title", "No body")));

        // The icon URL points at a path the server doesn't serve, and no_such_sound names no
        // sound.
        Notification plain = deliver(message("id", "2", "body", "b", "largeicon_url", pictureUrl.replace("pic", "missing"),
                "sound", "no_such_sound", "type", "list", "lines", "|"));
        // A missing title falls back to app_name.
        assertEquals(app.getString(R.string.app_name), plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // An unreachable picture falls back to the 48-pixel default icon.
        assertEquals(48, plain.getLargeIcon().loadDrawable(app).getIntrinsicWidth());
        // An unknown sound name falls back to the default notification tone.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), plain.sound);
        // With no action key there is no button.
        assertNull(plain.actions);

        // lines is split on "|", so "a|b|c" gives three entries; with no sound key the
        // notification is silent.
        Notification list = deliver(message("id", "3", "body", "b", "type", "list", "lines", "a|b|c"));
        assertEquals(3, list.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertNull(list.sound);

        Notification image = deliver(message("id", "4", "body", "b", "type", "image", "image_url", pictureUrl));
        // For type image the picture at image_url becomes the big picture, and one button is still
        // added.
        assertNotNull(image.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(1, image.actions.length);
    }

    @Test
    public void deferredMessagesAreShownWhenTheirAlarmFires() throws Exception {
        // The clock is read before delivery, so delay_interval 60000 is expected at before + 60000
        // on the elapsed clock.
        long before = SystemClock.elapsedRealtime();
        // A delayed message shows nothing at first and only schedules an alarm.
        assertNull(deliver(message("id", "5", "body", "later", "flags", "delayed", "delay_interval", "60000")));
        ScheduledAlarm delayed = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, delayed.type);
        assertEquals(before + 60000, delayed.triggerAtTime);
        assertEquals("later", fire(delayed, 5).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // scheduled_datetime must be read as yyyy-MM-dd HH:mm:ss in the default time zone, like
        // the expected value below, and the alarm uses wall-clock RTC time.
        assertNull(deliver(message("id", "6", "body", "at six", "flags", "scheduled", "scheduled_datetime", "2030-01-02 06:00:00")));
        ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-01-02 06:00:00").getTime(), scheduled.triggerAtTime);
        assertNotNull(fire(scheduled, 6));

        // An unparsable date neither shows the message nor leaves an alarm scheduled.
        assertNull(deliver(message("id", "8", "body", "never", "flags", "scheduled", "scheduled_datetime", "tomorrow")));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aDismissedStickyNotificationComesBackWithoutStickyOrSound() throws Exception {
        Notification sticky = deliver(message("id", "9", "body", "stay", "flags", "sticky", "sound", "default"));
        long before = SystemClock.elapsedRealtime();
        // Sending the delete intent acts like the user swiping the notification away.
        sticky.deleteIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ScheduledAlarm again = alarms.peekNextScheduledAlarm();
        // With no sticky_delay the replay is due 2400000 ms, that is 40 minutes, after dismissal.
        assertEquals(before + 2400000, again.triggerAtTime);
        Intent replay = shadowOf(again.operation).getSavedIntent();
        // The replayed message drops sticky and sound, so it returns once, silently, and can't be
        // dismissed into another replay.
        assertFalse(replay.getStringExtra("flags").contains("sticky"));
        assertNull(replay.getStringExtra("sound"));
        // Cancelled so that fire's wait sees the returning notification and not the first one with
        // the same id.
        notifications.cancelAll();
        Notification back = fire(again, 9);
        assertNull(back.deleteIntent);
        assertNull(back.sound);

        // sticky_delay 5000 replaces the default delay.
        deliver(message("id", "10", "body", "stay", "flags", "sticky", "sticky_delay", "5000")).deleteIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarms.peekNextScheduledAlarm().triggerAtTime);
        deliver(message("id", "11", "body", "stay", "flags", "sticky", "sticky_delay", "0")).deleteIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // sticky_delay 0 falls back to 2400000, so zero counts as unset.
        assertEquals(SystemClock.elapsedRealtime() + 2400000, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void aPositiveBadgeSetsTheCountAndTheLauncherBadge() throws Exception {
        // badge 3 sets Notification.number and sends the badge broadcast, which is the first one
        // recorded.
        assertEquals(3, deliver(message("id", "12", "body", "b", "badge", "3")).number);
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", 0));
        assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));

        // Cleared so that the check below sees only broadcasts from the next two messages.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // A badge of zero or one that isn't a number leaves number at 0 and sends no broadcast.
        assertEquals(0, deliver(message("id", "13", "body", "b", "badge", "0")).number);
        assertEquals(0, deliver(message("id", "14", "body", "b", "badge", "many")).number);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }
}
