package io.dranetec.lib.transmitter.service;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import io.dranetec.lib.transmitter.model.HTLocation;

import java.util.Date;

/**
 * The body of a task-completed call. A null location or time is left out of the JSON.
 */
class TaskCompletionRequest {

    @SerializedName("location")
    private HTLocation location;

    @SerializedName("completion_time")
    private Date completionTime;

    public TaskCompletionRequest(Location location, Date completionTime) {
        this.location = HTLocation.fromLocation(location);
        this.completionTime = completionTime;
    }
}
