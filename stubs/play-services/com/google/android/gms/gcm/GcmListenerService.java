/*
 * Stand-in for Google Play services (GCM client), which is not served and needs the Google Play
 * services app on the device. The device delivers a message as this service's start intent
 * (com.google.android.c2dm.intent.RECEIVE, the message's keys as extras, "from" the sender); it
 * goes to onMessageReceived off the main thread.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Only RECEIVE reaches a callback; there is no onDeletedMessages, onMessageSent or
        // onSendError as Play services' GcmListenerService has.
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Bundle data = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        final String from = data.getString("from");
        data.remove("from");
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(from, data);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
