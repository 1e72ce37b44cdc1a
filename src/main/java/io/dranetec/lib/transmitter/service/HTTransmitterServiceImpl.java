/*
 * Implements the transmitter on the application context. The constructor builds the job scheduler,
 * network manager, TransmissionManager and HTTP client, then registers two local receivers: one
 * for lost MQTT connections and one that keeps the driver's last location. Driver ID and live
 * state are read from TransmissionManager's stored values on each call and are not cached here.
 * startLocationService and a successful startTrip or startShift start tracking through
 * trackDriver, and a successful endShift stops it. Each callback may be null and is then skipped,
 * and errors reach the caller as the exception alone.
 */
package io.dranetec.lib.transmitter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.VolleyError;

import io.dranetec.lib.common.model.HTTask;
import io.dranetec.lib.common.network.NetworkManager;
import io.dranetec.lib.common.scheduler.HTJobScheduler;
import io.dranetec.lib.common.util.HTLog;
import io.dranetec.lib.transmitter.model.HTShift;
import io.dranetec.lib.transmitter.model.HTShiftParams;
import io.dranetec.lib.transmitter.model.HTTrip;
import io.dranetec.lib.transmitter.model.HTTripParams;
import io.dranetec.lib.transmitter.model.ServiceNotificationParams;
import io.dranetec.lib.transmitter.model.TransmitterConstants;
import io.dranetec.lib.transmitter.model.callback.ErrorCallback;
import io.dranetec.lib.transmitter.model.callback.HTCompleteTaskStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTEndAllTripsCallback;
import io.dranetec.lib.transmitter.model.callback.HTShiftStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTStartDriverStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTTaskStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTTripStatusCallback;

import java.util.Date;

/**
 * The transmitter behind HTTransmitterService: keeps the driver's state and hands each call to
 * TransmissionManager or ServiceHTTPClient.
 */
class HTTransmitterServiceImpl extends HTTransmitterService {

    /**
     * Also passed to ServiceHTTPClient, so its requests are tagged with this class name.
     */
    private static final String TAG = HTTransmitterServiceImpl.class.getSimpleName();

    private final Context mContext;
    private final NetworkManager mNetworkManager;
    private final ServiceHTTPClient mHTTPClient;

    /**
     * The driver's last fix from HTLocationService's broadcast, sent with calls that take a
     * location; null until the first fix.
     */
    private Location mLastLocation;

    /**
     * HTTransmitterService.getInstance keeps the one instance this creates.
     */
    public static HTTransmitterServiceImpl getInstance(Context context) {
        // Built on the application context, so the receivers and helpers registered below do not
        // keep an activity or service alive.
        return new HTTransmitterServiceImpl(context.getApplicationContext());
    }

