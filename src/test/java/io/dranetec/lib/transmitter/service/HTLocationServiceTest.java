/*
 * Drives HTLocationService under Robolectric. The first test feeds a recognized activity and two
 * fixes, then checks the stored rows and the location broadcasts. The second shows that a start
 * with no stored driver makes the service stop itself. The third shows that power-saver mode
 * doubles the scheduled alarm intervals. LocalBroadcastManager posts its deliveries to the main
 * looper, so each test idles that looper before it asserts.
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
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.Gson;

import io.dranetec.lib.transmitter.model.TransmitterConstants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 9: the location service stores and broadcasts fixes, runs in the foreground, stops without
 * a driver and forwards power-saver changes; job 15's activity recognition feeds it.
 */
@RunWith(RobolectricTestRunner.class)
public class HTLocationServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a new application, so LocationsDatabaseHelper.getInstance
        // hands this test a helper of its own rather than one left by an earlier test.
        app = freshApp();
    }

    @Test
    public void storesAndBroadcastsEachFixWithItsActivityInTheForeground() throws Exception {
        HTTransmitterService.getInstance(app).startLocationService("loc-1", null);
        HTLocationService service = runLocationService(app);
        assertSame(service, HTLocationService.htLocationService);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Registered before any fix arrives, so that the broadcast is caught.
        List<Intent> broadcasts = listen(TransmitterConstants.HT_DRIVER_CURRENT_LOCATION_INTENT);
        // Play services never connects here, so its onConnected registration is played.
        Field receiver = HTLocationService.class.getDeclaredField("mActivityRecognitionReceiver");
        // The receiver field is private, so reflection is needed to register it by hand.
        receiver.setAccessible(true);
        LocalBroadcastManager.getInstance(service).registerReceiver((BroadcastReceiver) receiver.get(service),
                new IntentFilter("io.dranetec.lib:ActivityRecognized"));

        // An IN_VEHICLE result at confidence 80, placed under the extra that
        // ActivityRecognitionResult reads, is what the JSON check below expects to see stamped on
        // the fix.
        Intent result = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 80),
                        System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        // Calls onHandleIntent directly, which runs it synchronously instead of through a real
        // service start.
        Robolectric.buildService(ActivityRecognitionIntentService.class, result).create().get().onHandleIntent(result);
        // Delivers the local activity broadcast before any fix arrives, so the fix carries the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        service.onLocationChanged(fix(52.5, 13.4));
        // The assertions below expect one stored row and one broadcast at latitude 52.5, so this
        // fix with latitude 0.0 has to be dropped.
        service.onLocationChanged(fix(0.0, 13.4));
        shadowOf(Looper.getMainLooper()).idle();

        List<GPSLocation> stored = LocationsDatabaseHelper.getInstance(app).getLocationsForDriverID("loc-1");
        assertEquals(1, stored.size());
        String json = new Gson().toJson(stored.get(0));
        assertTrue(json, json.contains("\"provider\":\"non_gps\"") && json.contains("\"activities\":[\"in_vehicle\"]")
                && json.contains("\"activity_confidence\":80"));
        assertEquals(1, broadcasts.size());
        assertEquals("loc-1", broadcasts.get(0).getStringExtra(TransmitterConstants.HT_DRIVER_ID_KEY));
        Location sent = broadcasts.get(0).getParcelableExtra(TransmitterConstants.HT_DRIVER_CURRENT_LOCATION_KEY);
        assertEquals(52.5, sent.getLatitude(), 0);
    }

    @Test
    public void stopsItselfWithoutAStoredDriver() {
        List<Intent> stops = listen(HTLocationService.STOP_LOCATION_SERVICE_INTENT);
        Intent intent = new Intent(app, HTLocationService.class);
        // Uses a plain intent with no driver set first; flags 0 and start ID 1 stand for an
        // ordinary first start.
        HTLocationService service = Robolectric.buildService(HTLocationService.class, intent).create().startCommand(0, 1).get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, stops.size());
        // Stopping also clears the static reference that the first test checks.
        assertNull(HTLocationService.htLocationService);
    }

    @Test
    public void forwardsPowerSaverModeToTheScheduler() {
        HTTransmitterService.getInstance(app).startLocationService("loc-2", null);
        runLocationService(app);
        // Records the intervals of jobs 4, 5 and 6 before power-saver mode, to compare against
        // afterwards.
        long[] before = {alarm(app, 4).interval, alarm(app, 5).interval, alarm(app, 6).interval};

        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        // A system broadcast, not a local one, since that is how the platform announces the mode
        // change.
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        // Each interval must double; for example, 30000 would become 60000.
        assertArrayEquals(new long[]{2 * before[0], 2 * before[1], 2 * before[2]},
                new long[]{alarm(app, 4).interval, alarm(app, 5).interval, alarm(app, 6).interval});
    }

    /**
     * Collects every matching local broadcast into the returned list. The receiver is never
     * unregistered, so the list keeps growing for the whole test.
     */
    private List<Intent> listen(String action) {
        List<Intent> intents = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }
}
