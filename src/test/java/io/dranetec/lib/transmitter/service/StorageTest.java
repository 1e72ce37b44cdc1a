package io.dranetec.lib.transmitter.service;

import static io.dranetec.lib.transmitter.service.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.dranetec.lib.common.network.HTGson;
import io.dranetec.lib.common.scheduler.HTJob;
import io.dranetec.lib.common.scheduler.HTJobScheduler;
import io.dranetec.lib.transmitter.model.HTTripParamsBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The stores the jobs rest on: the location and device info tables, the pending queues and trip,
 * the GPS provider and the job scheduler.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
    }

    @Test
    public void locationTableFiltersAndPrunesByDriverAndTrip() throws Exception {
        GPSLocationList list = new GPSLocationList(LocationsDatabaseHelper.getInstance(app));
        Location fix = fix(52.5, 13.4);
        fix.setTime(1700000000123L);
        fix.setSpeed(3.5f);
        fix.setBearing(90);
        fix.setAltitude(34);
        // The one fully filled row, whose read-back must match in every field.
        GPSLocation full = location("drv-a", "trip-1", fix);
        full.setActivityDetails(Arrays.asList("walking"), 80);
        list.addLocation(full);
        list.addLocation(location("drv-b", null, fix));    // trip_id NULL
        list.addLocation(location(null, null, fix));       // driver_id and trip_id NULL
        list.addLocations(Arrays.asList(location("drv-b", null, fix),   // trip_id ""
                location(null, "trip-1", fix)));                          // driver_id ""

        List<GPSLocation> trip = list.getLocationsListWithTripID("trip-1");
        // Trip-1 matches the drv-a row and the row with an empty driver ID.
        assertEquals(2, trip.size());
        List<GPSLocation> driverA = list.getLocationsListWithDriverID("drv-a");
        assertEquals(1, driverA.size());
        assertTrue(driverA.get(0).getId() > 0);
        // Comparing Gson JSON shows that every field survives the round trip, activity details
        // included.
        assertEquals(HTGson.gson().toJson(full), HTGson.gson().toJson(driverA.get(0)));
        // drv-b matches both of its rows, whether the trip ID is NULL or empty.
        assertEquals(2, list.getLocationsListWithDriverID("drv-b").size());

        list.clearLocationsOtherThanTripID("trip-1");
        // Five rows become four: only the empty-trip row has a trip ID other than trip-1.
        assertEquals("the \"\" trip row goes, NULL rows stay", 4, list.count());
        list.clearLocationsOtherThanDriverID("drv-a");
        // Of the four rows, only the drv-a row and the all-NULL row survive.
        assertEquals("drv-b and \"\" driver rows go, the NULL row stays", 2, list.count());
        assertEquals(1, list.getLocationsListWithDriverID("drv-a").size());
        // A driver with no rows reads as null, and the empty driver ID no longer matches anything.
        assertNull(list.getLocationsListWithDriverID("drv-b"));
        assertNull(list.getLocationsListWithDriverID(""));
    }

    @Test
    public void locationReadsStopAt500AndDeleteByRowId() throws Exception {
        GPSLocationList list = new GPSLocationList(LocationsDatabaseHelper.getInstance(app));
        List<GPSLocation> locations = new ArrayList<>();
        // 501 rows, one more than a single read returns.
        for (int i = 0; i < 501; i++) locations.add(location("drv-many", null, fix(1, i * 0.001)));
        list.addLocations(locations);
        list.addLocation(location("drv-other", null, fix(2, 2)));

        List<GPSLocation> read = list.getLocationsListWithDriverID("drv-many");
        assertEquals(500, read.size());
        // Only the 500 rows read are deleted by row ID, leaving one drv-many row and the drv-other
        // row.
        list.clearLocations(read);
        assertEquals(2, list.count());
        assertEquals(1, list.getLocationsListWithDriverID("drv-many").size());
        assertEquals(1, list.getLocationsListWithDriverID("drv-other").size());
    }

    @Test
    public void deviceInfoTableFiltersLimitsAndDeletes() throws Exception {
        DeviceInfoDatabaseHelper helper = DeviceInfoDatabaseHelper.getInstance(app);
        DeviceInfoList infoA = new DeviceInfoList("dev-a", helper);
        List<JSONObject> batch = new ArrayList<>();
        for (int i = 0; i < 501; i++) batch.add(new JSONObject().put("n", i));
        infoA.addDeviceInfo(batch);
        new DeviceInfoList("dev-b", helper).addDeviceInfo(new JSONObject().put("battery", 50));

        // The list built for dev-a still reads dev-b's rows, so reads filter by the argument, not
        // by the constructor's driver.
        List<DeviceInfo> b = infoA.getDeviceInfoListWithDriverID("dev-b");
        assertEquals(1, b.size());
        assertEquals(50, b.get(0).getDeviceInfoJson().getInt("battery"));
        List<DeviceInfo> a = infoA.getDeviceInfoListWithDriverID("dev-a");
        assertEquals(500, a.size());

        infoA.clearDeviceInfo(a);
        // 502 rows less the 500 deleted leaves 2.
        assertEquals(2, infoA.count());
        infoA.clearDeviceInfoOtherThanDriverID("dev-a");
        // Pruning for dev-a removes dev-b's one row.
        assertEquals(1, infoA.count());
        assertNull(infoA.getDeviceInfoListWithDriverID("dev-b"));
        assertEquals(1, infoA.getDeviceInfoListWithDriverID("dev-a").size());
    }

    @Test
    public void batchThatFailsMidwayEndsItsTransaction() throws Exception {
        LocationsDatabaseHelper locations = LocationsDatabaseHelper.getInstance(app);
        // The null second item breaks the batch midway; the call returns normally and must leave
        // no transaction open.
        new GPSLocationList(locations).addLocations(Arrays.asList(location("drv", null, fix(1, 2)), null));
        assertFalse(locations.getWritableDatabase().inTransaction());
        DeviceInfoDatabaseHelper deviceInfos = DeviceInfoDatabaseHelper.getInstance(app);
        new DeviceInfoList("dev", deviceInfos).addDeviceInfo(Arrays.asList(new JSONObject(), null));
        assertFalse(deviceInfos.getWritableDatabase().inTransaction());
    }

    @Test
    public void pendingEndTripIsClearedOnlyForAnotherId() {
        PendingTripManager manager = new PendingTripManager(app);
        manager.setPendingEndTrip(new PendingCompleteTrip("Trip-1", "drv", null, null));
        // Trip-1 and trip-1 differ only in case, yet the pending end is kept.
        manager.clearPendingTripOtherThanID("trip-1");
        assertEquals("Trip-1", manager.getPendingEndTrip().getTripID());
        // A different ID clears it.
        manager.clearPendingTripOtherThanID("trip-2");
        assertNull(manager.getPendingEndTrip());

        // A pending end with no trip ID is never cleared by an ID.
        manager.setPendingEndTrip(new PendingCompleteTrip(null, "drv", null, null));
        manager.clearPendingTripOtherThanID("trip-2");
        assertNotNull(manager.getPendingEndTrip());
    }

    @Test
    public void gpsProviderFollowsTheFix() {
        GPSStatusListener listener = new GPSStatusListener(app.getSystemService(LocationManager.class));
        // The provider reads "non_gps" until a first fix and again once GPS stops.
        assertEquals("non_gps", listener.getProvider());
        listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
        assertEquals(LocationManager.GPS_PROVIDER, listener.getProvider());
        listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
        assertEquals("non_gps", listener.getProvider());
    }

    @Test
    public void jobSchedulerHoldsOneAlarmPerJobAndRunsIt() {
        HTJobScheduler scheduler = new HTJobScheduler(app, TransmitterAlarmReceiver.class);
        List<Integer> runs = new ArrayList<>();
        HTJobScheduler.HTJobScheduledCallback callback = (context, job) -> runs.add(job.getJobId());
        scheduler.addJob(new HTJob.Builder(41, callback, "job").setPeriodic(60000).build());
        // contains compares the period too, so the same ID with a slower period does not match.
        assertTrue(scheduler.contains(new HTJob.Builder(41, callback, "job").setPeriodic(60000).build()));
        HTJob slower = new HTJob.Builder(41, callback, "job").setPeriodic(120000).build();
        assertFalse(scheduler.contains(slower));

        // Adding the slower job under the same ID replaces the old alarm, leaving exactly one
        // alarm at 120000 ms.
        scheduler.addJob(slower);
        assertTrue(scheduler.contains(slower));
        int alarms = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // An alarm belongs to job 41 when its saved intent carries 41 in the job ID extra.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(HTJobScheduler.JOB_ID_EXTRA, -1) == 41) alarms++;
        }
        assertEquals(1, alarms);
        assertEquals(120000, alarm(app, 41).interval);
        // runJob invokes the job's callback directly.
        scheduler.runJob(41);
        assertEquals(Arrays.asList(41), runs);

        scheduler.removeJob(41);
        assertNull(alarm(app, 41));
        // Once removed, the job no longer runs.
        scheduler.runJob(41);
        assertEquals(1, runs.size());

        scheduler.addJob(new HTJob.Builder(42, callback, "net").setPeriodic(60000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        setNetwork(false);
        // A job that needs any network is skipped while disconnected and runs once connected,
        // making the runs 41 then 42.
        scheduler.runJob(42);
        assertEquals(1, runs.size());
        setNetwork(true);
        scheduler.runJob(42);
        assertEquals(Arrays.asList(41, 42), runs);
    }

    @Test
    public void pendingListsOutliveTheirObjectAndRemoveOneItem() {
        Location at = fix(1, 2);
        PendingStartTripList starts = new PendingStartTripList(app);
        starts.addPendingStartTrip(new PendingStartTrip(new HTTripParamsBuilder().setTripID("s-1").createHTTripParams()));
        starts.addPendingStartTrip(new PendingStartTrip(new HTTripParamsBuilder().setTripID("s-2").createHTTripParams()));
        new PendingCompleteTripList(app).addPendingCompleteTrip(new PendingCompleteTrip("e-1", "drv", at, new Date(1000)));
        new PendingTaskList(app).addPendingTask(new PendingTask("t-1", at, "", "drv", new Date(3000)));

        // Fresh list objects see what earlier ones stored, so the queues persist beyond one
        // instance.
        List<PendingStartTrip> storedStarts = new PendingStartTripList(app).getPendingStartTrips();
        assertEquals(2, storedStarts.size());
        new PendingStartTripList(app).removePendingStartTrip(storedStarts.get(0));
        storedStarts = new PendingStartTripList(app).getPendingStartTrips();
        assertEquals(1, storedStarts.size());
        // Removing the first start leaves only s-2.
        assertEquals("s-2", storedStarts.get(0).getTripID());

        List<PendingCompleteTrip> ends = new PendingCompleteTripList(app).getPendingCompleteTrips();
        assertEquals(1, ends.size());
        assertEquals("e-1", ends.get(0).getTripID());
        assertEquals(1000, ends.get(0).getCompletionTime().getTime());
        // fix(1, 2) takes latitude then longitude, so the stored completion point has longitude
        // 2.0.
        assertEquals(2.0, ends.get(0).getCompletionLocation().getLongitude(), 1e-9);

        List<PendingTask> tasks = new PendingTaskList(app).getTasks();
        assertEquals(1, tasks.size());
        assertEquals("t-1", tasks.get(0).getTaskID());
        new PendingTaskList(app).removePendingTask(tasks.get(0));
        // Removing the one task empties the task queue, while the start and end queues are
        // untouched.
        assertFalse(new PendingTaskList(app).hasPendingTasks());
        assertTrue(new PendingCompleteTripList(app).hasPendingCompleteTrips());
        assertTrue(new PendingStartTripList(app).hasPendingStartTrips());
    }

    private void setNetwork(boolean connected) {
        // A Wi-Fi network marked available, whose connected or disconnected state follows the
        // flag.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /**
     * A stored fix; the trip ID has no setter (the library never sets one), so it is put in place.
     */
    private static GPSLocation location(String driverID, String tripID, Location fix) throws Exception {
        GPSLocation location = new GPSLocation(fix, "gps");
        location.setDriverID(driverID);
        // The private tripID field is written by reflection; null stays null.
        Field trip = GPSLocation.class.getDeclaredField("tripID");
        trip.setAccessible(true);
        trip.set(location, tripID);
        return location;
    }
}
