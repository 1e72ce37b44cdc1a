/*
 * Hands an alarm broadcast to TransmitterAlarmReceiverService: onReceive copies the broadcast's
 * extras into a service intent and starts that service, doing no further work itself.
 */
package io.dranetec.lib.transmitter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TransmitterAlarmReceiver extends BroadcastReceiver {
    public static final String TAG = TransmitterAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        final Intent onAlarmReceiverServiceIntent = new Intent(context, TransmitterAlarmReceiverService.class);
        onAlarmReceiverServiceIntent.putExtras(intent.getExtras());
        context.startService(onAlarmReceiverServiceIntent);
    }
}
