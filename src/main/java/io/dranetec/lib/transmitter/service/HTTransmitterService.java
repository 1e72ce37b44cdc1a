/*
 * Defines the public transmitter API as an abstract class whose single shared instance is an
 * HTTransmitterServiceImpl, obtained on the first getInstance call. The static helpers
 * initHTTransmitter and connectDriver go through that instance to protected abstract hooks.
 * Operations on drivers, trips, tasks and shifts return void and report their outcome through the
 * callback passed in. HTLocationService reaches the job scheduler through getJobScheduler to
 * report power-saver changes.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.support.annotation.NonNull;

import io.dranetec.lib.common.scheduler.HTJobScheduler;
import io.dranetec.lib.transmitter.model.HTShiftParams;
import io.dranetec.lib.transmitter.model.HTTripParams;
import io.dranetec.lib.transmitter.model.ServiceNotificationParams;
import io.dranetec.lib.transmitter.model.callback.HTCompleteTaskStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTEndAllTripsCallback;
import io.dranetec.lib.transmitter.model.callback.HTShiftStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTStartDriverStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTTaskStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTTripStatusCallback;

public abstract class HTTransmitterService {

    /**
     * Neither field is assigned in this class, so both stay null unless a subclass sets them.
     */
    protected TransmissionManager transmissionManager;
    protected HTJobScheduler jobScheduler;
    /**
     * Cached after the first getInstance call; HTTransmitterServiceImpl.getInstance is called only
     * while this is null.
     */
    private static HTTransmitterService sInstance;

    public static HTTransmitterService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = HTTransmitterServiceImpl.getInstance(context);
        }
        return sInstance;
    }


    /**
     * Routes to the shared instance's protected initialization hook, creating that instance first
     * if needed.
     */
    public static void initHTTransmitter(Context context) {
        getInstance(context).initializeHTTransmitter();
    }

    /**
     * Returns the implementation's result of connecting this driver ID to the server.
     */
    public static boolean connectDriver(Context context, @NonNull String driverID) {
        return getInstance(context).connectDriverToServer(context, driverID);
    }


    public abstract boolean isDriverLive();


    public abstract boolean setServiceNotificationIntentClass(Context context, Class
            serviceNotificationIntentClass);

    public abstract void clearServiceNotificationIntentClass(Context context);

    public abstract boolean setServiceNotificationParams(ServiceNotificationParams serviceNotificationParams);

    public abstract void clearServiceNotificationParams();


    public abstract boolean isDriverConnected(String driverID);

    public abstract String getActiveDriverID();

    public abstract String getDriverID();


    /**
     * The outcome comes through the callback instead of a return value, as for the trip, task and
     * shift operations below.
     */
    public abstract void startLocationService(String driverID, HTStartDriverStatusCallback htStartDriverStatusCallback);


    public abstract void startTrip(HTTripParams tripParams, HTTripStatusCallback htTripStatusCallback);

    public abstract void refreshTripForTripID(String tripID,
                                              HTTripStatusCallback htTripStatusCallback);

    public abstract void endTrip(String tripID, HTTripStatusCallback htTripStatusCallback);

    public abstract void endAllTrips(String driverID,
                                     HTEndAllTripsCallback htEndAllTripsCallback);


    public abstract void refreshTask(String taskId, HTTaskStatusCallback htTaskStatusCallback);

    public abstract void completeTask(String taskId, HTCompleteTaskStatusCallback
            htCompleteTaskStatusCallback);

    public abstract void cancelTask(String taskId, HTTaskStatusCallback htTaskStatusCallback);


    public abstract void startShift(HTShiftParams shiftParams, HTShiftStatusCallback
            htShiftStatusCallback);

    public abstract void endShift(final HTShiftStatusCallback htShiftStatusCallback);


    protected abstract void initializeHTTransmitter();

    protected abstract boolean connectDriverToServer(Context context, String driverID);

    protected TransmissionManager getTransmissionManager() {
        return transmissionManager;
    }

    protected HTJobScheduler getJobScheduler() {
        return jobScheduler;
    }

    /**
     * Callers reach these hooks only through the subclass or this package, since both are
     * protected.
     */
    protected abstract void restartLocationServiceIfNotActive();

    protected abstract void startLocationService();
}
