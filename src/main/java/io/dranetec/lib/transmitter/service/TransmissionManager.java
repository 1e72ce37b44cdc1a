/*
 * Keeps a driver's data moving to the server. It schedules three periodic jobs on the shared
 * HTJobScheduler and dispatches them by id in onJobScheduled: the location-service alarm (4), the
 * data post (5) and device-info collection (6). Trip start, task completion and trip end calls
 * first flush pending locations and then call ServiceHTTPClient. Any failure that is not a 4xx
 * saves the call in a pending list and reports success to the caller; postDriverDataToServer later
 * replays start trips, then locations, then completions. Control updates arrive over MQTT or with
 * device-info responses and can restart or stop driver activity. Driver id, live flag, shift id
 * and post-data driver id share one SharedPreferences file.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import io.dranetec.lib.common.controls.SDKControls;
import io.dranetec.lib.common.logs.PostDeviceLogsManager;
import io.dranetec.lib.common.network.HTGetNetworkRequest;
import io.dranetec.lib.common.network.HTHttpClient;
import io.dranetec.lib.common.network.HTNetworkRequest;
import io.dranetec.lib.common.network.HTNetworkResponse;
import io.dranetec.lib.common.network.HTPostNetworkRequest;
import io.dranetec.lib.common.network.MQTTLastWillTestament;
import io.dranetec.lib.common.network.MQTTMessageArrivedCallback;
import io.dranetec.lib.common.network.MQTTSubscriptionSuccessCallback;
import io.dranetec.lib.common.network.NetworkManager;
import io.dranetec.lib.common.scheduler.HTJob;
import io.dranetec.lib.common.scheduler.HTJobScheduler;
import io.dranetec.lib.common.util.HTLog;
import io.dranetec.lib.transmitter.model.HTTrip;
import io.dranetec.lib.transmitter.model.HTTripParams;
import io.dranetec.lib.transmitter.model.HTTripParamsBuilder;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import static io.dranetec.lib.transmitter.model.TransmitterConstants.*;

/**
 * This class is responsible for transmission of events to server
 * It has methods to :
 * 1. periodically post Data to server
 * 2. save failed start/complete trip and complete task calls and retry them later
 * 3. periodically post device logs to server
 */

