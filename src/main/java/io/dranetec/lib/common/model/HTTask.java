package io.dranetec.lib.common.model;

import com.google.gson.annotations.SerializedName;

/**
 * A task as the API returns it.
 */
public class HTTask {

    @SerializedName("id")
    private String id;

    @SerializedName("status")
    private String status;

    @SerializedName("is_driver_live")
    private Boolean isDriverLive;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Null when the reply had no is_driver_live.
     */
    public Boolean isDriverLive() {
        return isDriverLive;
    }
}
