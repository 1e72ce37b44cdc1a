package io.dranetec.lib.transmitter.service;

import android.location.Location;

import java.util.Date;

/**
 * A task completion that failed offline, queued for retry.
 */
class PendingTask extends PendingItem {

    private String taskID;

    /**
     * Kept as given; the transmitter passes an empty string and nothing reads it back.
     */
    private String tripID;

    private String driverID;

    public PendingTask(String taskID, Location completionLocation, String tripID, String driverID, Date completionTime) {
        super(completionLocation, completionTime);
        this.taskID = taskID;
        this.tripID = tripID;
        this.driverID = driverID;
    }

    public String getTaskID() {
        return taskID;
    }

    public Location getCompletionLocation() {
        return getLocation();
    }

    public Date getCompletionTime() {
        return getTime();
    }

    public void setCompleted(Boolean completed) {
        setResult(completed);
    }
}
