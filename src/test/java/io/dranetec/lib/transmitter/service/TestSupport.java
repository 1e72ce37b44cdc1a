package io.dranetec.lib.transmitter.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import io.dranetec.lib.common.scheduler.HTJobScheduler;
import io.dranetec.stubs.BackendServer;
import io.dranetec.stubs.Broker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays the OS and the servers for the tests: the stand-in backend and the broker (started once
 * where the settings point), a fresh transmitter per test, alarms, started services and fixes.
 */
final class TestSupport {

    static BackendServer backend;
    static Broker broker;

    private TestSupport() {
    }

    /**
     * A new Application gets a new transmitter: the singletons kept in statics are dropped.
     */
    static Application freshApp() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(System.getProperty("io.dranetec.lib.api_url"));
            broker = Broker.start(System.getProperty("io.dranetec.lib.mqtt_url"));
        }
        setStatic(HTTransmitterService.class, "sInstance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        HTLocationService.htLocationService = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A device has an ANDROID_ID; without it the device ID would differ from app to app.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        // The host app's merged manifest carries Play services' version meta-data.
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        return app;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper (where replies are delivered) until the condition holds.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /**
     * The intents of the services started since the last call, oldest first.
     */
    static List<Intent> startedServices(Application app, Class<?> serviceClass) {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) intents.add(intent);
        }
        return intents;
    }

    /**
     * Creates HTLocationService with the last intent it was started with, as Android would.
     */
    static HTLocationService runLocationService(Application app) {
        List<Intent> intents = startedServices(app, HTLocationService.class);
        Intent intent = intents.get(intents.size() - 1);
        return Robolectric.buildService(HTLocationService.class, intent).create().startCommand(0, 1).get();
    }

    static ShadowAlarmManager.ScheduledAlarm alarm(Application app, int jobId) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(HTJobScheduler.JOB_ID_EXTRA, -1) == jobId) return alarm;
        }
        return null;
    }

    /**
     * Hands the job's alarm to TransmitterAlarmReceiver, then runs the service it starts.
     */
    static void fireAlarm(Application app, int jobId) {
        new TransmitterAlarmReceiver().onReceive(app, shadowOf(alarm(app, jobId).operation).getSavedIntent());
        Intent serviceIntent = startedServices(app, TransmitterAlarmReceiverService.class).get(0);
        Robolectric.buildService(TransmitterAlarmReceiverService.class, serviceIntent).create().get().onHandleIntent(serviceIntent);
    }

    static Location fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