    private HTTransmitterServiceImpl(Context context) {
        mContext = context;
        // jobScheduler and transmissionManager are inherited fields; the scheduler and network
        // manager are built first because TransmissionManager takes both.
        jobScheduler = new HTJobScheduler(context, TransmitterAlarmReceiver.class);
        mNetworkManager = new NetworkManager(context);
        transmissionManager = new TransmissionManager(context, jobScheduler, mNetworkManager);
        mHTTPClient = new ServiceHTTPClient(context, TAG);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // Registered once in the constructor and never unregistered here, so they live as long as
        // this instance.
        broadcastManager.registerReceiver(new ConnectionLostReceiver(),
                new IntentFilter(NetworkManager.MQTT_CONNECTION_LOST_INTENT));
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main thread; a broadcast without the location extra sets the field
                // back to null.
                mLastLocation = intent.getParcelableExtra(TransmitterConstants.HT_DRIVER_CURRENT_LOCATION_KEY);
            }
        }, new IntentFilter(TransmitterConstants.HT_DRIVER_CURRENT_LOCATION_INTENT));
    }

    @Override
    protected void initializeHTTransmitter() {
        // After a restart only a driver stored as live is resumed; otherwise nothing starts.
        if (!isDriverLive()) {
            return;
        }
        HTLog.i(TAG, "Resuming live driver: " + getDriverID());
        // The flag is true when HTLocationService holds no running instance.
        transmissionManager.startDriverActivity(HTLocationService.htLocationService == null);
    }

    @Override
    public boolean isDriverLive() {
        // Read from storage each time, so it reflects changes made by TransmissionManager
        // elsewhere.
        return TransmissionManager.getIsDriverLive(mContext);
    }

    @Override
    public String getDriverID() {
        return TransmissionManager.getDriverID(mContext);
    }

    @Override
    public String getActiveDriverID() {
        return isDriverLive() ? getDriverID() : null;
    }

    @Override
    public boolean isDriverConnected(String driverID) {
        // True only when the ID matches the stored driver and the network manager reports a
        // subscription to its controls topic; a null ID is false.
        return driverID != null && driverID.equals(getDriverID())
                && mNetworkManager.isSubscribed(TransmissionManager.getSDKControlsTopic(mContext));
    }

    /**
     * Subscribes the stored driver to its SDK controls; another driver ID is not connected.
     */
    @Override
    protected boolean connectDriverToServer(Context context, String driverID) {
        // E.g. with "d1" stored, asking for "d2" returns false without subscribing to anything.
        if (TextUtils.isEmpty(driverID) || !driverID.equals(getDriverID())) {
            return false;
        }
        transmissionManager.subscribeToSDKControlsUpdate();
        return true;
    }

    @Override
    public void startLocationService(String driverID, HTStartDriverStatusCallback callback) {
        // A null or empty ID is reported through the callback as IllegalArgumentException, and
        // nothing is stored.
        if (TextUtils.isEmpty(driverID)) {
            onError(callback, new IllegalArgumentException("Required Parameter: 'driverID' is required to start location service"));
            return;
        }
        trackDriver(driverID);
        if (callback != null)
            callback.onSuccess();
    }

    /**
     * Stores the driver for the location service and job 5, then starts tracking it.
     */
    private void trackDriver(String driverID) {
        // The ID is stored before startDriverActivity runs, so tracking starts with the new driver
        // already in place.
        transmissionManager.setDriverID(driverID);
        TransmissionManager.setPostDataPeriodicTaskDriverID(mContext, driverID);
        transmissionManager.startDriverActivity(true);
    }

    @Override
    protected void restartLocationServiceIfNotActive() {
        // A null static instance is taken to mean the service is not running, so it is started
        // again.
        if (HTLocationService.htLocationService == null) {
            transmissionManager.startLocationService();
        }
    }

    @Override
    protected void startLocationService() {
        transmissionManager.startLocationService();
    }

    @Override
    public boolean setServiceNotificationIntentClass(Context context, Class serviceNotificationIntentClass) {
        // Returns false and leaves any stored class as it was; clearServiceNotificationIntentClass
        // removes it.
        if (serviceNotificationIntentClass == null) {
            return false;
        }
        // The context argument is not used; the class is stored by name and resolved only when the
        // notification is clicked.
        HTServiceNotificationUtils.setIntentClassName(mContext, serviceNotificationIntentClass.getName());
        updateServiceNotification();
        return true;
    }

    @Override
    public void clearServiceNotificationIntentClass(Context context) {
        HTServiceNotificationUtils.setIntentClassName(mContext, null);
        updateServiceNotification();
    }

    @Override
    public boolean setServiceNotificationParams(ServiceNotificationParams serviceNotificationParams) {
        // A null argument returns false and clears nothing; clearing goes through
        // clearServiceNotificationParams.
        if (serviceNotificationParams == null) {
            return false;
        }
        HTServiceNotificationUtils.setParams(mContext, serviceNotificationParams);
        updateServiceNotification();
        return true;
    }

    @Override
    public void clearServiceNotificationParams() {
        HTServiceNotificationUtils.setParams(mContext, null);
        updateServiceNotification();
    }

    private void updateServiceNotification() {
        // With no running service the new values wait until a notification is next built.
        if (HTLocationService.htLocationService != null) {
            HTLocationService.htLocationService.updateForegroundNotification();
        }
    }

    @Override
    public void startTrip(final HTTripParams tripParams, final HTTripStatusCallback callback) {
        // Tracking starts only after TransmissionManager reports success, whether online or queued
        // offline.
        transmissionManager.startTrip(tripParams, new ClientTripStatusCallback() {
            @Override
            public void onSuccess(boolean isOffline, HTTrip trip) {
                // A trip queued offline has no reply, so its driver comes from the params.
                trackDriver(trip != null ? trip.getDriverID() : tripParams.getDriverID());
                if (callback != null)
                    callback.onSuccess(isOffline, trip);
            }

            @Override
            public void onError(VolleyError volleyError, Exception exception) {
                HTTransmitterServiceImpl.onError(callback, exception);
            }
        });
    }

    @Override
    public void refreshTripForTripID(String tripID, final HTTripStatusCallback callback) {
        // A refresh only reports the trip and leaves tracking as it is.
        mHTTPClient.refreshTrip(tripID, new ClientTripStatusCallback() {
            @Override
            public void onSuccess(boolean isOffline, HTTrip trip) {
                if (callback != null)
                    callback.onSuccess(isOffline, trip);
            }

            @Override
            public void onError(VolleyError volleyError, Exception exception) {
                HTTransmitterServiceImpl.onError(callback, exception);
            }
        });
    }

    @Override
    public void endTrip(String tripID, final HTTripStatusCallback callback) {
        // Uses the current time and the last fix, which may be null; EndTripRequest then leaves
        // the location out. Tracking is not stopped here, and isDriverActive is not passed on.
        transmissionManager.endTrip(tripID, new Date(), mLastLocation, new ClientEndTripCallback() {
            @Override
            public void onSuccess(boolean isOffline, HTTrip trip, boolean isDriverActive) {
                if (callback != null)
                    callback.onSuccess(isOffline, trip);
            }

            @Override
            public void onError(VolleyError volleyError, Exception exception) {
                HTTransmitterServiceImpl.onError(callback, exception);
            }
        });
    }

    @Override
    public void endAllTrips(String driverID, final HTEndAllTripsCallback callback) {
        // Goes straight to the HTTP client rather than through TransmissionManager, and does not
        // change tracking.
        mHTTPClient.endAllTrips(driverID, new Date(), mLastLocation, new ClientEndAllTripsCallback() {
            @Override
            public void onSuccess() {
                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onError(VolleyError volleyError, Exception exception) {
                HTTransmitterServiceImpl.onError(callback, exception);
            }
        });
    }

    @Override
    public void refreshTask(String taskId, HTTaskStatusCallback callback) {
        mHTTPClient.refreshTask(taskId, getTaskStatusCallback(callback));
    }

    @Override
    public void cancelTask(String taskId, HTTaskStatusCallback callback) {
        mHTTPClient.cancelTask(taskId, getTaskStatusCallback(callback));
    }

    /**
     * Shared by refreshTask and cancelTask, which report through the same callback type.
     */
    private static ClientTaskStatusCallback getTaskStatusCallback(final HTTaskStatusCallback callback) {
        return new ClientTaskStatusCallback() {
            @Override
            public void onSuccess(boolean isLiveTaskAvailable, HTTask task) {
                if (callback != null)
                    callback.onSuccess(isLiveTaskAvailable, task);
            }

            @Override
            public void onError(VolleyError volleyError, Exception exception) {
                HTTransmitterServiceImpl.onError(callback, exception);
            }
        };
    }

    @Override
    public void completeTask(String taskId, final HTCompleteTaskStatusCallback callback) {
        // The caller gets only the task ID; isDriverLive from TransmissionManager is not passed
        // on.
        transmissionManager.completeTask(taskId, new Date(), mLastLocation, new ClientCompleteTaskCallback() {
            @Override
            public void onSuccess(String taskID, boolean isDriverLive) {
                if (callback != null)
                    callback.onSuccess(taskID);
            }

            @Override
            public void onError(VolleyError volleyError, Exception exception) {
                HTTransmitterServiceImpl.onError(callback, exception);
            }
        });
    }

    @Override
    public void startShift(HTShiftParams shiftParams, final HTShiftStatusCallback callback) {
        // On success the shift ID is stored before tracking starts, since endShift reads it back
        // to know which shift to end.
        mHTTPClient.startShift(shiftParams, new ClientShiftStatusCallback() {
            @Override
            public void onSuccess(HTShift shift) {
                TransmissionManager.setActiveShiftID(mContext, shift.getId());
                trackDriver(shift.getDriverID());
                if (callback != null)
                    callback.onSuccess(shift);
            }

            @Override
            public void onError(VolleyError volleyError, Exception exception) {
                HTTransmitterServiceImpl.onError(callback, exception);
            }
        });
    }

    @Override
    public void endShift(final HTShiftStatusCallback callback) {
        // With no stored shift no request is sent and the caller gets IllegalStateException.
        String shiftID = TransmissionManager.getActiveShiftID(mContext);
        if (shiftID == null) {
            onError(callback, new IllegalStateException("No active shift to end"));
            return;
        }
        // The location comes before the date here, the reverse of the endTrip and endAllTrips
        // calls.
        mHTTPClient.endShift(shiftID, mLastLocation, new Date(), new ClientShiftStatusCallback() {
            @Override
            public void onSuccess(HTShift shift) {
                // Only on success are the shift ID cleared and tracking stopped; after an error
                // both stay, so endShift can be called again.
                TransmissionManager.clearActiveShiftID(mContext);
                transmissionManager.stopDriverActivity(mContext);
                if (callback != null)
                    callback.onSuccess(shift);
            }

            @Override
            public void onError(VolleyError volleyError, Exception exception) {
                HTTransmitterServiceImpl.onError(callback, exception);
            }
        });
    }

    /**
     * The VolleyError is dropped, so callers see only the exception; a null callback is ignored.
     */
    private static void onError(ErrorCallback callback, Exception exception) {
        if (callback != null)
            callback.onError(exception);
    }
}
