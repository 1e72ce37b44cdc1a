package io.dranetec.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import io.dranetec.lib.common.scheduler.HTJobScheduler;
import io.dranetec.lib.transmitter.model.HTTrip;
import io.dranetec.lib.transmitter.model.HTTripParamsBuilder;
import io.dranetec.lib.transmitter.model.callback.HTCompleteTaskStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTStartDriverStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTTripStatusCallback;
import io.dranetec.lib.transmitter.service.HTLocationService;
import io.dranetec.lib.transmitter.service.HTTransmitterService;
import io.dranetec.lib.transmitter.service.TransmitterAlarmReceiver;
import io.dranetec.lib.transmitter.service.TransmitterAlarmReceiverService;
import io.dranetec.stubs.BackendServer;
import io.dranetec.stubs.Broker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The library's example: a host app (and, through Robolectric, the OS) tracking one driver on
 * one trip against the stand-in backend and an in-process broker. Run it with
 * mvn -q test -Dtest=TransmitterExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TransmitterExample {

    @Test
    public void run() throws Exception {
        BackendServer backend = BackendServer.start(System.getProperty("io.dranetec.lib.api_url"));
        Broker broker = Broker.start(System.getProperty("io.dranetec.lib.mqtt_url"));
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's shadow app then reports the fine-location permission as held, as a user's
        // grant would.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The host app's merged manifest carries Play services' version meta-data.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                = playServicesMetaData();

        // The host app starts the SDK and tracks its driver.
        HTTransmitterService.initHTTransmitter(app);
        // Taken after initHTTransmitter, in the host-app order shown here.
        HTTransmitterService transmitter = HTTransmitterService.getInstance(app);
        String driverID = "driver-7";
        transmitter.startLocationService(driverID, new HTStartDriverStatusCallback() {
            @Override
            public void onSuccess() {
                System.out.println("startLocationService: success, live=" + transmitter.isDriverLive());
            }

            @Override
            public void onError(Exception error) {
                System.out.println("startLocationService: error " + error);
            }
        });
        // Both must hold: the transmitter's own connected flag, and at least one message on this
        // driver's DriverConnection topic at the broker.
        await(() -> transmitter.isDriverConnected(driverID)
                && !broker.messages("Staging/DriverConnection/" + driverID).isEmpty());
        System.out.println("connected: " + broker.messages("Staging/DriverConnection/" + driverID));

        // A trip with two tasks.
        AtomicReference<HTTrip> trip = new AtomicReference<>();
        transmitter.startTrip(new HTTripParamsBuilder().setDriverID(driverID)
                .setTaskIDs(new ArrayList<>(Arrays.asList("task-1", "task-2"))).createHTTripParams(), new HTTripStatusCallback() {
            @Override
            public void onSuccess(boolean merged, HTTrip htTrip) {
                System.out.println("startTrip: " + htTrip);
                trip.set(htTrip);
            }

            @Override
            public void onError(Exception error) {
                System.out.println("startTrip: error " + error);
            }
        });
        // trip stays null until onSuccess runs; later steps call trip.get().getId(), so this wait
        // has to come first.
        await(() -> trip.get() != null);

        // Android creates the location service the SDK started; the fused provider sends fixes.
        Intent serviceIntent = null;
        // Robolectric records startService intents without creating the services. This drains that
        // queue and keeps the last intent, which stays null if nothing was started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) serviceIntent = intent;
        // create followed by startCommand (flags 0, startId 1) runs the lifecycle Android would
        // run for the started service.
        HTLocationService locationService = Robolectric.buildService(HTLocationService.class, serviceIntent)
                .create().startCommand(0, 1).get();
        // Three latitude/longitude pairs, each stamped with the current time and handed straight
        // to the service as fused-provider callbacks.
        for (double[] point : new double[][]{{12.9716, 77.5946}, {12.9720, 77.5950}, {12.9731, 77.5962}}) {
            Location location = new Location("fused");
            location.setLatitude(point[0]);
            location.setLongitude(point[1]);
            location.setTime(System.currentTimeMillis());
            locationService.onLocationChanged(location);
        }

        // The post-data job's alarm fires (job 5).
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Goes through every alarm the SDK scheduled; only the one whose intent carries job ID 5
        // is fired.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
            // The default of -1 means an alarm without the job-ID extra never matches 5.
            if (alarmIntent.getIntExtra(HTJobScheduler.JOB_ID_EXTRA, -1) == 5) {
                // The receiver only queues a service start, so the example builds
                // TransmitterAlarmReceiverService from that next started intent by hand, using
                // startId 2.
                new TransmitterAlarmReceiver().onReceive(app, alarmIntent);
                Robolectric.buildService(TransmitterAlarmReceiverService.class, shadowOf(app).getNextStartedService())
                        .create().startCommand(0, 2);
            }
        }
        String gpsTopic = "Staging/GPSLog/" + driverID;
        // Fixes reach the broker only after the alarm-driven post, so this waits on the GPSLog
        // topic.
        await(() -> !broker.messages(gpsTopic).isEmpty());
        System.out.println("broker got on " + gpsTopic + ": " + broker.messages(gpsTopic));

        AtomicReference<String> completed = new AtomicReference<>();
        transmitter.completeTask("task-1", new HTCompleteTaskStatusCallback() {
            @Override
            public void onSuccess(String taskID) {
                System.out.println("completeTask: " + taskID);
                completed.set(taskID);
            }

            @Override
            public void onError(Exception error) {
                System.out.println("completeTask: error " + error);
            }
        });
        // completed holds the task ID that onSuccess reported.
        await(() -> completed.get() != null);

        AtomicReference<HTTrip> ended = new AtomicReference<>();
        transmitter.endTrip(trip.get().getId(), new HTTripStatusCallback() {
            @Override
            public void onSuccess(boolean merged, HTTrip htTrip) {
                System.out.println("endTrip: " + htTrip);
                ended.set(htTrip);
            }

            @Override
            public void onError(Exception error) {
                System.out.println("endTrip: error " + error);
            }
        });
        // The trip has ended on the SDK side once onSuccess has stored the returned trip.
        await(() -> ended.get() != null);

        System.out.println("backend trip: " + backend.trip(trip.get().getId()));
        System.out.println("backend task-1: " + backend.task("task-1") + ", task-2: " + backend.task("task-2"));
        System.out.println("driver live after the trip: " + transmitter.isDriverLive());
        broker.stop();
        backend.stop();
    }

    /**
     * Sets the app's Play services version meta-data to the version code that the linked client
     * library itself declares.
     */
    static Bundle playServicesMetaData() {
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        return metaData;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Deadline is 15000 ms. Each round checks the condition first, then the deadline, then
        // idles the looper and sleeps 10 ms. A condition that never holds therefore throws
        // AssertionError after about 15 s.
        for (long deadline = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // Runs whatever is queued on the main looper, so callbacks posted there can fire while
            // this thread polls.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
