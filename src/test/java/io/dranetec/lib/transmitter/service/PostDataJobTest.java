/*
 * Drives the jobs that move stored data off the device and the offline queue of trip and task
 * calls, then checks what reaches the MQTT broker and the backend. Alarm 4 is the fallback job, 5
 * the post-data job and 6 the collect job. Most tests start a driver with startDriver, seed the
 * location or device-info tables, fire an alarm, then wait until the local rows are gone and the
 * broker topic has messages. The receiver registered in setUp turns task and trip
 * completion-failure broadcasts into labels in failed, which the offline-queue test checks once
 * the queue drains.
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

import com.google.gson.JsonObject;

import io.dranetec.lib.common.model.DeviceID;
import io.dranetec.lib.common.network.NetworkManager;
import io.dranetec.lib.common.util.HTLog;
import io.dranetec.lib.transmitter.model.HTTrip;
import io.dranetec.lib.transmitter.model.HTTripParamsBuilder;
import io.dranetec.lib.transmitter.model.TransmitterConstants;
import io.dranetec.lib.transmitter.model.callback.HTCompleteTaskStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTTripStatusCallback;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 10, 11, 12, 14 and 16: the post-data, collect and fallback jobs, the offline queue and the
 * device logs.
 */
@RunWith(RobolectricTestRunner.class)
public class PostDataJobTest {

    /**
     * System property holding the API base URL; the offline test points it at a dead port and must
     * put the old value back afterwards.
     */
    private static final String API_URL = "io.dranetec.lib.api_url";

