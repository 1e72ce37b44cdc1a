/*
 * Runs the transmitter against the in-memory backend and Robolectric's Android. Each test gets a
 * new application and transmitter from setUp, calls an SDK method with a callback, and waits for
 * that callback by idling the main looper. Every callback writes into the one shared result slot,
 * and reply() empties it after checking it, so a test must take each reply before it triggers the
 * next asynchronous call. The backend lives across tests, so each test uses its own driver id, and
 * a driver's live state is worked out only from that driver's trips and shifts.
 */
package io.dranetec.lib.transmitter.service;

import static io.dranetec.lib.transmitter.model.TransmitterConstants.*;
import static io.dranetec.lib.transmitter.service.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;

import io.dranetec.lib.common.model.HTTask;
import io.dranetec.lib.transmitter.model.HTShift;
import io.dranetec.lib.transmitter.model.HTShiftParamsBuilder;
import io.dranetec.lib.transmitter.model.HTTrip;
import io.dranetec.lib.transmitter.model.HTTripParamsBuilder;
import io.dranetec.lib.transmitter.model.ServiceNotificationParams;
import io.dranetec.lib.transmitter.model.callback.HTCompleteTaskStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTEndAllTripsCallback;
import io.dranetec.lib.transmitter.model.callback.HTShiftStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTTaskStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTTripStatusCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1 and 5 to 8: resuming a driver, the service notification, trips, tasks and shifts.
 */
@RunWith(RobolectricTestRunner.class)
public class TransmitterServiceTest {

