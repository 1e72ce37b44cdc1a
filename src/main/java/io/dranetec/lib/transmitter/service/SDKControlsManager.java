package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import io.dranetec.lib.common.controls.SDKControls;
import io.dranetec.lib.transmitter.model.TransmitterConstants;

/**
 * Stores the SDK controls and decides what an update from the server means for tracking.
 */
class SDKControlsManager {

    private static final String DRIVER_ACTIVE_KEY = "io.dranetec.lib:SharedPreferenceSDKControlsDriverActive";

    /**
     * Used until the server sends controls: seconds and metres. A batch duration of 30 and a
     * health duration of 120 are the values TransmissionManager's comments count with.
     */
    private static final SDKControls DEFAULT_SDK_CONTROLS = new SDKControls(10, 20, 30, 120, null);

    private final SharedPreferences mSharedPreferences;

    public SDKControlsManager(Context context) {
        mSharedPreferences = context.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
    }

    public SDKControls getSDKControls() {
        String controlsJson = mSharedPreferences.getString(TransmitterConstants.HT_SDK_CONTROLS_KEY, null);
        return controlsJson != null ? new Gson().fromJson(controlsJson, SDKControls.class) : DEFAULT_SDK_CONTROLS;
    }

    public void setDriverActive(boolean isDriverActive) {
        mSharedPreferences.edit().putBoolean(DRIVER_ACTIVE_KEY, isDriverActive).apply();
    }

    /**
     * Stores the update over the current controls, a missing value keeping the current one. While
     * the driver is active, the callback hears which restarts the new values need, or that the
     * server marked the driver inactive.
     */
    public void setSDKControls(SDKControls updatedSDKControls, UpdateControlsCallback callback) {
        if (updatedSDKControls == null) {
            return;
        }
        SDKControls current = getSDKControls();
        SDKControls merged = new SDKControls(
                valueOrCurrent(updatedSDKControls.getMinimumDuration(), current.getMinimumDuration()),
                valueOrCurrent(updatedSDKControls.getMinimumDisplacement(), current.getMinimumDisplacement()),
                valueOrCurrent(updatedSDKControls.getBatchDuration(), current.getBatchDuration()),
                valueOrCurrent(updatedSDKControls.getHealthDuration(), current.getHealthDuration()),
                null);
        mSharedPreferences.edit().putString(TransmitterConstants.HT_SDK_CONTROLS_KEY, new Gson().toJson(merged)).apply();

        if (callback == null || !mSharedPreferences.getBoolean(DRIVER_ACTIVE_KEY, false)) {
            return;
        }
        if (Boolean.FALSE.equals(updatedSDKControls.isDriverActive())) {
            callback.OnControlsDriverNotActive();
            return;
        }
        boolean restartLocation = !merged.getMinimumDuration().equals(current.getMinimumDuration())
                || !merged.getMinimumDisplacement().equals(current.getMinimumDisplacement());
        boolean restartPeriodicTask = !merged.getBatchDuration().equals(current.getBatchDuration())
                || !merged.getHealthDuration().equals(current.getHealthDuration());
        callback.OnControlsUpdate(restartLocation, restartPeriodicTask);
    }

    private static Integer valueOrCurrent(Integer value, Integer current) {
        return value != null ? value : current;
    }
}