class TransmissionManager
        implements HTJobScheduler.HTJobScheduledCallback,
		MQTTMessageArrivedCallback, MQTTSubscriptionSuccessCallback {

    /**
     * Passed as the version argument of every MQTT request, last will and device-log post built in
     * this class.
     */
    private static final String VERSION_NAME = "TransmitterSDK/1.5.0";
    private static final String TAG = TransmissionManager.class.getSimpleName();

    /**
     * The location-service alarm repeats every batch duration × 5 seconds; a 30 s batch gives 30 ×
     * 5 × 1000 = 150000 ms.
     */
    private static final int ALARM_JOB_TIME_MULTIPLIER = 5;
    /**
     * The alarm job forces a post only when the last post is older than 3 × batch duration; with a
     * 30 s batch that means more than 90 s.
     */
    private static final int POST_DATA_FALLBACK_JOB_TIME_MULTIPLIER = 3;

    /**
     * Tags label the jobs for the scheduler, but onJobScheduled dispatches on the numeric job id,
     * so ids and builders must stay in step.
     */
    private static final String LOCATION_SERVICE_ALARM_TAG = "io.dranetec.lib:LocationServiceAlarm";
    private static final String POST_DATA_TAG = "io.dranetec.lib:PostData";
    private static final String COLLECT_DEVICE_INFO_TAG = "io.dranetec.lib:CollectDeviceInfo";

    /**
     * Used for preferences, service intents and local broadcasts for as long as this manager
     * lives.
     */
    private Context mContext;
	private HTJobScheduler mJobScheduler;

    /**
     * Created lazily in initializeTransmissionManager; startTrip, completeTask and endTrip go
     * through it for the actual server calls.
     */
    private ServiceHTTPClient mHTTPClient;

    private NetworkManager mNetworkManager;
    /**
     * The three pending lists hold calls that failed for reasons other than a 4xx, so that
     * postDriverDataToServer can replay them later.
     */
    private PendingTaskList mPendingTaskList;
    private PendingStartTripList mPendingStartTripList;
    private PendingCompleteTripList mPendingCompleteTripList;
    private SDKControlsManager sdkControlsManager;
    private PostLocationManager postLocationManager;
    private PostDeviceInfoManager postDeviceInfoManager;

    /**
     * Blocks construction without a context, because every collaborator built in
     * initializeTransmissionManager needs one.
     */
    private TransmissionManager() {}
	
	/**
	 * mNetworkManager must be assigned before initializeTransmissionManager runs, because the
	 * location and device-info managers are built with it.
	 */
	public TransmissionManager(@NonNull Context context, HTJobScheduler jobScheduler, NetworkManager networkManager) {
        mContext = context;
        mJobScheduler = jobScheduler;
        mNetworkManager = networkManager;
        initializeTransmissionManager();
    }

    /**
     * Creates each collaborator only while its field is null. Repeated calls from
     * startLocationService, startTrip, completeTask and endTrip therefore keep the existing
     * instances and whatever state they hold, instead of replacing them.
     */
    private void initializeTransmissionManager() {
        if (sdkControlsManager == null) sdkControlsManager = new SDKControlsManager(mContext);
        if (postLocationManager == null) postLocationManager = new PostLocationManager(mContext, mNetworkManager);
        if (postDeviceInfoManager == null) postDeviceInfoManager = new PostDeviceInfoManager(mContext,mNetworkManager);
        if (mPendingTaskList == null) mPendingTaskList = new PendingTaskList(mContext);
        if (mPendingStartTripList == null) mPendingStartTripList = new PendingStartTripList(mContext);
        if (mPendingCompleteTripList == null) mPendingCompleteTripList = new PendingCompleteTripList(mContext);
        if (mHTTPClient == null) mHTTPClient = new ServiceHTTPClient(mContext,TAG);
    }

    /**
     * startDriverActivity method start driveractivity
     *
     * @param startLocation flag to start the location service with this method
     */
    public void startDriverActivity(boolean startLocation) {
        HTLog.i(TAG, "Driver Activity started");
        // The live flag is written first. Job 6 and onPostDataFallbackJobScheduled read it through
        // this preference.
        setIsDriverLive(mContext,true);

        // When false, for example after a controls update while the location service is already
        // running, only the jobs are ensured and the service is not touched.
        if (startLocation) {
            startLocationService();
            sdkControlsManager.setDriverActive(true);
            // Uses the stored driver id, which is null if setDriverID was never called.
            HTTransmitterService.connectDriver(mContext,getDriverID(mContext));
            broadcastServiceStarted(mContext);
        }
		// The alarm and the periodic jobs are set up whether or not the service was started; their
		// contains checks keep repeat calls from adding duplicates.
		setupLocationServiceAlarmJob();
        initPeriodicTasks();
    }

    public void startLocationService() {
        // Called again here because this method is public and may run before any other entry point
        // has built sdkControlsManager.
        initializeTransmissionManager();
        SDKControls sdkControls = sdkControlsManager.getSDKControls();
        Intent locationServiceIntent = new Intent(mContext, HTLocationService.class);
        // The current controls travel with the intent, so the service starts with the present
        // batch settings.
        locationServiceIntent.putExtra(HT_SDK_CONTROLS_KEY, sdkControls);
        // If the service is already running, Android delivers this intent to it again rather than
        // creating a second instance.
        mContext.startService(locationServiceIntent);
    }

    private void setupLocationServiceAlarmJob() {
        // Any failure, whether reading the controls or touching the scheduler, is only logged.
        // Driver activity then goes on without the alarm job.
        try {
            // Job id 4, priority 3
            HTJob locationServiceAlarmJob = new HTJob.Builder(4, 3,this, LOCATION_SERVICE_ALARM_TAG)
                    .setPeriodic(sdkControlsManager.getSDKControls().getBatchDuration() * ALARM_JOB_TIME_MULTIPLIER * 1000)
                    .build();

            // Prevents a second alarm job when startDriverActivity runs again after a controls
            // update.
            if (!mJobScheduler.contains(locationServiceAlarmJob)) {
                mJobScheduler.addJob(locationServiceAlarmJob);
            }
        } catch (Exception e) {
            HTLog.e(TAG, "Exception occurred while setupLocationServiceAlarmJob: " + e);
        }
    }

	/******************************************************************************
     *
     * Periodic Task for sending location to server
     *
     ******************************************************************************/

    public void initPeriodicTasks() {
		// Posting is set up before device-info collection; both read their periods from the same
		// SDKControls.
		initPostDataPeriodicTask();
        initCollectDeviceInfoPeriodicTask();
    }

    public void initPostDataPeriodicTask() {
        // The batch duration is in seconds, as the × 1000 below shows; 30 becomes a 30000 ms
        // period.
        long repeatDuration = sdkControlsManager.getSDKControls().getBatchDuration();

        // Job id 5, no required network type
        HTJob postDataPeriodicTaskJob = new HTJob.Builder(5,this, POST_DATA_TAG)
                .setPeriodic(repeatDuration*1000)
                .setRequiredNetworkType(0)
                .build();

        // The same duplicate guard as the alarm job, so repeated initPeriodicTasks calls leave a
        // single job with id 5.
        if (!mJobScheduler.contains(postDataPeriodicTaskJob)) {
            mJobScheduler.addJob(postDataPeriodicTaskJob);
        }

        // Stamps "now" as the last post time. The fallback check in job 4 then measures from here;
        // without a stamp it skips itself entirely.
        PostDataToServer.setLastPostToServerTime(mContext);

        // An empty or missing driver id leaves the previously stored post-data driver id in place.
        String driverID = getDriverID(mContext);
        if (!TextUtils.isEmpty(driverID))
            setPostDataPeriodicTaskDriverID(mContext, driverID);
    }

    public void initCollectDeviceInfoPeriodicTask() {
        // Health duration, also in seconds; 60 gives a 60000 ms period for job 6.
        long repeatDuration = sdkControlsManager.getSDKControls().getHealthDuration();

        // Job id 6, priority 2
        HTJob collectDeviceHealthPeriodicTaskJob = new HTJob.Builder(6,2,this, COLLECT_DEVICE_INFO_TAG)
                .setPeriodic(repeatDuration*1000)
                .build();

        // Duplicate guard for job 6, which can also remove itself once the driver is no longer
        // live.
        if (!mJobScheduler.contains(collectDeviceHealthPeriodicTaskJob)) {
            mJobScheduler.addJob(collectDeviceHealthPeriodicTaskJob);
        }
    }

    /******************************************************************************
     *
     * Subscription to SDKControls updates
     *
     ******************************************************************************/

	/************************************ MQTT **********************************************/

	public void subscribeToSDKControlsUpdate() {
        // Subscribes to the driver's controls topic through the MQTT client and registers this
        // object for both callbacks. Arriving messages then come to onMessageArrived, and a
        // confirmed subscription comes to onMQTTSubscriptionSuccess.
        HTGetNetworkRequest<SDKControls> subscribeRequest = new HTGetNetworkRequest<SDKControls>(TAG, mContext, VERSION_NAME, getSDKControlsTopic(mContext), HTNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_MQTT, SDKControls.class, null, null, this, this,getDriverID(mContext));
        // The last will is set before the request executes, so it is in place when the connection
        // is made. If building it failed, null is passed.
        mNetworkManager.setLastWillTestament(getLastWillTestament());
        mNetworkManager.execute(mContext, subscribeRequest);
	}
    private MQTTLastWillTestament getLastWillTestament() {
        // The same topic that onMQTTSubscriptionSuccess publishes to. The will carries
        // is_connected false, while that publish carries true.
        String topic = "Staging/DriverConnection/" + getDriverID(mContext);
        MQTTLastWillTestament mqttLastWillTestament = null;
        try {

            JSONObject data = new JSONObject();
            data.put("driver_id", getDriverID(mContext));
            data.put("is_connected", false);

            // The remaining arguments are passed through exactly as written.
            mqttLastWillTestament = new MQTTLastWillTestament(VERSION_NAME,topic,data,1,false);

        } catch (Exception e) {
            // On a JSON error the method returns null, and that null is what gets set as the last
            // will.
            HTLog.e(TAG, "Exception occurred while MQTTLastWillTestament");
        }
        return mqttLastWillTestament;
    }


    /**
     * Removing the PostData Task.
     *
     * @param context current context
     */
    public static void removePostDataJob(Context context) {
        // Goes through the service singleton's scheduler rather than mJobScheduler, so static
        // callers need only a context.
        HTTransmitterService.getInstance(context).getJobScheduler().removeJob(5);
        // With the stamp cleared, the fallback in job 4 finds null and does nothing until
        // initPostDataPeriodicTask stamps again.
        PostDataToServer.clearLastPostToServerTime(context);
    }

    /**
     * Removing the CollectDeviceInfo Task.
     *
     * @param context current context
     */
    public static void removeCollectDeviceInfoJob(Context context) {
        // Called both from stopDriverActivity and by job 6 itself once the live flag is false.
        HTTransmitterService.getInstance(context).getJobScheduler().removeJob(6);
    }

    /**
     * Method calls when a scheduled job's timer expires.
     * Dispatches on the job id: location service alarm, post data, or collect device info.
     */
    @Override
    public void onJobScheduled(Context context, HTJob job) {
        // A null job is ignored and no branch runs.
        if (job == null) return;

        switch (job.getJobId()) {
			case 4:
                Log.i(TAG, "LocationServiceAlarm job scheduled");
                // Id 4 is the alarm job, which handles service restarts and the post fallback.
                onPostDataFallbackJobScheduled();
				break;

            case 5:
                Log.i(TAG, "PostData job scheduled");
                // Each tick posts data. Device logs go out only when some are pending, and they
                // are sent over MQTT.
                PostDataToServer.post(mContext);

                if (PostDeviceLogsManager.getInstance(mContext).hasPendingDeviceLogs())
                    PostDeviceLogsManager.getInstance(mContext).postDeviceLogs(VERSION_NAME, HTNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_MQTT);
                break;

            case 6:
                HTLog.i(TAG, "CollectDeviceHealth job scheduled");
                // Collects once more on every tick. If the driver is no longer live, the job then
                // removes itself, so it ends on the first tick after a stop.
                CollectDeviceInfo.collect(mContext);
                if (!getIsDriverLive(mContext)) removeCollectDeviceInfoJob(mContext);
                break;

			default:
				break;
        }
    }

    private void onPostDataFallbackJobScheduled() {
        // Uses the service's own view of the live flag to decide whether to restart location
        // tracking. This happens even when there is no connection.
        HTTransmitterService transmitterService = HTTransmitterService.getInstance(mContext);
        if (transmitterService.isDriverLive())
            transmitterService.restartLocationServiceIfNotActive();

        // Without internet the fallback stops here, and the last-post time is not checked.
        if (!HTHttpClient.isInternetConnected(mContext)) return;

        // Null once removePostDataJob has cleared the stamp, in which case no fallback post
        // happens.
        Long periodicTaskLastUpdatedTime = PostDataToServer.getLastPostToServerTime(mContext);
        long currentTime = System.currentTimeMillis();
        if (periodicTaskLastUpdatedTime != null) {
            // Seconds since the last post. For example, 100 s ago with a 30 s batch gives 100 > 3
            // × 30 = 90, so a post is forced; 80 s ago does nothing.
            int timeFromLastUpdate =  (int) (currentTime - periodicTaskLastUpdatedTime) / 1000;
            if (timeFromLastUpdate >
                    POST_DATA_FALLBACK_JOB_TIME_MULTIPLIER * sdkControlsManager.getSDKControls().getBatchDuration()) {
                HTLog.i(TAG, "PostData Fallback Job Initiated");
                PostDataToServer.post(mContext);
                if (PostDeviceLogsManager.getInstance(mContext).hasPendingDeviceLogs())
                    PostDeviceLogsManager.getInstance(mContext).postDeviceLogs(VERSION_NAME, HTNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_MQTT);
            }
        }
    }

    /******************************************************************************
     *
     * RESPONSE CALLBACK TO SDKControl Update
     *
     ******************************************************************************/

    @Override
    public void onMessageArrived(final String topic, String message) throws Exception {
        // Everything is caught and logged here, so parse or processing errors never leave this
        // method despite its throws clause.
        try {

            // A null or empty payload is logged and dropped.
            if (TextUtils.isEmpty(message)) {
                HTLog.e(TAG, "Error occurred while TransmissionManager.onMessageArrived: message is null");
                return;
            }

            // Only the controls topic for the current driver is handled, compared
            // case-insensitively; messages on other topics are ignored.
            if (topic.equalsIgnoreCase(getSDKControlsTopic(mContext))) {
                Log.d(TAG, "onMessageArrived called for topic: " + topic + ", message: "+ message);

                Gson gson = new Gson();
                // Malformed JSON throws from Gson and ends up in the catch below; no controls are
                // applied in that case.
                SDKControls updatedSDKControls = gson.fromJson(message, SDKControls.class);

                processSDKControlsUpdate(updatedSDKControls);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HTLog.e(TAG, "Exception occurred while onSDKControlsUpdated: " + e);
        }
    }

    /**
     * sdkControlsManager stores the new controls and chooses which callback to fire, either
     * restart or driver-not-active.
     */
    private void processSDKControlsUpdate(SDKControls updatedSDKControls) {
        Log.d(TAG,"Calling processSDKControlsUpdate");
        sdkControlsManager.setSDKControls(updatedSDKControls, new UpdateControlsCallback() {
            @Override
            public void OnControlsUpdate(boolean restartLocation,
                                         boolean restartPeriodicTask) {

                HTLog.i(TAG, "onSDKControlsUpdated called with restartLocation: " + restartLocation +
                        ", restartPeriodicTask: " + restartPeriodicTask);
                // The location service starts if none is running (the static reference is null) or
                // if the controls demand a restart. Running with restartLocation false gives
                // false, so only the jobs are re-ensured.
                boolean startLocationService = (HTLocationService.htLocationService == null || restartLocation);
                startDriverActivity(startLocationService);
            }

            @Override
            public void OnControlsDriverNotActive() {
                // Subject to the pending-start-trip check in stopDriverActivity, which can keep
                // the driver running.
                stopDriverActivity(mContext);
            }
        });
    }

    @Override
    public void onMQTTSubscriptionSuccess(String topic) {
        // The same topic as the last will, so the server sees true here and false if the
        // connection drops.
        String subscriptionSuccessTopic = "Staging/DriverConnection/" + getDriverID(mContext);
        try {

            JSONObject data = new JSONObject();
            data.put("driver_id", getDriverID(mContext));
            data.put("is_connected", true);

            // Publishes the connected message as a POST through the MQTT client; publish errors
            // are only logged.
            HTPostNetworkRequest<JSONObject> subscriptionSuccessPublish = new HTPostNetworkRequest<>(TAG, mContext, VERSION_NAME, subscriptionSuccessTopic, HTNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_MQTT, data, JSONObject.class, null, new HTNetworkResponse.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error, Exception exception) {
                    HTLog.e(TAG, "Error occurred while subscriptionSuccessPublish: " + exception);
                }
            });


            mNetworkManager.execute(mContext, subscriptionSuccessPublish);

            // Sent right after the publish is queued, without waiting for it to be confirmed.
            broadcastDriverConnectionSuccessful(getDriverID(mContext));
        } catch (Exception e) {
            HTLog.e(TAG, "Exception occurred while onMQTTSubscriptionSuccess");
        }
    }

    /******************************************************************************
     *
     * Saving data on SharedPref
     *
     ******************************************************************************/

    /***
     *
     * Manage active user on Shared Preference
     *
     */
    public static boolean getIsDriverLive(Context context) {
        // Every preference helper in this class uses this one file. The static ones can be called
        // with just a context.
        SharedPreferences sharedPreference = context.getSharedPreferences("io.dranetec.lib:SharedPreference",Context.MODE_PRIVATE);
        // Defaults to false when the flag has never been written.
        return sharedPreference.getBoolean(HT_SHARED_PREFERENCES_IS_DRIVER_LIVE_KEY,false);
    }

    public static void setIsDriverLive(Context context, boolean isDriverLive) {
        SharedPreferences sharedPreference = context.getSharedPreferences("io.dranetec.lib:SharedPreference",Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putBoolean(HT_SHARED_PREFERENCES_IS_DRIVER_LIVE_KEY,isDriverLive);
        // apply() writes to disk in the background, but later reads in the same process see the
        // new value at once.
        editor.apply();
    }

    /**
     * Must run before subscribeToSDKControlsUpdate and the topic helpers; otherwise they build
     * their topics from a null id.
     */
    public void setDriverID(String driverID) {
        SharedPreferences sharedPreference = mContext.getSharedPreferences("io.dranetec.lib:SharedPreference",Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(HT_SHARED_PREFERENCE_DRIVER_ID_KEY,driverID);
        editor.apply();
    }

    public static String getDriverID(Context context) {
        SharedPreferences sharedPreference = context.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        // Null when no id has been stored. Topics built by string concatenation then end in the
        // text "null".
        return sharedPreference.getString(HT_SHARED_PREFERENCE_DRIVER_ID_KEY, null);
    }

    public static String getSDKControlsTopic(Context context) {
        // The driver id is appended to this prefix by plain concatenation.
        return "Staging/Push/SDKControls/" + getDriverID(context);
    }

    /**
     * Stored under its own key, separate from the main driver id; initPostDataPeriodicTask writes
     * it.
     */
    public static void setPostDataPeriodicTaskDriverID(Context context, String driverID) {
        SharedPreferences sharedPreference = context.getSharedPreferences("io.dranetec.lib:SharedPreference",Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(HT_SHARED_PREFERENCE_POST_DATA_TASK_DRIVER_ID_KEY,driverID);
        editor.apply();
    }


    /**************************************************************************************************
     *
     * STARTING AND STOPPING METHODS
     * These Methods are responsible for starting driver,
     * handling failed startTrips, completeTasks, endTrips and addLocations,
     * stopping driver activity
     *
     **************************************************************************************************/

    public boolean hasPendingData(String driverID) {
        // Returns true at the first kind of pending data it finds. A null manager or list counts
        // as having nothing pending.
        if (postLocationManager != null && postLocationManager.hasPendingLocations(driverID)) {
            return true;
        }

        if (postDeviceInfoManager != null && postDeviceInfoManager.hasPendingDeviceInfo(driverID)) {
            return true;
        }

        if (mPendingStartTripList != null && mPendingStartTripList.hasPendingStartTrips()) {
            return true;
        }

        if (mPendingCompleteTripList != null && mPendingCompleteTripList.hasPendingCompleteTrips()) {
            return true;
        }

        if (mPendingTaskList != null && mPendingTaskList.hasPendingTasks()) {
            return true;
        }

        return false;
    }

    public void postDeviceInfoToServer(String driverID) {
        // An empty or null id is logged, and nothing is posted.
        if (TextUtils.isEmpty(driverID)) {
            HTLog.e(TAG,"Required Parameter: 'driverID' is required to fetch SdkControls");
            return;
        }
        if (postDeviceInfoManager != null) {
            postDeviceInfoManager.postDeviceInfo(driverID, new PostDeviceInfoCallback() {
                @Override
                public void onPostDeviceInfoSuccess(SDKControls updatedSDKControls) {
                    // The server's reply may carry new controls, which go through the same path as
                    // an MQTT update. A null reply, or an error, changes nothing.
                    if (updatedSDKControls == null) return;
                    processSDKControlsUpdate(updatedSDKControls);
                }

                @Override
                public void onError(Exception exception) {
                    return;
                }
            });
        }
    }

    /**
     * Non-static inner class, so its instances belong to this manager.
     */
    public abstract class PostDataToServerCallback {
        public abstract void onPostDataToServerSuccess();
        public abstract void onError(Exception exception);
    }

    /**
     * Replays saved work in a fixed order: pending start trips, then locations for this driver,
     * then pending task and trip completions. Each step runs only if the one before it succeeded;
     * any error ends the chain silently, and what was not sent stays pending.
     */
    public void postDriverDataToServer(final String driverID) {
        postStartDataToServer(new PostDataToServerCallback() {
            @Override
            public void onPostDataToServerSuccess() {
                postLocationsToServer(driverID, new PostLocationCallback() {
                    @Override
                    public void onPostLocationSuccess() {
                        postCompleteDataToServer();
                    }

                    @Override
                    public void onError(Exception exception) {
                        return;
                    }
                });
            }

            @Override
            public void onError(Exception exception) {
                return;
            }
        });
    }

    private void postStartDataToServer(PostDataToServerCallback callback) {
        // With no pending start trips, success is reported at once so the chain moves on to
        // locations.
        if (mPendingStartTripList != null && mPendingStartTripList.hasPendingStartTrips()) {
            HTLog.i(TAG,"Has pending start trips");
            startPendingTrips(new PendingStartTripCallback() {
                @Override
                public void onPendingTripStarted(boolean result) {
                    // The result is true only when every replayed start succeeded; otherwise the
                    // chain stops before locations.
                    if (result) {
                        if (callback != null)
                            callback.onPostDataToServerSuccess();
                    } else {
                        if (callback != null)
                            callback.onError(new RuntimeException("Start Pending Trips Failed"));
                    }
                }
            });
        } else {
            if (callback != null)
                callback.onPostDataToServerSuccess();
        }
    }

    private void postLocationsToServer(String driverID, PostLocationCallback callback) {
        if (postLocationManager != null) {
            postLocationManager.postLocations(driverID, new PostLocationCallback() {
                @Override
                public void onPostLocationSuccess() {
                    if (callback != null)
                        callback.onPostLocationSuccess();
                }

                @Override
                public void onError(Exception exception) {
                    if (callback != null)
                        callback.onError(exception);
                }
            });
        } else {
            if (callback != null)
                callback.onError(new RuntimeException("PostLocationManager is null"));
        }
    }

    private void postCompleteDataToServer() {
        if (mPendingTaskList != null && mPendingTaskList.hasPendingTasks()) {
            HTLog.i(TAG,"Has pending complete tasks");
            // Passing a null callback sends the replay without waiting for it.
            completePendingTasks(null);
        }

        // Task and trip completions are replayed independently, and neither waits for the other.
        if (mPendingCompleteTripList != null && mPendingCompleteTripList.hasPendingCompleteTrips()) {
            HTLog.i(TAG,"Has pending complete trips");
            endPendingTrip(null);
        }
    }

    private abstract class PendingStartTripCallback {
        public abstract void onPendingTripStarted(boolean result);
    }

    private void startPendingTrips(final PendingStartTripCallback callback) {

        // Works on a snapshot. Each entry's started flag tracks when its call has finished, and
        // the callback fires after the last one.
        final ArrayList<PendingStartTrip> pendingStartTripList = mPendingStartTripList.getPendingStartTrips();
        for (final PendingStartTrip pendingStartTrip : pendingStartTripList) {
            // Removed before the call. A non-4xx failure is saved again by startTrip itself, while
            // a 4xx is dropped after broadcasting the failure.
            mPendingStartTripList.removePendingStartTrip(pendingStartTrip);

            final HTTripParams tripParams = new HTTripParamsBuilder()
                    .setDriverID(pendingStartTrip.getDriverID())
                    .setTripID(pendingStartTrip.getTripID())
                    .setTaskIDs(pendingStartTrip.getTaskIDs())
                    .setVehicleType(pendingStartTrip.getVehicleType())
                    .createHTTripParams();
            // Start time and location are set after build, because the builder chain above does
            // not take them.
            tripParams.setStartTime(pendingStartTrip.getStartTime());
            tripParams.setStartLocation(pendingStartTrip.getStartLocation());

            startTrip(tripParams, new ClientTripStatusCallback() {
                @Override
                public void onError(VolleyError error, Exception exception) {
                    HTLog.e(TAG, "Task start push to Server failed: "+(exception !=null ? exception.toString() : "null"));
                    // Marked as started even on error, because the flag means the attempt
                    // finished; this lets haveAllTripsStarted become true.
                    pendingStartTrip.setStarted(true);
                    broadcastTripStartFailed(tripParams.getDriverID(),tripParams.getTaskIDs());

                    // Fires only once every entry in the snapshot has finished. The result comes
                    // from haveAllTripsStartedSuccessfully.
                    if (callback != null && PendingStartTripList.haveAllTripsStarted(pendingStartTripList)) {
                        callback.onPendingTripStarted(PendingStartTripList.haveAllTripsStartedSuccessfully(pendingStartTripList));
                    }
                }

                @Override
                public void onSuccess(boolean isOffline, HTTrip trip) {
                    // A replayed start restarts driver activity and the location service if no
                    // location service is running.
                    if (HTLocationService.htLocationService == null) {
                        startDriverActivity(true);
                    }

                    pendingStartTrip.setStarted(true);
                    if (callback != null && PendingStartTripList.haveAllTripsStarted(pendingStartTripList)) {
                        callback.onPendingTripStarted(PendingStartTripList.haveAllTripsStartedSuccessfully(pendingStartTripList));
                    }
                }
            });
        }
    }

    public void startTrip(final HTTripParams tripParams, final ClientTripStatusCallback callback) {
        // Ensures mHTTPClient exists even if this is the first call into the manager.
        initializeTransmissionManager();

        mHTTPClient.startTrip(tripParams, new ClientTripStatusCallback() {
            @Override
            public void onSuccess(boolean isOffline, HTTrip trip) {
        		HTLog.i(TAG, "Trip start pushed to Server: Task Details: " + trip.toString());
                if (callback != null)
                    callback.onSuccess(isOffline,trip);
                // The caller hears about the trip before the broadcast goes out.
                broadcastTripStarted(trip.getId(),trip.getDriverID(),trip.getTaskIDs());
            }

            @Override
            public void onError(VolleyError error, Exception exception) {
                // A 4xx is passed to the caller and nothing is saved.
                if (isInvalidRequest(error)) {
            		HTLog.e(TAG, "Invalid Request: Trip start push to Server failed: "+(error.networkResponse !=null ? error.networkResponse.toString() : "null"));
                    if (callback != null)
                        callback.onError(error,exception);
                } else {
                    // A trip without a driver id cannot be saved for later, so it is reported as
                    // an IllegalArgumentException instead.
                    if (TextUtils.isEmpty(tripParams.getDriverID())) {
                        HTLog.e(TAG, "Trip start call failed online. Trip should start online to auto-generate a 'driverID'");
                        if (callback != null)
                            callback.onError(null,new IllegalArgumentException("Trip start call failed online. Trip should start " +
                                    "online to auto-generate a 'driverID'"));
                        return;
                    }

                    HTLog.i(TAG, "Saving Start Trip: " + tripParams.getDriverID() + ", error while StartTripWithClient: " + exception.toString());
                    // Any other failure, such as a 5xx or no response, is saved. The caller gets
                    // onSuccess with isOffline true and a null trip.
                    savePendingStartTrip(tripParams);
                    if (callback != null)
                        callback.onSuccess(true,null);
                }
            }
        });
    }

    private void savePendingStartTrip(HTTripParams htTripParams) {
        PendingStartTrip pendingStartTrip = new PendingStartTrip(htTripParams);
        mPendingStartTripList.addPendingStartTrip(pendingStartTrip);
    }

    private abstract class PendingCompleteTaskCallback {
        public abstract void onPendingTaskCompleted(boolean result);
    }

    private void completePendingTasks(final PendingCompleteTaskCallback callback) {
        // Same snapshot pattern as startPendingTrips: each task is removed from the stored list
        // before its call, and the completed flag counts finished attempts.
        final ArrayList<PendingTask> tasks = mPendingTaskList.getTasks();
        for (final PendingTask task: tasks) {
            mPendingTaskList.removePendingTask(task);
            completeTask(task.getTaskID(), task.getCompletionTime(),task.getCompletionLocation(), new ClientCompleteTaskCallback() {
                @Override
                public void onError(VolleyError error, Exception exception) {
                    // Counted as finished on error too, with a failure broadcast for the task id.
                    task.setCompleted(true);
                    broadcastTaskCompletionFailed(task.getTaskID());

                    if (callback != null && PendingTaskList.haveAllTasksCompleted(tasks)) {
                        callback.onPendingTaskCompleted(PendingTaskList.haveAllTasksCompletedSuccessfully(tasks));
                    }
                }

                @Override
                public void onSuccess(String taskID, boolean isDriverLive) {
                    task.setCompleted(true);
                    broadcastTaskCompleted(taskID);

                    if (callback != null && PendingTaskList.haveAllTasksCompleted(tasks)) {
                        callback.onPendingTaskCompleted(PendingTaskList.haveAllTasksCompletedSuccessfully(tasks));
                    }
                }
            });
        }
    }

    /***********************************************************************************
     *
     * TASK Completion
     *
     ***********************************************************************************/

    public void completeTask(final String taskID, final Date completionTime, final Location location, final ClientCompleteTaskCallback callback) {
        initializeTransmissionManager();

        // Pending device logs and device info are flushed before the completion itself.
        if (PostDeviceLogsManager.getInstance(mContext).hasPendingDeviceLogs())
            PostDeviceLogsManager.getInstance(mContext).postDeviceLogs(VERSION_NAME, HTNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_MQTT);

        // The driver id for device info comes from PostDataToServer, not from this class's
        // preference.
        postDeviceInfoToServer(PostDataToServer.getDriverID(mContext));

        // Locations are flushed before the completion. If that post fails, the completion is saved
        // as pending and the caller gets onSuccess with isDriverLive true.
        postLocationsToServer(getDriverID(mContext), new PostLocationCallback() {
            @Override
            public void onPostLocationSuccess() {
                completeTaskWithClient(taskID, completionTime, location, callback);
            }

            @Override
            public void onError(Exception exception) {
                savePendingCompleteTask(taskID,location, completionTime);
                if (callback != null)
                    callback.onSuccess(taskID,true);
            }
        });
    }

    private void completeTaskWithClient(final String taskID, final Date completionTime, final Location location, final ClientCompleteTaskCallback callback) {
        mHTTPClient.completeTask(taskID,completionTime,location, new ClientCompleteTaskCallback() {

            @Override
            public void onSuccess(String taskID, boolean isDriverActive) {
                HTLog.i(TAG, "Task complete pushed to Server: Task ID: "+taskID);

                // The server can report the driver inactive in its reply, which stops location
                // tracking and the jobs.
                if (!isDriverActive)
                    stopDriverActivity(mContext);

                if (callback != null)
                    callback.onSuccess(taskID,isDriverActive);
            }

            @Override
            public void onError(VolleyError error, Exception exception) {

                // A 4xx goes to the caller unsaved; every other failure is saved and reported as a
                // success with isDriverLive true.
                if (isInvalidRequest(error)) {
                    HTLog.e(TAG, "Invalid Request: Task complete push to Server failed: "+(error.networkResponse !=null ? error.networkResponse.toString() : "null"));
                    if (callback != null)
                        callback.onError(error,exception);
                    return;
                }

                 HTLog.i(TAG, "Saving Complete Task: " + taskID + ", error while completeTaskWithClient: " + exception.toString());
                savePendingCompleteTask(taskID,location, completionTime);
                if (callback != null)
                    callback.onSuccess(taskID,true);
            }
        });
    }

    private void savePendingCompleteTask(String taskID, Location completionLocation, Date completionTime) {
        // The empty string for the third argument is passed as written; the driver id is taken
        // from preferences at save time.
        PendingTask task = new PendingTask(taskID, completionLocation, "", getDriverID(mContext), completionTime);
        mPendingTaskList.addPendingTask(task);
    }

    private abstract class PendingCompleteTripCallback {
        public abstract void onPendingTripCompleted(boolean result);
    }



    private void endPendingTrip(final PendingCompleteTripCallback callback) {
        // Same snapshot pattern again: entries are removed before the call, marked completed on
        // success or error, and the callback fires after the last one.
        final ArrayList<PendingCompleteTrip> pendingCompleteTripList = mPendingCompleteTripList.getPendingCompleteTrips();
        for (final PendingCompleteTrip pendingCompleteTrip: pendingCompleteTripList) {
            mPendingCompleteTripList.removePendingCompleteTrip(pendingCompleteTrip);

            endTrip(pendingCompleteTrip.getTripID(), pendingCompleteTrip.getCompletionTime(),
                    pendingCompleteTrip.getCompletionLocation(), new ClientEndTripCallback() {
                @Override
                public void onError(VolleyError error, Exception exception) {
                    pendingCompleteTrip.setCompleted(true);
                    // Failed replays broadcast a completion failure for the trip id, and the entry
                    // is not saved again.
                    broadcastTripCompletionFailed(pendingCompleteTrip.getTripID());

                    if (callback != null && PendingCompleteTripList.haveAllTripsCompleted(pendingCompleteTripList)) {
                        callback.onPendingTripCompleted(PendingCompleteTripList.haveAllTripsCompletedSuccessfully(pendingCompleteTripList));
                    }
                }

                @Override
                public void onSuccess(boolean isOffline,HTTrip trip, boolean isDriverActive) {
                    pendingCompleteTrip.setCompleted(true);

                    if (callback != null && PendingCompleteTripList.haveAllTripsCompleted(pendingCompleteTripList)) {
                        callback.onPendingTripCompleted(PendingCompleteTripList.haveAllTripsCompletedSuccessfully(pendingCompleteTripList));
                    }
                }
            });
        }
    }
    /***********************************************************************************
     *
     * TRIP COMPLETION
     *
     ***********************************************************************************/

    public void endTrip(final String tripID, final Date completionTime, final Location completionLoc, final ClientEndTripCallback callback) {
        // Same order as completeTask: logs first, then device info, then locations, then the
        // end-trip call.
        if (PostDeviceLogsManager.getInstance(mContext).hasPendingDeviceLogs())
            PostDeviceLogsManager.getInstance(mContext).postDeviceLogs(VERSION_NAME, HTNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_MQTT);

        postDeviceInfoToServer(PostDataToServer.getDriverID(mContext));

        // postDeviceInfoToServer null-checks its manager, so it can run before this call.
        initializeTransmissionManager();

        postLocationsToServer(getDriverID(mContext), new PostLocationCallback() {
            @Override
            public void onPostLocationSuccess() {
                endTripWithClient(tripID, completionTime, completionLoc, callback);
            }

            @Override
            public void onError(Exception exception) {
                // If the location post fails, the end is saved, and the caller gets
                // onSuccess(true, null, true): offline, no trip, driver still active.
                savePendingEndTrip(tripID, completionLoc, completionTime);
                if (callback != null)
                    callback.onSuccess(true,null,true);
            }
        });
    }

    private void endTripWithClient(final String tripID, final Date completionTime, final Location completionLoc,final ClientEndTripCallback callback) {
        mHTTPClient.endTrip(tripID, completionTime, completionLoc, new ClientEndTripCallback() {
            @Override
            public void onError(VolleyError error, Exception exception) {

                // A 4xx goes to the caller unsaved; any other failure is saved and reported as an
                // offline success.
                if (isInvalidRequest(error)) {
            		HTLog.e(TAG, "Invalid Request: End Trip push to Server failed: "+(error.networkResponse !=null ? error.networkResponse.toString() : "null"));
                    if (callback != null)
                        callback.onError(error,exception);
                    return;
                }

                savePendingEndTrip(tripID, completionLoc, completionTime);
                if (callback != null)
                    callback.onSuccess(true,null,true);
            }

            @Override
            public void onSuccess(boolean isOffline, HTTrip trip, boolean isDriverActive) {
        		HTLog.i(TAG, "End Trip pushed to Server: Trip: "+trip);
                // An inactive driver reported by the server stops driver activity before the
                // caller is told.
                if (!isDriverActive)
                    stopDriverActivity(mContext);

                if (callback != null)
                    callback.onSuccess(isOffline,trip,isDriverActive);

                // The broadcast reads the id and driver id from the returned trip.
                broadcastTripCompleted(trip.getId(),trip.getDriverID());
            }
        });
    }

    private void savePendingEndTrip(String tripID, Location completionLoc, Date completionTime) {
		HTLog.i(TAG, "Saving End Trip: " + tripID);
        PendingCompleteTrip pendingCompleteTrip = new PendingCompleteTrip(tripID, getDriverID(mContext),completionLoc, completionTime);
        mPendingCompleteTripList.addPendingCompleteTrip(pendingCompleteTrip);
    }

    private static boolean isInvalidRequest(VolleyError error) {
        // True only for a received status from 400 to 499. For example, 404 is invalid, while 500,
        // 399 or no response at all are treated as retryable and saved.
        return error != null && error.networkResponse != null
                && error.networkResponse.statusCode >= 400
                && error.networkResponse.statusCode < 500;
    }

    public static String getActiveShiftID(Context context) {
        SharedPreferences sharedPreference = context.getSharedPreferences("io.dranetec.lib:SharedPreference",Context.MODE_PRIVATE);
        // Null when no shift id has been stored.
        return sharedPreference.getString(HT_SHARED_PREFERENCES_ACTIVE_SHIFT_ID_KEY,null);
    }

    public static void setActiveShiftID(Context context, String shiftID) {
        SharedPreferences sharedPreference = context.getSharedPreferences("io.dranetec.lib:SharedPreference",Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(HT_SHARED_PREFERENCES_ACTIVE_SHIFT_ID_KEY,shiftID);
        editor.apply();
    }

    public static void clearActiveShiftID(Context context) {
        SharedPreferences sharedPreference = context.getSharedPreferences("io.dranetec.lib:SharedPreference",Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreference.edit();
        // Removes the key entirely, so getActiveShiftID returns null afterwards.
        editor.remove(HT_SHARED_PREFERENCES_ACTIVE_SHIFT_ID_KEY);
        editor.apply();
    }

    /***********************************************************************************
     * STOPPING DRIVER ACTIVITY
     **********************************************************************************/

    public void stopDriverActivity(Context context) {
        // Reads the stored pending start trips through a fresh list built from the context.
        PendingStartTripList pendingStartTripList = new PendingStartTripList(context);

        // A pending start trip keeps the driver running, so that the trip can still be replayed
        // and tracked.
        if (!pendingStartTripList.hasPendingStartTrips()) {
            HTLog.i(TAG, "isDriverLive is FALSE. Stopping Location Service & Stopping Periodic Tasks");
            // The location service is stopped only if the static reference shows one is running.
            if (HTLocationService.htLocationService != null)
                HTLocationService.htLocationService.stopSelfService();

            sdkControlsManager.setDriverActive(false);
			
            // Clearing the live flag also makes job 6 remove itself if it fires before
            // removeCollectDeviceInfoJob takes effect.
            setIsDriverLive(context, false);
			removeCollectDeviceInfoJob(context);
            // The post-data job (id 5) is removed only through removePostDataJob.
            removeLocationServiceAlarmJob(context);

            DeviceInfoUtility.clearSavedDeviceInfoParams(context);

            broadcastServiceEnded(context);
        } else
            HTLog.i(TAG, "isDriverLive is FALSE on server but PendingStart call on SDK. Not Stopping Driver");
    }

    private static void removeLocationServiceAlarmJob(Context context) {
        try {
            // Failures getting the service or its scheduler are logged, and the stop goes on.
            HTTransmitterService.getInstance(context).getJobScheduler().removeJob(4);
        } catch (Exception e) {
            HTLog.e(TAG, "Exception occurred while removeLocationServiceAlarmJob: " + e);
        }
    }
	
	/******************************************************************************
     *
     * Broadcasting methods for Actions
     *
     ******************************************************************************/

    private void broadcastDriverConnectionSuccessful(String driverID) {
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        Intent intent = new Intent(HT_DRIVER_CONNECTION_SUCCESSFUL_INTENT);
        intent.putExtra(HT_DRIVER_ID_KEY, driverID);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void broadcastTaskStarted(String taskID) {
        Intent intent = new Intent(HT_ON_TASK_STARTED_INTENT);
        intent.putExtra(HT_ON_TASK_STARTED_INTENT_EXTRA_TASK_ID, taskID);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void broadcastTaskStartFailed(String taskID) {
        Intent intent = new Intent(HT_ON_TASK_START_FAILED_INTENT);
        intent.putExtra(HT_ON_TASK_START_FAILED_INTENT_EXTRA_TASK_ID, taskID);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void broadcastTaskCompleted(String taskID) {
        Intent intent = new Intent(HT_ON_TASK_COMPLETED_INTENT);
        intent.putExtra(HT_ON_TASK_COMPLETED_INTENT_EXTRA_TASK_ID, taskID);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void broadcastTaskCompletionFailed(String taskID) {
        Intent intent = new Intent(HT_ON_TASK_COMPLETION_FAILED_INTENT);
        intent.putExtra(HT_ON_TASK_FAILED_INTENT_EXTRA_TASK_ID, taskID);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void broadcastTripStarted(String tripID, String driverID, ArrayList<String> taskIDs) {
        Intent intent = new Intent(HT_ON_TRIP_STARTED_INTENT);
        intent.putExtra(HT_ON_TRIP_STARTED_INTENT_EXTRA_TRIP_ID, tripID);
        intent.putExtra(HT_ON_TRIP_STARTED_INTENT_EXTRA_DRIVER_ID, driverID);
        // The task id list goes into the intent as an ArrayList extra.
        intent.putExtra(HT_ON_TRIP_STARTED_INTENT_EXTRA_TASK_ID_LIST, taskIDs);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void broadcastTripStartFailed(String driverID, ArrayList<String> taskIDs) {
        Intent intent = new Intent(HT_ON_TRIP_START_FAILED_INTENT);
        intent.putExtra(HT_ON_TRIP_START_FAILED_INTENT_EXTRA_DRIVER_ID, driverID);
        intent.putExtra(HT_ON_TRIP_START_FAILED_INTENT_EXTRA_TASK_ID_LIST, taskIDs);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void broadcastTripCompleted(String tripID, String driverID) {
        Intent intent = new Intent(HT_ON_TRIP_COMPLETED_INTENT);
        intent.putExtra(HT_ON_TRIP_COMPLETED_INTENT_EXTRA_TRIP_ID, tripID);
        intent.putExtra(HT_ON_TRIP_COMPLETED_INTENT_EXTRA_DRIVER_ID, driverID);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void broadcastTripCompletionFailed(String tripID) {
        Intent intent = new Intent(HT_ON_TRIP_COMPLETION_FAILED_INTENT);
        intent.putExtra(HT_ON_TRIP_COMPLETION_FAILED_INTENT_EXTRA_TRIP_ID, tripID);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Static, so it uses the context it is given rather than mContext.
     */
    private static void broadcastServiceStarted(Context context) {
        Intent intent = new Intent(HT_ON_LOCATION_SERVICE_STARTED_INTENT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void broadcastServiceEnded(Context context) {
        // A stop is announced with the driver-not-active intent.
        Intent intent = new Intent(HT_ON_DRIVER_NOT_ACTIVE_INTENT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