    private Application app;
    /**
     * Labels from the failure broadcasts, "task <id>" or "trip <id>", in arrival order.
     */
    private final List<String> failed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = freshApp();
        // Both actions go into one filter, so one receiver hears task and trip completion failures
        // alike.
        IntentFilter filter = new IntentFilter(TransmitterConstants.HT_ON_TASK_COMPLETION_FAILED_INTENT);
        filter.addAction(TransmitterConstants.HT_ON_TRIP_COMPLETION_FAILED_INTENT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a task failure carries the task ID extra, so a null here selects the trip
                // label, for example "trip trip-gone".
                String taskID = intent.getStringExtra(TransmitterConstants.HT_ON_TASK_FAILED_INTENT_EXTRA_TASK_ID);
                failed.add(taskID != null ? "task " + taskID
                        : "trip " + intent.getStringExtra(TransmitterConstants.HT_ON_TRIP_COMPLETION_FAILED_INTENT_EXTRA_TRIP_ID));
            }
        }, filter);
    }

    @Test
    public void postDataJobPostsTheDriversFixesAndTheDeviceLogs() throws Exception {
        startDriver("post-1");
        HTLocationService service = runLocationService(app);
        // Two fixes handed to the running service become two rows for post-1 before anything is
        // posted.
        service.onLocationChanged(fix(12.9716, 77.5946));
        service.onLocationChanged(fix(12.9720, 77.5950));
        assertEquals(2, stored("post-1"));
        // A marked log line, so the test can find it on the device-logs topic and then check it
        // has left HTLog's store.
        HTLog.i("PostDataJobTest", "kept line of post-1");

        fireAlarm(app, 5);

        // Posting counts as done only when post-1 has no rows left and its GPSLog topic has a
        // message; the first message must carry the first fix's latitude.
        await("fixes posted", () -> stored("post-1") == 0 && !broker.messages("Staging/GPSLog/post-1").isEmpty());
        assertTrue(broker.messages("Staging/GPSLog/post-1").get(0).contains("12.9716"));
        // The device-logs topic is keyed by the device ID, not by the driver ID.
        String logsTopic = "Staging/DeviceLogs/" + DeviceID.getDeviceId(app);
        // Both halves must hold: the line was published and was removed locally, so a post that
        // keeps the line never satisfies the wait.
        await("device logs posted, then dropped", () -> broker.messages(logsTopic).stream().anyMatch(m -> m.contains("kept line of post-1"))
                && HTLog.getDeviceLogs().stream().noneMatch(line -> line.contains("kept line of post-1")));
    }

    @Test
    public void collectJobAddsTheDeviceStateOnceAndPostDataJobPostsIt() throws Exception {
        startDriver("health-1");
        // Two collect runs with no post in between must still leave exactly one device-state row.
        fireAlarm(app, 6);
        fireAlarm(app, 6);
        assertEquals(1, deviceInfo("health-1"));

        fireAlarm(app, 5);

        await("device health posted", () -> deviceInfo("health-1") == 0 && !broker.messages("Staging/DeviceHealth/health-1").isEmpty());
        // The payload is matched on its JSON text, so the permission must be serialised as the
        // literal true.
        assertTrue(broker.messages("Staging/DeviceHealth/health-1").get(0).contains("\"location_permission\":true"));
    }

    @Test
    public void fallbackJobRestartsTheLocationServiceAndPostsOnlyWhenPostingStalled() throws Exception {
        startDriver("fallback-1");
        // One stored fix gives the fallback job something it could post.
        store("fallback-1", 1);
        // Ten seconds ago falls inside the window in which posting counts as running, so this run
        // must not post.
        long recent = System.currentTimeMillis() - 10_000;
        setLastPostTime(recent);

        fireAlarm(app, 4);

        assertEquals(1, startedServices(app, HTLocationService.class).size());
        // The unchanged last-post time shows that the fallback only restarted the service and
        // posted nothing.
        assertEquals(Long.valueOf(recent), PostDataToServer.getLastPostToServerTime(app));
        // More than three batch durations (30 s by default) ago.
        setLastPostTime(System.currentTimeMillis() - 120_000);
        fireAlarm(app, 4);
        // With the last post two minutes old, the same alarm now posts the stored fix.
        await("fallback post", () -> stored("fallback-1") == 0 && !broker.messages("Staging/GPSLog/fallback-1").isEmpty());
    }

    @Test
    public void postDataJobOfADriverNotLivePostsWhatIsLeftThenRemovesItself() throws Exception {
        startDriver("idle-1");
        // The driver is marked not live while its alarms stay registered, so the post-data job
        // sees a stopped driver that still has one fix.
        TransmissionManager.setIsDriverLive(app, false);
        store("idle-1", 1);

        fireAlarm(app, 5);

        // After one run the collect alarm is gone, but the post-data alarm stays because a fix was
        // still left to send.
        assertNull("collect job", alarm(app, 6));
        assertNotNull("post-data job", alarm(app, 5));
        await("left-over fix posted", () -> stored("idle-1") == 0 && !broker.messages("Staging/GPSLog/idle-1").isEmpty());
        // Nothing is left to post on this second run, so the job removes its own alarm.
        fireAlarm(app, 5);
        assertNull("post-data job", alarm(app, 5));
    }

    @Test
    public void failedCallsAreQueuedOfflineAndSentByThePostDataJob() throws Exception {
        // The backend knows these two, so their replayed calls succeed.
        backend.addTrip("trip-off-1", "offline-1");
        backend.addTask("task-off-1", "offline-1");
        String apiUrl = System.getProperty(API_URL);
        // Port 0 picks a free loopback port, and the socket is closed before any call, so each
        // request to that port fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(API_URL, "http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        try {
            // With no server reachable, start and end report offline successes and completeTask
            // reports success; each call is queued instead.
            assertEquals(Map.of("start", "offline", "complete", "success", "end", "offline"), calls("trip-off-1", "task-off-1", "trip-off-1"));
            // IDs the backend doesn't know are queued in the same way and fail only later, when
            // they are replayed.
            assertEquals(Map.of("complete", "success", "end", "offline"), calls(null, "task-gone", "trip-gone"));
        } finally {
            // Restored in finally, because the property is process-wide and a failed assertion
            // would otherwise leave the dead URL in place.
            System.setProperty(API_URL, apiUrl);
        }
        // One start (trip-off-1), two task completions (task-off-1, task-gone) and two ends
        // (trip-off-1, trip-gone), in queued()'s starts/tasks/ends order.
        assertEquals("1/2/2", queued());

        // A 4xx goes to the caller and is not queued.
        assertEquals(Map.of("start", "error", "complete", "error", "end", "error"), calls("trip-none", "task-none", "trip-none"));
        assertEquals("1/2/2", queued());

        // The post-data run also replays the queue.
        fireAlarm(app, 5);

        // Done when all three queues are empty, the known trip and task reached their final
        // status, and both unknown IDs came back as failure broadcasts.
        await("queue sent", () -> queued().equals("0/0/0") && "ended".equals(status(backend.trip("trip-off-1")))
                && "completed".equals(status(backend.task("task-off-1")))
                && failed.containsAll(List.of("task task-gone", "trip trip-gone")));
        // The queued start was replayed against the trip's start path.
        assertTrue(backend.requests().stream().anyMatch(r -> r.path().equals("/api/v1/trips/trip-off-1/start/")));
    }

    @Test
    public void locationsArePostedInBatchesAndSucceedOnlyWhenEveryBatchIsAccepted() throws Exception {
        // Sixty rows for one driver split into two post requests.
        store("batch-1", 60);
        GPSLogRequestList batches = new GPSLogRequestList(locations().getLocationsListWithDriverID("batch-1"));
        assertEquals(2, batches.getRequests().size());
        // One batch is flagged completed and the other not; every batch counts as posted, but not
        // every batch as posted successfully, so the two checks are tracked apart.
        batches.getRequests().get(0).setCompleted(true);
        batches.getRequests().get(1).setCompleted(false);
        assertTrue(batches.haveAllLogsBeenPosted());
        assertFalse(batches.haveAllLogsBeenPostedSuccessfully());

        AtomicReference<String> result = new AtomicReference<>();
        new PostLocationManager(app, new NetworkManager(app)).postLocations("batch-1", new PostLocationCallback() {
            @Override
            public void onPostLocationSuccess() {
                result.set("success");
            }

            @Override
            public void onError(Exception error) {
                result.set("error " + error);
            }
        });

        // Waits for the callback and for one broker message per batch.
        await("both batches", () -> result.get() != null && broker.messages("Staging/GPSLog/batch-1").size() == 2);
        assertEquals("success", result.get());
        // The rows are deleted only after every batch was accepted.
        assertEquals(0, stored("batch-1"));
    }

    /**
     * startTrip (when startTripID is set), completeTask and endTrip at once; each call's outcome.
     */
    /**
     * Starts tracking the driver and waits for its connection, as the posts go over it.
     */
    private void startDriver(String driverID) throws InterruptedException {
        HTTransmitterService transmitter = HTTransmitterService.getInstance(app);
        transmitter.startLocationService(driverID, null);
        await("connection", () -> transmitter.isDriverConnected(driverID));
    }

    private Map<String, String> calls(String startTripID, String taskID, String endTripID) throws InterruptedException {
        HTTransmitterService transmitter = HTTransmitterService.getInstance(app);
        // Keyed by "start", "complete" and "end"; values are "offline", "online", "success" or
        // "error".
        Map<String, String> outcomes = new HashMap<>();
        if (startTripID != null) {
            transmitter.startTrip(new HTTripParamsBuilder().setDriverID("offline-1").setTripID(startTripID).createHTTripParams(),
                    tripCallback(outcomes, "start"));
        }
        transmitter.completeTask(taskID, new HTCompleteTaskStatusCallback() {
            @Override
            public void onSuccess(String id) {
                outcomes.put("complete", "success");
            }

            @Override
            public void onError(Exception error) {
                outcomes.put("complete", "error");
            }
        });
        transmitter.endTrip(endTripID, tripCallback(outcomes, "end"));
        // One reply is awaited per call made: three with a start and two without. A call that
        // never answers keeps the wait from being met.
        int expected = startTripID != null ? 3 : 2;
        await("replies", () -> outcomes.size() == expected);
        return outcomes;
    }

    /**
     * onSuccess's offline flag tells a queued call ("offline") apart from one the server answered
     * ("online").
     */
    private static HTTripStatusCallback tripCallback(Map<String, String> outcomes, String call) {
        return new HTTripStatusCallback() {
            @Override
            public void onSuccess(boolean offline, HTTrip trip) {
                outcomes.put(call, offline ? "offline" : "online");
            }

            @Override
            public void onError(Exception error) {
                outcomes.put(call, "error");
            }
        };
    }

    /**
     * Queued trip starts / task completions / trip ends.
     */
    private String queued() {
        // Each list is built fresh from the app, so the counts come from what is stored rather
        // than from objects held in memory.
        return new PendingStartTripList(app).getPendingStartTrips().size() + "/" + new PendingTaskList(app).getTasks().size()
                + "/" + new PendingCompleteTripList(app).getPendingCompleteTrips().size();
    }

    private static String status(JsonObject entity) {
        return entity.get("status").getAsString();
    }

    private void setLastPostTime(long time) {
        // Written straight into the library's preferences under the periodic-task key; commit is
        // synchronous, so the next job run already sees the value.
        app.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE).edit()
                .putLong(TransmitterConstants.HT_SHARED_PREFERENCE_PERIODIC_TASK_LAST_UPDATED_TIME, time).commit();
    }

    private GPSLocationList locations() {
        return new GPSLocationList(LocationsDatabaseHelper.getInstance(app));
    }

    private void store(String driverID, int count) {
        for (int i = 0; i < count; i++) {
            // Latitude steps by 0.0001 per row so the fixes differ; row 3 sits at 12.9703.
            GPSLocation location = new GPSLocation(fix(12.97 + i / 10000.0, 77.59), "gps");
            location.setDriverID(driverID);
            locations().addLocation(location);
        }
    }

    private int stored(String driverID) {
        List<GPSLocation> list = locations().getLocationsListWithDriverID(driverID);
        // The query returns null rather than an empty list when no rows match, so null counts as
        // 0.
        return list == null ? 0 : list.size();
    }

    private int deviceInfo(String driverID) {
        // Same null-as-zero mapping for the device-info rows.
        List<DeviceInfo> list = new DeviceInfoList(driverID, DeviceInfoDatabaseHelper.getInstance(app)).getDeviceInfoListWithDriverID(driverID);
        return list == null ? 0 : list.size();
    }
}
