package io.dranetec.lib.common.controls;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Tracking controls pushed by the server: durations in seconds, displacement in metres. A pushed
 * update may leave out any value; SDKControlsManager keeps the stored one for it.
 */
public class SDKControls implements Serializable {

    @SerializedName("minimum_duration")
    private Integer minimumDuration;

    @SerializedName("minimum_displacement")
    private Integer minimumDisplacement;

    @SerializedName("batch_duration")
    private Integer batchDuration;

    @SerializedName("health_duration")
    private Integer healthDuration;

    /**
     * False when the server tells the SDK that the driver is no longer active.
     */
    @SerializedName("is_driver_active")
    private Boolean isDriverActive;

    public SDKControls(Integer minimumDuration, Integer minimumDisplacement, Integer batchDuration,
                       Integer healthDuration, Boolean isDriverActive) {
        this.minimumDuration = minimumDuration;
        this.minimumDisplacement = minimumDisplacement;
        this.batchDuration = batchDuration;
        this.healthDuration = healthDuration;
        this.isDriverActive = isDriverActive;
    }

    public Integer getMinimumDuration() {
        return minimumDuration;
    }

    public Integer getMinimumDisplacement() {
        return minimumDisplacement;
    }

    public Integer getBatchDuration() {
        return batchDuration;
    }

    public Integer getHealthDuration() {
        return healthDuration;
    }

    public Boolean isDriverActive() {
        return isDriverActive;
    }

    @Override
    public String toString() {
        return "SDKControls{" +
                "minimumDuration=" + minimumDuration +
                ", minimumDisplacement=" + minimumDisplacement +
                ", batchDuration=" + batchDuration +
                ", healthDuration=" + healthDuration +
                ", isDriverActive=" + isDriverActive +
                '}';
    }
}
