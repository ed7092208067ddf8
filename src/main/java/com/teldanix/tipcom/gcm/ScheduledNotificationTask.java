/*
 * Runs gcmListenerService.showNotification on an AsyncTask worker thread. It reads context and
 * extras from the receiver fields set just before execute(), so the network image downloads inside
 * showNotification stay off the main thread.
 */
package com.teldanix.tipcom.gcm;

import android.os.AsyncTask;

class ScheduledNotificationTask extends AsyncTask<Void, Void, Void> {

    final ScheduledNotificaionReciever receiver;

    ScheduledNotificationTask(ScheduledNotificaionReciever context) {
        receiver = context;
    }

    protected Void sendScheduledNotification(Void...params) {
        gcmListenerService.showNotification(receiver.context, receiver.extras);
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return sendScheduledNotification(params);
    }
}
