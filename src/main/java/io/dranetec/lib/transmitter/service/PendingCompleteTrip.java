/*
 * Holds a failed trip end for retry; its location and time sit in PendingItem, and its retry
 * outcome lives only in memory.
 */
package io.dranetec.lib.transmitter.service;

import android.location.Location;

import java.util.Date;

/**
 * A trip end that failed offline, queued for retry.
 */
class PendingCompleteTrip extends PendingItem {

    private String tripID;

    /**
     * No getter, but it is part of the Gson JSON, so it counts when PendingList.removeItem matches
     * stored items.
     */
    private String driverID;

    public PendingCompleteTrip(String tripID, String driverID, Location completionLocation, Date completionTime) {
        super(completionLocation, completionTime);
        this.tripID = tripID;
        this.driverID = driverID;
    }

    public String getTripID() {
        return tripID;
    }

    public Location getCompletionLocation() {
        return getLocation();
    }

    public Date getCompletionTime() {
        return getTime();
    }

    /**
     * Sets PendingItem's transient result, so the value is lost once the list is saved and read
     * again.
     */
    public void setCompleted(Boolean completed) {
        setResult(completed);
    }
}
