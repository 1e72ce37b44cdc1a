/*
 * Logs a connection-lost broadcast and starts SDKConnectionChangedService with the online extra
 * set to false. All further handling of the state change is left to that service.
 */
package io.dranetec.lib.transmitter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.dranetec.lib.common.util.HTLog;

/**
 * Basic Broadcast Receiver for Connection Lost Broadcasts.
 */
public class ConnectionLostReceiver extends BroadcastReceiver {

    private static final String TAG = ConnectionLostReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        HTLog.i(TAG, "Connection Lost broadcast received");

        // Start service to handle state change
        Intent sdkConnectionOfflineIntent = new Intent(context, SDKConnectionChangedService.class);
        // The false value is what tells the started service that the connection went offline.
        sdkConnectionOfflineIntent.putExtra("io.dranetec.lib.transmitter.connection_online", false);
        context.startService(sdkConnectionOfflineIntent);
    }
}
