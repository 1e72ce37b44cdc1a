/*
 * Runs as an Android foreground service that gathers fused location fixes and activity-recognition
 * results for the driver ID stored in shared preferences. onStartCommand reads the driver ID and
 * SDKControls, prepares the location store, builds the LocationRequest and starts the
 * GoogleApiClient connection. Location polling and activity recognition begin only later, when
 * onConnected fires. Each accepted fix is tagged with the GPS provider, driver and latest
 * activity, saved to the GPSLocationList and rebroadcast locally. A power-saver receiver forwards
 * mode changes to the transmitter's job scheduler, and onDestroy removes updates before the client
 * is disconnected.
 */
package io.dranetec.lib.transmitter.service;

import android.Manifest;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.dranetec.lib.common.controls.SDKControls;
import io.dranetec.lib.common.scheduler.HTJobScheduler;
import io.dranetec.lib.common.util.HTLog;
import io.dranetec.lib.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

import static io.dranetec.lib.transmitter.model.TransmitterConstants.*;

/**
 * Implements the connection callbacks and the fused LocationListener itself, so this instance is
 * passed wherever a callback or listener is needed.
 */
public class HTLocationService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient
        .OnConnectionFailedListener, com.google.android.gms.location.LocationListener {

    /**
     * Action of the local broadcast that stopSelfService sends before stopping the service.
     */
    public static final String STOP_LOCATION_SERVICE_INTENT = "io.dranetec.lib:StopLocationService";
    /**
     * Set to this instance near the end of onStartCommand's setup and cleared first in onDestroy;
     * it stays null if setup throws before that point.
     */
    public static HTLocationService htLocationService;
    private static final String TAG = HTLocationService.class.getSimpleName();
    /**
     * Shared by startForeground and updateForegroundNotification, so the second call replaces the
     * notification posted by the first.
     */
    private static final int FOREGROUND_ID = 101010;
    /**
     * Created lazily by setupLocationManager over the LocationsDatabaseHelper instance; every
     * accepted fix is added here.
     */
    private GPSLocationList mLocations;

    private String driverID;
    /**
     * Supplies the interval in seconds and the minimum displacement; it is replaced only when an
     * intent carries HT_SDK_CONTROLS_KEY, so a later intent without it keeps the earlier controls.
     */
    private SDKControls sdkControls;
    private LocationManager locationManager;
    /**
     * Non-null means a listener was created and passed the permission check;
     * startListenForGPSStatus uses it as its already-started guard.
     */
    private GPSStatusListener gpsStatusListener;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Non-null while activity updates are requested; startActivityRecognition uses it to avoid a
     * second request, and removeActivityUpdates clears it.
     */
    private PendingIntent mActivityPendingIntent;
    /**
     * Latest activity name and confidence from the recognition broadcast; both are written in the
     * same call, and the confidence is -1 when the broadcast lacks it.
     */
    private String mActivityName;
    private Integer mActivityConfidence;

    public HTLocationService() {
        super("HTLocationService");
    }

    @Override
    public void onDestroy() {
        try {
            htLocationService = null;
            // stopServices removes location updates while the client is still connected and then
            // disconnects; the GPS listener call after it finds the manager already cleared and
            // does nothing.
            stopServices();
            stopListenForGPSStatus();

            // Unregisters only if the flag shows a registration, so a destroy without a prior
            // start doesn't throw.
            registerPowerSaverModeReceiver(false);
            super.onDestroy();
        } catch (Exception ex) {
            HTLog.e(TAG, "Exception occurred while HTLocationService.onDestroy: " + ex);
        }
    }

    /**
     * stopForeground(true) also removes the notification; updates are removed before
     * disconnecting, because removal is skipped once the client is disconnected.
     */
    private void stopServices() {
        stopForeground(true);
        stopLocationAndActivityUpdates();

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    private void stopLocationAndActivityUpdates() {
        stopLocationPolling();
        stopActivityRecognition();
        stopListenForGPSStatus();
    }

    /**
     * Sends the stop broadcast first and then asks the system to stop this service.
     */
    public void stopSelfService() {
        HTLog.i(TAG, "Self stopping LocationService");

        sendStopServiceBroadcast();
        stopSelf();
    }

    private void sendStopServiceBroadcast() {
        HTLog.i(TAG, "Broadcasting LocationService stop signal");

        Intent stopServiceIntent = new Intent(STOP_LOCATION_SERVICE_INTENT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(stopServiceIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    /**
     * All setup happens here, and onHandleIntent stays empty; each start re-runs it, while the
     * store, client, request, GPS listener and power receiver steps reuse what already exists.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            HTLog.i(TAG, "onStartCommand for LocationService called");

            // Without a stored driver ID there is nothing to tag fixes with, so the service
            // announces its stop and ends before reading the controls.
            if (!setupDriverID()) {
                stopSelfService();
                return START_STICKY;
            }

            // A null intent, or one without the extra, leaves sdkControls as it was;
            // createLocationRequest and the log below read it, so this start or an earlier one
            // must have set it.
            if (intent != null && intent.hasExtra(HT_SDK_CONTROLS_KEY)) {
                sdkControls = (SDKControls) intent.getSerializableExtra(HT_SDK_CONTROLS_KEY);
            }

            // Order matters: the store must exist before configureLocationServiceForID uses it,
            // and the request must be built before connecting, because onConnected starts polling
            // with it.
            setupLocationManager();
            configureLocationServiceForID();

            createLocationRequest();
            connectGoogleApiClient();
            startForeground();

            htLocationService = this;

            startListenForGPSStatus();
            registerPowerSaverModeReceiver(true);
        } catch (Exception ex) {
            HTLog.e(TAG, "Exception occurred while HTLocationService.onCreate: " + ex);
        }

        HTLog.i(TAG, "LocationService Duration: " + sdkControls
                .getMinimumDuration() + ", Displacement: " + sdkControls.getMinimumDisplacement
                ());

        // START_REDELIVER_INTENT makes the system redeliver the last intent after a restart, which
        // brings the SDK controls extra back.
        return START_REDELIVER_INTENT;
    }

    /**
     * Reads the driver ID from the library's private preferences; null and empty both count as
     * missing and leave the field unchanged.
     */
    private boolean setupDriverID() {
        SharedPreferences sharedPreferences = getSharedPreferences("io.dranetec.lib:SharedPreference",
                MODE_PRIVATE);
        String driverID = sharedPreferences.getString(HT_SHARED_PREFERENCE_DRIVER_ID_KEY, null);

        if (TextUtils.isEmpty(driverID)) {
            HTLog.e(TAG, "driverID for LocationService is empty or null");
            return false;
        }

        this.driverID = driverID;
        return true;
    }

    /**
     * Asks the store to clear locations other than the current driver's; a failure is logged and
     * startup continues.
     */
    private void configureLocationServiceForID() {
        try {
            mLocations.clearLocationsOtherThanDriverID(driverID);
        } catch (Exception ex) {
            HTLog.e(TAG, "Exception occurred while configureLocationServiceForID(): " +
                    ex.getMessage());
        }
    }

    /**
     * Handles the ActivityRecognized local broadcast registered in
     * registerForActivityRecognitionIntents and keeps only the most recent values.
     */
    private BroadcastReceiver mActivityRecognitionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mActivityName = intent.getStringExtra("activity");
            mActivityConfidence = intent.getIntExtra("activityConfidence", -1);
        }
    };

    /**
     * Null fixes and any fix whose latitude or longitude is exactly 0.0 are logged and dropped;
     * for example (0.0, 36.8) is rejected.
     */
    @Override
    public void onLocationChanged(Location location) {
        try {
            if (location == null || location.getLatitude() == 0.0 || location.getLongitude()
                    == 0.0) {
                HTLog.e(TAG, "Invalid Location received in onLocationChanged: " + (location !=
                        null ? location.toString() : "null"));
                return;
            }

            HTLog.i(TAG, "Location Changed: " + location.toString());

            // Ensures the store exists and the GPS listener is started before the fix is saved.
            setupLocationManager();
            addGPSLocation(location);
            broadcastCurrentLocation(location);
        } catch (Exception ex) {
            HTLog.e(TAG, "Exception occurred while onLocationChanged: " + ex);
        }
    }

    private void setupLocationManager() {
        if (mLocations == null) {
            mLocations = new GPSLocationList(LocationsDatabaseHelper.getInstance(this));
        }

        startListenForGPSStatus();
    }

    /**
     * The provider stays null when the GPS status listener couldn't start, for example without
     * fine-location permission; the fix gets the driver and activity before it is stored.
     */
    private void addGPSLocation(Location location) {
        startListenForGPSStatus();
        String provider = null;

        if (gpsStatusListener != null) {
            provider = gpsStatusListener.getProvider();
        }

        GPSLocation gpsLocation = new GPSLocation(location, provider);
        gpsLocation.setDriverID(driverID);

        updateGPSLocationActivity(gpsLocation);
        mLocations.addLocation(gpsLocation);
    }

    private void updateGPSLocationActivity(GPSLocation location) {
        // Tags the fix only after an activity arrived with a known confidence; for example a
        // broadcast with confidence 75 gives a one-item list and 75, while one lacking confidence
        // leaves the fix untagged. Checking the name first keeps the Integer from being unboxed
        // while null.
        if (mActivityName != null && mActivityConfidence != -1) {
            List<String> activities = new ArrayList<String>();
            activities.add(mActivityName);
            location.setActivityDetails(activities, mActivityConfidence);
        }
    }

    /**
     * Sends the raw fix and driver ID over a local broadcast after storage; a failure here is
     * logged and the stored fix stays.
     */
    private void broadcastCurrentLocation(Location location) {
        try {
            Bundle locationBundle = new Bundle();
            locationBundle.putString(HT_DRIVER_ID_KEY, driverID);
            locationBundle.putParcelable(HT_DRIVER_CURRENT_LOCATION_KEY, location);
            Intent gpsLocationIntent = new Intent(HT_DRIVER_CURRENT_LOCATION_INTENT);
            gpsLocationIntent.putExtras(locationBundle);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast
                    (gpsLocationIntent);
        } catch (Exception ex) {
            HTLog.e(TAG, "Exception occurred while broadcastCurrentLocation: " + ex);
        }
    }

    /**
     * Tracks registration so register and unregister each run once, since unregisterReceiver
     * throws IllegalArgumentException for a receiver that isn't registered.
     */
    private boolean powerSaverModeRegistered = false;

    private void registerPowerSaverModeReceiver(boolean registered) {
        try {
            if (registered && !powerSaverModeRegistered) {
                powerSaverModeRegistered = true;
                registerReceiver(mPowerSaverModeChangedReceiver, new IntentFilter(PowerManager
                        .ACTION_POWER_SAVE_MODE_CHANGED));
            } else if (!registered && powerSaverModeRegistered) {
                powerSaverModeRegistered = false;
                unregisterReceiver(mPowerSaverModeChangedReceiver);
            }
        } catch (IllegalArgumentException ex) {
            HTLog.e(TAG, "Exception occurred while registerPowerSaverModeReceiver(" + registered
                    + "): " + ex);
        }
    }

    BroadcastReceiver mPowerSaverModeChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkForPowerSaverMode(context);
        }
    };

    /**
     * Reads the current power-saver state and passes it to the job scheduler of the shared
     * HTTransmitterService instance; getJobScheduler is protected but reachable because both
     * classes share a package.
     */
    private void checkForPowerSaverMode(Context context) {
        try {
            boolean powerSaverModeEnabled = Utils.checkIfPowerSaverModeEnabled(context);
            HTTransmitterService htTransmitterService = HTTransmitterService.getInstance(context);
            HTJobScheduler jobScheduler = htTransmitterService.getJobScheduler();
            jobScheduler.onPowerSaverModeChanged(powerSaverModeEnabled);
        } catch (Exception ex) {
            HTLog.e(TAG, "Exception occurred while checkForPowerSaverMode: " + ex);
        }
    }


    /**
     * Promotes the service with the notification from HTServiceNotificationUtils; failures are
     * logged and setup continues.
     */
    private void startForeground() {
        try {
            Notification notification = HTServiceNotificationUtils.getForegroundNotification
                    (getApplicationContext());
            startForeground(FOREGROUND_ID, notification);
        } catch (Exception ex) {
            HTLog.e(TAG, "Exception occurred while startForeground: " + ex);
        }
    }

    /**
     * Rebuilds the notification and posts it under the same ID, which replaces the visible one.
     */
    public void updateForegroundNotification() {
        try {
            Notification notification = HTServiceNotificationUtils.getForegroundNotification
                    (getApplicationContext());
            startForeground(FOREGROUND_ID, notification);
        } catch (Exception ex) {
            HTLog.e(TAG, "Exception occurred while updateForegroundNotification: " + ex);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so binding returns no interface.
        return null;
    }

    /**
     * Polling and activity recognition need a connected client, so they start only here, once the
     * connect issued by connectGoogleApiClient succeeds.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Connection to GoogleApiClient SUCCESSFUL");

        startLocationPolling();
        startActivityRecognition();
    }

    /**
     * Both guards rebuild the request, start a connection and return; polling then begins from
     * onConnected, not from this call.
     */
    private void startLocationPolling() {
        try {
            if (mGoogleApiClient == null || mLocationRequest == null) {
                HTLog.w(TAG, "GoogleAPIClient or Location Request null. Re-initializing them.");
                createLocationRequest();
                connectGoogleApiClient();
                return;
            }

            if (!mGoogleApiClient.isConnected()) {
                HTLog.w(TAG, "GoogleAPIClient not connected yet. Retrying to connect");
                HTLog.w(TAG, "GoogleAPIClient or Location Request null. Re-initializing them.");
                createLocationRequest();
                connectGoogleApiClient();
                return;
            }


            // Requires the location setting to be on and at least one of fine or coarse
            // permission; otherwise it logs and returns without requesting updates.
            if (isLocationEnabled(this)) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission
                        .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat
                        .checkSelfPermission(this, Manifest.permission
                                .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    HTLog.e(TAG, "Location Permission unavailable, startLocationPolling failed");
                    return;
                }

                // This service is the listener, so fixes reach onLocationChanged at the interval
                // and displacement set in createLocationRequest.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                        mLocationRequest, this);
                HTLog.i(TAG, "FusedLocation Updates Initiated!");
            } else {
                HTLog.e(TAG, "Could not initiate startLocationPolling: locationEnabled: " +
                        isLocationEnabled(this));
            }
        } catch (Exception e) {
            HTLog.e(TAG, "Exception occurred while startLocationPolling: " + e);
        }
    }

    /**
     * Only a connected client can remove updates, so onDestroy reaches this before disconnecting.
     */
    private void stopLocationPolling() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Returns early once a listener exists, so the calls from setup and from every fix do nothing
     * after the first success.
     */
    private void startListenForGPSStatus() {
        if (gpsStatusListener != null) {
            return;
        }

        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            gpsStatusListener = new GPSStatusListener(locationManager);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission
                    .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                HTLog.w(TAG, "Could not start Listen For GPS Status: ACCESS_FINE_LOCATION " +
                        "permission unavailable");
                // Clearing the listener lets the next call retry, for instance after the
                // permission is granted.
                gpsStatusListener = null;
                return;
            }

            // A false result is only logged; the listener is kept, so later calls won't try to add
            // it again.
            if (!locationManager.addGpsStatusListener(gpsStatusListener)) {
                HTLog.e(TAG, "GpsStatusListener could NOT be added successfully");
            }
        } catch (Exception ex) {
            HTLog.w(TAG, "Exception occurred while start Listen For GPS Status: " + ex.getMessage
                    ());
        }
    }

    /**
     * Clears the manager and listener together, so the next start builds a fresh pair; nothing
     * happens when the manager is already null.
     */
    private void stopListenForGPSStatus() {
        if (locationManager != null) {
            locationManager.removeGpsStatusListener(gpsStatusListener);
            locationManager = null;
            gpsStatusListener = null;
        }
    }

    /**
     * Requests activity updates at most once per cycle, guarded by the pending intent.
     */
    private void startActivityRecognition() {
        try {
            if (mActivityPendingIntent != null) {
                return;
            }

            // The minimum duration in seconds times 1000; for example 10 gives 10000 ms, the same
            // as the location interval.
            long updateDuration = sdkControls.getMinimumDuration() * 1000;

            // The pending intent delivers results to ActivityRecognitionIntentService; this
            // service reads activities only from the ActivityRecognized local broadcast registered
            // below.
            Intent activityDetectionIntent = new Intent(this, ActivityRecognitionIntentService.class);
            mActivityPendingIntent = PendingIntent.getService(this, 0, activityDetectionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mGoogleApiClient,
                    updateDuration, mActivityPendingIntent);

            registerForActivityRecognitionIntents();
        } catch (Exception e) {
            HTLog.e(TAG, "Exception occurred while startActivityRecognition: " + e);
        }
    }

    private void stopActivityRecognition() {
        unregisterForActivityRecognitionIntents();
        removeActivityUpdates();
    }

    /**
     * Clearing the pending intent lets startActivityRecognition request updates again after a
     * reconnect.
     */
    private void removeActivityUpdates() {
        if (mGoogleApiClient != null && mActivityPendingIntent != null) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient,
                    mActivityPendingIntent);
            mActivityPendingIntent = null;
        }
    }

    private void unregisterForActivityRecognitionIntents() {
        if (mActivityRecognitionReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mActivityRecognitionReceiver);
            mActivityRecognitionReceiver = null;
        }
    }

    private void registerForActivityRecognitionIntents() {
        IntentFilter activityRecognitionIntentFilter = new IntentFilter();
        activityRecognitionIntentFilter.addAction("io.dranetec.lib:ActivityRecognized");
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityRecognitionReceiver,
                activityRecognitionIntentFilter);
    }

    /**
     * Builds the client once with the location and activity recognition APIs; it returns true only
     * when already connected, and false means a connection was just started whose result comes to
     * onConnected or onConnectionFailed.
     */
    private boolean connectGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).
                            addApi(LocationServices.API).
                            addApi(ActivityRecognition.API).build();
        }

        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
            HTLog.i(TAG, "Initiating GoogleAPIClient connection");
            return false;
        }
        return true;
    }

    /**
     * Reuses one request and re-applies every setting, so new controls take effect at the next
     * requestLocationUpdates; for example a duration of 5 gives an interval and fastest interval
     * of 5000 ms. sdkControls must be non-null.
     */
    public void createLocationRequest() {
        if (mLocationRequest == null) {
            mLocationRequest = new LocationRequest();
        }
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(sdkControls.getMinimumDuration() * 1000);
        mLocationRequest.setFastestInterval(sdkControls.getMinimumDuration() * 1000);
        mLocationRequest.setSmallestDisplacement(sdkControls.getMinimumDisplacement());
    }


    /**
     * Retries the connection at once, with no delay or retry limit.
     */
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        HTLog.i(TAG, "GoogleAPIClient Connection Failed: " + connectionResult.toString());
        connectGoogleApiClient();
    }

    /**
     * Whatever the cause, a Handler on the calling thread's looper reconnects after 1000 ms.
     */
    public void onConnectionSuspended(int cause) {
        if (cause == CAUSE_NETWORK_LOST) {
            HTLog.i(TAG, "GoogleAPIClient Connection Suspended: Network Lost.");
        } else if (cause == CAUSE_SERVICE_DISCONNECTED) {
            HTLog.i(TAG, "GoogleAPIClient Connection Suspended: Service Disconnected");
        } else {
            HTLog.i(TAG, "GoogleAPIClient Connection Suspended");
        }
        // Reconnect after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                connectGoogleApiClient();
            }
        }, 1000);
    }

    /**
     * On KitKat and later the LOCATION_MODE setting decides; earlier versions treat any non-empty
     * list of allowed providers as enabled.
     */
    private boolean isLocationEnabled(Context context) {
        // Stays LOCATION_MODE_OFF if the setting is missing, so that case counts as disabled.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings
                        .Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                HTLog.w(TAG, "Exception occurred while detecting isLocationEnabled: " + e
                        .getMessage());
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings
                    .Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }
}
