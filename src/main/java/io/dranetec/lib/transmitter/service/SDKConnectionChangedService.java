/*
 * Handles connection-change intents on an IntentService worker thread, one at a time, and
 * reconnects the driver through HTTransmitterService only for an explicit offline report while a
 * driver is live.
 */
package io.dranetec.lib.transmitter.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import io.dranetec.lib.common.util.HTLog;

/**
 * Reconnects a live driver after ConnectionLostReceiver reported the connection offline.
 */
public class SDKConnectionChangedService extends IntentService {

    private static final String TAG = SDKConnectionChangedService.class.getSimpleName();

    public SDKConnectionChangedService() {
        super(SDKConnectionChangedService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra defaults to true, so only an explicit false continues; a null intent is
        // ignored.
        if (intent == null || intent.getBooleanExtra("io.dranetec.lib.transmitter.connection_online", true)) {
            return;
        }
        Context context = getApplicationContext();
        HTTransmitterService transmitterService = HTTransmitterService.getInstance(context);
        // With no live driver there is nothing to reconnect, so the offline report is dropped.
        if (transmitterService.isDriverLive()) {
            HTLog.i(TAG, "Connection lost: reconnecting driver");
            // Reconnects with the driver ID the transmitter service already holds.
            HTTransmitterService.connectDriver(context, transmitterService.getDriverID());
        }
    }
}
