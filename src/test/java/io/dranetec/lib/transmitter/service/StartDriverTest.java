/*
 * Starts a driver through HTTransmitterService and checks both what holds at once and what follows
 * the asynchronous MQTT connection. At once: the callback result, the live flag, both driver IDs,
 * the location service intent carrying SDK controls, and alarms for jobs 4, 5 and 6. After the
 * connection: the connected flag, both broadcasts in order, and a connection message on the
 * broker. setUp registers one receiver for the started and connected broadcasts.
 */
package io.dranetec.lib.transmitter.service;

import static io.dranetec.lib.transmitter.service.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import io.dranetec.lib.common.controls.SDKControls;
import io.dranetec.lib.transmitter.model.TransmitterConstants;
import io.dranetec.lib.transmitter.model.callback.HTStartDriverStatusCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 2 to 4: starting a driver, its connection and the driver state.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDriverTest {

    private Application app;
    /**
     * Broadcast actions in arrival order, so the test can check which came first.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = freshApp();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter(TransmitterConstants.HT_ON_LOCATION_SERVICE_STARTED_INTENT);
        filter.addAction(TransmitterConstants.HT_DRIVER_CONNECTION_SUCCESSFUL_INTENT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @Test
    public void startLocationServiceTracksAndConnectsTheDriver() throws Exception {
        HTTransmitterService transmitter = HTTransmitterService.getInstance(app);
        AtomicReference<String> result = new AtomicReference<>();
        transmitter.startLocationService("start-1", new HTStartDriverStatusCallback() {
            @Override
            public void onSuccess() {
                result.set("success");
            }

            @Override
            public void onError(Exception error) {
                result.set("error " + error);
            }
        });

        // Checked without waiting, so the callback must already have fired inside
        // startLocationService.
        assertEquals("success", result.get());
        assertTrue(transmitter.isDriverLive());
        assertEquals("start-1", transmitter.getDriverID());
        assertEquals("start-1", transmitter.getActiveDriverID());
        Intent serviceIntent = startedServices(app, HTLocationService.class).get(0);
        assertTrue(serviceIntent.getSerializableExtra(TransmitterConstants.HT_SDK_CONTROLS_KEY) instanceof SDKControls);
        // Fallback, post-data and collect alarms are all registered at start.
        for (int jobId : new int[]{4, 5, 6}) assertNotNull("job " + jobId, alarm(app, jobId));

        // The connection is made later, so these checks wait until the flag, the broadcast and the
        // broker message are all present.
        await("connection", () -> transmitter.isDriverConnected("start-1")
                && broadcasts.contains(TransmitterConstants.HT_DRIVER_CONNECTION_SUCCESSFUL_INTENT)
                && !broker.messages("Staging/DriverConnection/start-1").isEmpty());
        // The started broadcast comes before the connected one.
        assertEquals(TransmitterConstants.HT_ON_LOCATION_SERVICE_STARTED_INTENT, broadcasts.get(0));
        // The connection payload is matched on its JSON text "is_connected":true.
        assertTrue(broker.messages("Staging/DriverConnection/start-1").get(0).contains("\"is_connected\":true"));
    }
}
