/*
 * Restarts location tracking and uploads queued device logs each time this background intent
 * service handles an intent. Both steps go through singletons fetched with the application
 * context, so the service keeps no state of its own. Restarting tracking needs a live driver, and
 * the log upload needs both a connection and pending logs.
 */
package io.dranetec.lib.transmitter.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import io.dranetec.lib.common.logs.PostDeviceLogsManager;
import io.dranetec.lib.common.network.HTHttpClient;
import io.dranetec.lib.common.network.HTNetworkRequest;

public class BootReceiverService extends IntentService {

    /**
     * Label passed with the device-log upload; it is used nowhere else here.
     */
    private static final String VERSION_NAME = "TransmitterSDK/1.5.0";

    public BootReceiverService() {
        super(BootReceiverService.class.getSimpleName());
    }

    public BootReceiverService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        HTTransmitterService transmitterService = HTTransmitterService.getInstance(context);
        // The restart is only attempted for a live driver, so with no live driver no location
        // tracking is started.
        if (transmitterService.isDriverLive()) {
            transmitterService.restartLocationServiceIfNotActive();
        }
        // send device logs if any
        if (HTHttpClient.isInternetConnected(context)
                && PostDeviceLogsManager.getInstance(context).hasPendingDeviceLogs()) {
            PostDeviceLogsManager.getInstance(
                    context).postDeviceLogs(VERSION_NAME,
                                             HTNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP);
        }
    }
}
