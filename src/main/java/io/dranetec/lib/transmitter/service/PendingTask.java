package io.dranetec.lib.transmitter.service;

import android.location.Location;

import io.dranetec.lib.transmitter.model.HTLocation;

import java.util.Date;

/**
 * A task completion that failed offline, queued for retry.
 */
class PendingTask {

    private String taskID;

    private HTLocation completionLocation;

    /**
     * Kept as given; the transmitter passes an empty string and nothing reads it back.
     */
    private String tripID;

    private String driverID;

    /**
     * Milliseconds since the epoch, or null when no time was given.
     */
    private Long completionTime;

    /**
     * Set in memory by the retry callback; null until then and never stored.
     */
    private transient Boolean completed;

    public PendingTask(String taskID, Location completionLocation, String tripID, String driverID, Date completionTime) {
        this.taskID = taskID;
        this.completionLocation = HTLocation.fromLocation(completionLocation);
        this.tripID = tripID;
        this.driverID = driverID;
        this.completionTime = completionTime != null ? completionTime.getTime() : null;
    }

    public String getTaskID() {
        return taskID;
    }

    public Location getCompletionLocation() {
        return completionLocation != null ? completionLocation.toLocation() : null;
    }

    public Date getCompletionTime() {
        return completionTime != null ? new Date(completionTime) : null;
    }

    public Boolean isCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }
}
