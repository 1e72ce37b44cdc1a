/*
 * Builds a JSON snapshot of battery, power saver, network and location state for the stored
 * driver. The snapshot is stored as a new device info row only when its text differs from the one
 * DeviceInfoUtility saved in preferences. The timestamp is added after that comparison, so two
 * identical states compare equal. Any exception is logged and that snapshot is dropped.
 */
package io.dranetec.lib.transmitter.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import io.dranetec.lib.common.model.BatteryState;
import io.dranetec.lib.common.util.DateTimeUtility;
import io.dranetec.lib.common.util.HTLog;
import io.dranetec.lib.common.util.Utils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Job 6: reads the device's state and adds it to the driver's device info when it changed since
 * the last collection. Job 5 posts what was added.
 */
class CollectDeviceInfo {

    private static final String TAG = CollectDeviceInfo.class.getSimpleName();

    static void collect(Context context) {
        String driverID = TransmissionManager.getDriverID(context);
        // A null or empty driver ID leaves no driver to tag the row with, so nothing is collected
        // or saved.
        if (TextUtils.isEmpty(driverID)) {
            return;
        }
        try {
            JSONObject deviceInfo = new JSONObject();
            for (Map.Entry<String, String> batteryParam : new BatteryState(context).getBatteryHeader().entrySet()) {
                deviceInfo.put(batteryParam.getKey(), batteryParam.getValue());
            }
            deviceInfo.put("power_saver_mode", Utils.checkIfPowerSaverModeEnabled(context));

            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            deviceInfo.put("network_connected", networkInfo != null && networkInfo.isConnected());
            // With no active network the key is still written, as a JSON null, so the snapshot
            // keeps the same set of keys.
            deviceInfo.put("network_type", networkInfo != null ? networkInfo.getTypeName() : JSONObject.NULL);

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            deviceInfo.put("location_enabled", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            deviceInfo.put("location_permission", ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

            // The comparison is on the whole JSON text, so a change in any single value, e.g. the
            // battery level, makes a new row.
            String deviceInfoParams = deviceInfo.toString();
            if (deviceInfoParams.equals(DeviceInfoUtility.getSavedDeviceInfoParams(context))) {
                return;
            }
            // The text is saved before the time is added, so the next call compares against the
            // state alone.
            DeviceInfoUtility.saveDeviceInfoParams(context, deviceInfoParams);

            // Adding recorded_at before the comparison would make every snapshot differ and add a
            // row on each call.
            deviceInfo.put("recorded_at", DateTimeUtility.getCurrentTime());
            new DeviceInfoList(driverID, DeviceInfoDatabaseHelper.getInstance(context)).addDeviceInfo(deviceInfo);
        } catch (Exception e) {
            HTLog.e(TAG, "Exception occurred while CollectDeviceInfo.collect: " + e);
        }
    }
}
