/*
 * Checks SDK controls pushed to a driver's Staging/Push/SDKControls topic: a control change
 * restarts the location service with merged controls, and an inactive flag stops tracking and its
 * alarms. One test publishes through a real Paho client to the test broker. Another calls
 * onMessageArrived directly to check topic and payload filtering. The last drives
 * SDKControlsManager alone to check how it merges values and which restarts it asks for.
 */
package io.dranetec.lib.transmitter.service;

import static io.dranetec.lib.transmitter.service.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import io.dranetec.lib.common.controls.SDKControls;
import io.dranetec.lib.transmitter.model.TransmitterConstants;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 13: SDK controls pushed over MQTT restart tracking or stop an inactive driver.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKControlsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
    }

    @Test
    public void pushedControlsRestartTrackingAndAnInactiveDriverStops() throws Exception {
        HTTransmitterService transmitter = HTTransmitterService.getInstance(app);
        transmitter.startLocationService("ctl-1", null);
        HTLocationService service = runLocationService(app);
        // Publishing waits for the connection, since the pushed controls reach the driver over it.
        await("connection", () -> transmitter.isDriverConnected("ctl-1"));
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(TransmitterConstants.HT_ON_DRIVER_NOT_ACTIVE_INTENT));

        publish("Staging/Push/SDKControls/ctl-1", "{\"minimum_duration\":30}");
        List<Intent> starts = new ArrayList<>();
        // addAll is false once nothing new is recorded, so the second check keeps the condition
        // true on later polls after a start was seen.
        await("restart", () -> starts.addAll(startedServices(app, HTLocationService.class)) || !starts.isEmpty());
        // The restart intent carries the merged controls: duration 30 from the push, while
        // displacement stays at 20, which the push didn't set.
        SDKControls controls = (SDKControls) starts.get(0).getSerializableExtra(TransmitterConstants.HT_SDK_CONTROLS_KEY);
        assertEquals(30, (int) controls.getMinimumDuration());
        assertEquals(20, (int) controls.getMinimumDisplacement());

        publish("Staging/Push/SDKControls/ctl-1", "{\"is_driver_active\":false}");
        await("stop", () -> !broadcasts.isEmpty());
        // An inactive driver leaves the live state, its location service stops itself, and the
        // fallback (4) and collect (6) alarms are removed.
        assertFalse(transmitter.isDriverLive());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(alarm(app, 4));
        assertNull(alarm(app, 6));
    }

    @Test
    public void onlyANonEmptyMessageOnTheDriversTopicIsHandled() throws Exception {
        HTTransmitterService transmitter = HTTransmitterService.getInstance(app);
        transmitter.startLocationService("ctl-2", null);
        startedServices(app, HTLocationService.class);
        String update = "{\"minimum_duration\":30}";

        // A push for another driver's topic and an empty payload on the driver's own topic are
        // both ignored.
        transmitter.transmissionManager.onMessageArrived("Staging/Push/SDKControls/ctl-other", update);
        transmitter.transmissionManager.onMessageArrived("Staging/Push/SDKControls/ctl-2", "");
        assertTrue(startedServices(app, HTLocationService.class).isEmpty());
        // The stored duration is still 10, so neither ignored message was saved.
        assertEquals(10, (int) new SDKControlsManager(app).getSDKControls().getMinimumDuration());

        transmitter.transmissionManager.onMessageArrived("Staging/Push/SDKControls/ctl-2", update);
        // The same payload on the right topic restarts the service exactly once.
        assertEquals(1, startedServices(app, HTLocationService.class).size());
    }

    @Test
    public void controlsManagerKeepsStoredValuesAndDecidesRestarts() {
        SDKControlsManager manager = new SDKControlsManager(app);
        List<String> calls = new ArrayList<>();
        UpdateControlsCallback callback = new UpdateControlsCallback() {
            @Override
            public void OnControlsUpdate(boolean restartLocation, boolean restartPeriodicTask) {
                calls.add(restartLocation + " " + restartPeriodicTask);
            }

            @Override
            public void OnControlsDriverNotActive() {
                calls.add("not active");
            }
        };

        // Before the manager is marked active, even an inactive flag triggers no callback.
        manager.setSDKControls(new SDKControls(30, null, null, null, false), callback);
        assertTrue(calls.isEmpty());
        manager.setDriverActive(true);
        // A new displacement asks to restart location only ("true false").
        manager.setSDKControls(new SDKControls(null, 50, null, null, null), callback);
        // A new batch duration asks to restart the periodic task only ("false true").
        manager.setSDKControls(new SDKControls(null, null, 60, null, null), callback);
        // Duration 30 with health 120 still calls back, but asks for neither restart ("false
        // false").
        manager.setSDKControls(new SDKControls(30, null, null, 120, null), callback);
        // Once active, an inactive flag gives "not active" instead of an update.
        manager.setSDKControls(new SDKControls(null, null, null, null, false), callback);

        assertEquals(List.of("true false", "false true", "false false", "not active"), calls);
        SDKControls stored = manager.getSDKControls();
        // Null fields leave stored values alone, so each later push adds its one value: 30, 50, 60
        // and 120.
        assertEquals(List.of(30, 50, 60, 120), List.of(stored.getMinimumDuration(), stored.getMinimumDisplacement(),
                stored.getBatchDuration(), stored.getHealthDuration()));
    }

    private static void publish(String topic, String payload) throws Exception {
        // A fresh client with in-memory persistence for each message, connected to the broker URL
        // from the system property.
        MqttClient client = new MqttClient(System.getProperty("io.dranetec.lib.mqtt_url"), MqttClient.generateClientId(),
                new MemoryPersistence());
        client.connect();
        // QoS 1 and not retained, so only subscribers connected at that moment receive it.
        client.publish(topic, payload.getBytes("UTF-8"), 1, false);
        client.disconnect();
        client.close();
    }
}
