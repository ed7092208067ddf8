/*
 * Fired by the alarms set in NotificaionDeletionReciever. It stores the context and extras in
 * fields, then hands itself to ScheduledNotificationTask, which reads those fields.
 */
package com.teldanix.tipcom.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ScheduledNotificaionReciever extends BroadcastReceiver {
    Context context;
    Bundle extras;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        this.extras = intent.getExtras();
        ScheduledNotificationTask task = new ScheduledNotificationTask(this);
        task.execute();
    }
}
