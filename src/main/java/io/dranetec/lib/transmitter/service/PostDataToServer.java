/*
 * Runs one round of the periodic post job. It reads the driver ID saved in shared preferences,
 * decides whether the job should keep running, then sends driver data and device info for that
 * driver and records the run time. A live driver always gets a post attempt as long as a driver ID
 * exists, and the location service is restarted if it is not active. For a driver who is not live,
 * the device-info job is cancelled, and the post job is also cancelled once there is no driver ID
 * or no pending data, so the job stops itself when there is nothing left to send.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import io.dranetec.lib.common.util.HTLog;

import static io.dranetec.lib.transmitter.model.TransmitterConstants.*;

class PostDataToServer {

    private static final String TAG = PostDataToServer.class.getSimpleName();

    public static void post(Context context) {

        String driverID = getDriverID(context);
        HTTransmitterService service = HTTransmitterService.getInstance(context);
        if (service.isDriverLive()) {
            service.restartLocationServiceIfNotActive();
            if (TextUtils.isEmpty(driverID)) {
                HTLog.e(TAG, "Error occurred while PostDataToServer: Driver is Live & still DriverID is null");
                return;
            }
        } else {
            TransmissionManager.removeCollectDeviceInfoJob(context);
            if (TextUtils.isEmpty(driverID)) {
                HTLog.e(TAG, "Error occurred while PostDataToServer: DriverID is null");
                TransmissionManager.removePostDataJob(context);
                return;
            }
            // Only reached when the driver is not live; a live driver posts without this
            // pending-data check.
            if (!service.getTransmissionManager().hasPendingData(driverID)) {
                HTLog.i(TAG, "No pending data available. Removing PeriodicTasks");
                TransmissionManager.removePostDataJob(context);
                return;
            }
        }

        // Post pending data to server
        service.getTransmissionManager().postDriverDataToServer(driverID);
        service.getTransmissionManager().postDeviceInfoToServer(driverID);

        // Log last periodic task run time
        setLastPostToServerTime(context);
    }

    public static String getDriverID(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        return sharedpreferences.getString(HT_SHARED_PREFERENCE_POST_DATA_TASK_DRIVER_ID_KEY, null);
    }

    public static void setLastPostToServerTime(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong(HT_SHARED_PREFERENCE_PERIODIC_TASK_LAST_UPDATED_TIME, System.currentTimeMillis());
        editor.apply();
    }

    public static Long getLastPostToServerTime(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        // Long.MIN_VALUE marks a missing entry and is turned into null, so callers get null rather
        // than a time before the first run or after clearing.
        long lastUpdatedTime = sharedpreferences.getLong(HT_SHARED_PREFERENCE_PERIODIC_TASK_LAST_UPDATED_TIME, Long.MIN_VALUE);
        return (lastUpdatedTime != Long.MIN_VALUE) ? lastUpdatedTime : null;
    }

    public static void clearLastPostToServerTime(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove(HT_SHARED_PREFERENCE_PERIODIC_TASK_LAST_UPDATED_TIME);
        editor.apply();
    }

}
