package io.dranetec.lib.transmitter.service;

import android.location.Location;

import io.dranetec.lib.transmitter.model.HTLocation;

import java.util.Date;

/**
 * A trip end that failed offline, queued for retry.
 */
class PendingCompleteTrip {

    private String tripID;

    private String driverID;

    private HTLocation completionLocation;

    /**
     * Milliseconds since the epoch, or null when no time was given.
     */
    private Long completionTime;

    /**
     * Set in memory by the retry callback; null until then and never stored.
     */
    private transient Boolean completed;

    public PendingCompleteTrip(String tripID, String driverID, Location completionLocation, Date completionTime) {
        this.tripID = tripID;
        this.driverID = driverID;
        this.completionLocation = HTLocation.fromLocation(completionLocation);
        this.completionTime = completionTime != null ? completionTime.getTime() : null;
    }

    public String getTripID() {
        return tripID;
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