    private Application app;
    /**
     * Taken right after freshApp cleared the singleton statics, so it is the instance that later
     * getInstance and initHTTransmitter calls for this app must hand back.
     */
    private HTTransmitterService transmitter;
    /** The last callback's result: its value, or the error. */
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        // freshApp starts the backend and broker only for the first test, then resets the
        // transmitter, broadcast manager and location service statics.
        app = freshApp();
        transmitter = HTTransmitterService.getInstance(app);
    }

    @Test
    public void initResumesOnlyALiveStoredDriver() throws Exception {
        // An earlier run of the app stored its driver.
        app.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE).edit()
                .putString(HT_SHARED_PREFERENCE_DRIVER_ID_KEY, "init-1").apply();
        HTTransmitterService.initHTTransmitter(app);
        // startedServices drains Robolectric's queue of started services, so the count checked
        // after the second init covers only the starts that init made.
        assertTrue(startedServices(app, HTLocationService.class).isEmpty());
        assertNull(alarm(app, 5));

        // The stored driver id alone does not resume tracking; init restores the driver only once
        // this live flag is also set.
        TransmissionManager.setIsDriverLive(app, true);
        HTTransmitterService.initHTTransmitter(app);
        // A second init must reuse the existing singleton rather than build a new transmitter.
        assertSame(transmitter, HTTransmitterService.getInstance(app));
        assertEquals("init-1", transmitter.getActiveDriverID());
        assertEquals(1, startedServices(app, HTLocationService.class).size());
        // Each of these jobs must have an AlarmManager alarm whose saved intent carries that job
        // id.
        for (int jobId : new int[]{4, 5, 6}) assertNotNull("job " + jobId, alarm(app, jobId));
        // The connection comes up asynchronously, so the test polls, idling the main looper every
        // 10 ms for up to 15 s.
        await("connection", () -> transmitter.isDriverConnected("init-1"));
    }

    @Test
    public void notificationShowsTheHostSettingsUntilCleared() throws Exception {
        transmitter.startLocationService("notify-1", null);
        // Builds the service from its last start intent, so the test can read that instance's
        // foreground notifications.
        HTLocationService service = runLocationService(app);
        ServiceNotificationParams params = new ServiceNotificationParams();
        params.setContentTitle("On duty");
        params.setContentText("Tracking your trip");
        params.setIntentExtras(new ArrayList<>(List.of("order-9")));
        params.setActionTextList(new ArrayList<>(List.of("Pause")));
        assertTrue(transmitter.setServiceNotificationIntentClass(app, Activity.class));
        // Both setters must succeed before the notification is read, because the assertions below
        // read the last foreground notification posted after them.
        assertTrue(transmitter.setServiceNotificationParams(params));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("On duty", title(notification));
        assertEquals("Tracking your trip", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), click.getComponent().getClassName());
        // The click intent and the action intent both carry a type extra, which tells a
        // notification tap apart from an action button tap.
        assertEquals(HT_SERVICE_NOTIFICATION_INTENT_TYPE_NOTIFICATION_CLICK, click.getStringExtra(HT_SERVICE_NOTIFICATION_INTENT_TYPE));
        assertEquals(List.of("order-9"), click.getStringArrayListExtra(HT_SERVICE_NOTIFICATION_INTENT_EXTRAS_LIST));
        assertEquals("Pause", notification.actions[0].title.toString());
        Intent action = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(HT_SERVICE_NOTIFICATION_INTENT_TYPE_ACTION_CLICK, action.getStringExtra(HT_SERVICE_NOTIFICATION_INTENT_TYPE));
        assertEquals("Pause", action.getStringExtra(HT_SERVICE_NOTIFICATION_INTENT_ACTION_TEXT));

        transmitter.clearServiceNotificationParams();
        transmitter.clearServiceNotificationIntentClass(app);
        // Clearing both settings posts the notification again with the defaults: the app label as
        // its title and no content intent.
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(), title(notification));
        assertNull(notification.contentIntent);
    }

    @Test
    public void tripsStartRefreshAndEndOnTheBackend() throws Exception {
        List<String> started = new ArrayList<>();
        // Collects trip ids from the trip-started local broadcasts, which are delivered on the
        // main looper that reply() idles.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                started.add(intent.getStringExtra(HT_ON_TRIP_STARTED_INTENT_EXTRA_TRIP_ID));
            }
        }, new IntentFilter(HT_ON_TRIP_STARTED_INTENT));
        HTTrip first = startTrip("trip-1");
        HTTrip second = startTrip("trip-1");
        // Trip ids are random UUIDs made by the backend, so the two starts for one driver give two
        // separate trips.
        assertEquals("started", status(backend.trip(first.getId())));
        assertTrue(transmitter.isDriverLive());

        transmitter.refreshTripForTripID(first.getId(), tripCallback());
        assertEquals(first.getId(), reply(HTTrip.class).getId());
        // The broadcasts must arrive in start order, first trip then second.
        assertEquals(List.of(first.getId(), second.getId()), started);

        // The backend keeps the driver live while the second trip runs.
        transmitter.endTrip(first.getId(), tripCallback());
        reply(HTTrip.class);
        assertEquals("ended", status(backend.trip(first.getId())));
        // For driver trip-1 the backend now holds the first trip ended and the second started, so
        // withLive reports is_driver_live true and the transmitter keeps it. After the second end
        // no started trip or active shift is left, so the flag turns false.
        assertTrue(transmitter.isDriverLive());
        transmitter.endTrip(second.getId(), tripCallback());
        reply(HTTrip.class);
        assertFalse(transmitter.isDriverLive());

        HTTrip third = startTrip("trip-1");
        // endAllTrips goes through the driver-wide end, which ends every started trip of trip-1.
        // Its success callback has no value, so it stores the marker string that
        // reply(String.class) expects.
        transmitter.endAllTrips("trip-1", new HTEndAllTripsCallback() {
            @Override
            public void onSuccess() {
                result.set("ended");
            }

            @Override
            public void onError(Exception error) {
                result.set(error);
            }
        });
        reply(String.class);
        assertEquals("ended", status(backend.trip(third.getId())));
    }

    @Test
    public void tasksRefreshCompleteAndCancelOnTheBackend() throws Exception {
        // addTask replaces any earlier entry with the same id, so both tasks start out assigned
        // even though the backend is shared across tests.
        backend.addTask("task-7a", "task-driver");
        backend.addTask("task-7b", "task-driver");
        transmitter.refreshTask("task-7a", taskCallback());
        HTTask task = reply(HTTask.class);
        assertEquals("task-7a", task.getId());
        assertEquals("assigned", task.getStatus());

        transmitter.completeTask("task-7a", completeCallback());
        // Completing reports only the task id, not the task object.
        assertEquals("task-7a", reply(String.class));
        assertEquals("completed", status(backend.task("task-7a")));

        transmitter.cancelTask("task-7b", taskCallback());
        assertEquals("canceled", reply(HTTask.class).getStatus());
        assertEquals("canceled", status(backend.task("task-7b")));

        transmitter.completeTask("task-7x", completeCallback());
        // The error must carry the backend's 404 message for an unknown task id word for word.
        assertEquals("Task not found: task-7x", reply(Exception.class).getMessage());
    }

    @Test
    public void shiftStartTracksTheDriverAndEndStopsIt() throws Exception {
        transmitter.startShift(new HTShiftParamsBuilder().setDriverID("shift-1").createHTShiftParams(), shiftCallback());
        HTShift shift = reply(HTShift.class);
        // A successful start stores the shift id through TransmissionManager and makes shift-1 the
        // active driver.
        assertEquals(shift.getId(), TransmissionManager.getActiveShiftID(app));
        assertEquals("shift-1", transmitter.getActiveDriverID());

        transmitter.endShift(shiftCallback());
        reply(HTShift.class);
        assertEquals("ended", status(backend.shift(shift.getId())));
        assertNull(TransmissionManager.getActiveShiftID(app));
        assertFalse(transmitter.isDriverLive());

        // With no active shift stored, a second end fails on the device with
        // IllegalStateException.
        transmitter.endShift(shiftCallback());
        assertTrue(reply(Exception.class) instanceof IllegalStateException);
    }

    private HTTrip startTrip(String driverID) throws InterruptedException {
        // Blocks until the trip callback fires, so the trip it returns already exists on the
        // backend.
        transmitter.startTrip(new HTTripParamsBuilder().setDriverID(driverID).createHTTripParams(), tripCallback());
        return reply(HTTrip.class);
    }

    /** Awaits the callback and checks the result's type (an unexpected error shows in the message). */
    private <T> T reply(Class<T> type) throws InterruptedException {
        // A callback that passes null leaves the slot empty, so this wait then times out after 15
        // s.
        await("reply", () -> result.get() != null);
        // Clears the slot so the next call's reply is not mistaken for this one.
        Object value = result.getAndSet(null);
        // isInstance lets reply(Exception.class) accept any exception subclass. When an error
        // arrives where a value is expected, for example an IOException from reply(HTTrip.class),
        // the failure message shows that exception.
        assertTrue("unexpected " + value, type.isInstance(value));
        return type.cast(value);
    }

    private static String status(JsonObject entity) {
        // The backend's getters return null for an unknown id, which fails here with
        // NullPointerException instead of a compare.
        return entity.get("status").getAsString();
    }

    private static String title(Notification notification) {
        // String.valueOf turns a missing title into the text "null", so assertEquals shows the
        // mismatch rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * Only the trip reaches the slot; the merged flag is dropped.
     */
    private HTTripStatusCallback tripCallback() {
        return new HTTripStatusCallback() {
            @Override
            public void onSuccess(boolean merged, HTTrip trip) {
                result.set(trip);
            }

            @Override
            public void onError(Exception error) {
                result.set(error);
            }
        };
    }

    /**
     * Only the task reaches the slot; the resumed flag is dropped.
     */
    private HTTaskStatusCallback taskCallback() {
        return new HTTaskStatusCallback() {
            @Override
            public void onSuccess(boolean resumed, HTTask task) {
                result.set(task);
            }

            @Override
            public void onError(Exception error) {
                result.set(error);
            }
        };
    }

    private HTCompleteTaskStatusCallback completeCallback() {
        return new HTCompleteTaskStatusCallback() {
            @Override
            public void onSuccess(String taskID) {
                result.set(taskID);
            }

            @Override
            public void onError(Exception error) {
                result.set(error);
            }
        };
    }

    private HTShiftStatusCallback shiftCallback() {
        return new HTShiftStatusCallback() {
            @Override
            public void onSuccess(HTShift shift) {
                result.set(shift);
            }

            @Override
            public void onError(Exception error) {
                result.set(error);
            }
        };
    }
}
