/*
 * Checks the work Android triggers through the receivers: boot completion, a broadcast saying the
 * MQTT connection was lost, and the fallback alarm. Robolectric only records started services, so
 * each test takes the recorded intent, builds the service from it and calls onHandleIntent itself.
 * startedServices hands back the starts made since the last call.
 */
package io.dranetec.lib.transmitter.service;

import static io.dranetec.lib.transmitter.service.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import io.dranetec.lib.common.network.NetworkManager;
import io.dranetec.lib.common.util.HTLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 15: boot, a lost MQTT connection and the job alarms, as Android hands them to the receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
    }

    @Test
    public void bootRestartsALiveDriversTrackingAndPostsDeviceLogs() throws Exception {
        boot();
        // A boot with no driver started restarts nothing.
        assertTrue(startedServices(app, HTLocationService.class).isEmpty());

        HTTransmitterService.getInstance(app).startLocationService("boot-1", null);
        // Drains the starts made by startLocationService, so the next count covers only the boot.
        startedServices(app, HTLocationService.class);
        HTLog.i("ReceiversTest", "logged before the boot of boot-1");
        boot();
        assertEquals(1, startedServices(app, HTLocationService.class).size());
        // The boot also posts the device logs, including the line written before it.
        await("device logs", () -> backend.deviceLogs().stream().anyMatch(line -> line.endsWith("before the boot of boot-1")));

        // Job 4's alarm, handed on by TransmitterAlarmReceiver, restarts the service as well.
        fireAlarm(app, 4);
        assertEquals(1, startedServices(app, HTLocationService.class).size());
    }

    @Test
    public void lostConnectionReconnectsALiveDriver() throws Exception {
        HTTransmitterService transmitter = HTTransmitterService.getInstance(app);
        transmitter.startLocationService("lost-1", null);
        String topic = "Staging/DriverConnection/lost-1";
        await("connection", () -> broker.messages(topic).size() == 1);

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(NetworkManager.MQTT_CONNECTION_LOST_INTENT));
        List<Intent> starts = new ArrayList<>();
        // Nothing may be recorded until the receiver acts, so the wait keeps collecting until
        // addAll reports a new start.
        await("receiver", () -> starts.addAll(startedServices(app, SDKConnectionChangedService.class)));
        Intent intent = starts.get(0);
        // The default of true makes a missing extra fail too; the lost-connection start must
        // explicitly say offline.
        assertFalse(intent.getBooleanExtra("io.dranetec.lib.transmitter.connection_online", true));
        Robolectric.buildService(SDKConnectionChangedService.class, intent).create().get().onHandleIntent(intent);

        // A second connection message on the driver's topic shows it reconnected.
        await("reconnection", () -> broker.messages(topic).size() == 2);
    }

    private void boot() {
        // The receiver only starts BootReceiverService; the boot work itself runs in the
        // onHandleIntent call on the next lines.
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent intent = startedServices(app, BootReceiverService.class).get(0);
        Robolectric.buildService(BootReceiverService.class, intent).create().get().onHandleIntent(intent);
    }
}
