package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the device state last added to the device info, so that CollectDeviceInfo adds a new
 * entry only when the state changed.
 */
class DeviceInfoUtility {

    private static final String SAVED_DEVICE_INFO_PARAMS_KEY = "io.dranetec.lib:SharedPreferenceSavedDeviceInfoParams";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
    }

    static String getSavedDeviceInfoParams(Context context) {
        return getPreferences(context).getString(SAVED_DEVICE_INFO_PARAMS_KEY, null);
    }

    static void saveDeviceInfoParams(Context context, String deviceInfoParams) {
        getPreferences(context).edit().putString(SAVED_DEVICE_INFO_PARAMS_KEY, deviceInfoParams).apply();
    }

    /**
     * After this, the next collection adds the device state again.
     */
    static void clearSavedDeviceInfoParams(Context context) {
        getPreferences(context).edit().remove(SAVED_DEVICE_INFO_PARAMS_KEY).apply();
    }
}
