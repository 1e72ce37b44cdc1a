/*
 * Provides an identifier for this device and a header that describes its hardware and OS.
 */
package io.dranetec.lib.common.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.UUID;

public class DeviceID {

    private static final String DEVICE_ID_KEY = "io.dranetec.lib:SharedPreferenceDeviceID";

    /**
     * The device's ANDROID_ID; where there is none, a random ID made once and kept in the shared
     * preferences.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls through to the stored fallback ID.
        if (!TextUtils.isEmpty(androidId)) return androidId;

        // The generated ID is stored in this preferences file under DEVICE_ID_KEY, so later calls
        // get the same value back.
        SharedPreferences sharedPreference = context.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        String deviceId = sharedPreference.getString(DEVICE_ID_KEY, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply saves in the background, but later reads in this process see the new value at
            // once.
            sharedPreference.edit().putString(DEVICE_ID_KEY, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Describes the device hardware and OS.
     */
    public HashMap<String, String> getDeviceHeader() {
        HashMap<String, String> header = new HashMap<>();
        // Manufacturer and model are joined with a single space.
        header.put("Device-Model", Build.MANUFACTURER + " " + Build.MODEL);
        // The API level number, not the release name.
        header.put("OS-Version", String.valueOf(Build.VERSION.SDK_INT));
        return header;
    }
}
