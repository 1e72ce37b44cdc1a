package io.dranetec.lib.transmitter.service;

import android.location.Location;

import io.dranetec.lib.transmitter.model.HTLocation;

import java.util.Date;

/**
 * Work that failed offline, queued for retry with the location and time it was first asked for.
 */
abstract class PendingItem {

    private HTLocation location;

    /**
     * Milliseconds since the epoch, or null when no time was given.
     */
    private Long time;

    /**
     * Set in memory by the retry callback; null until then and never stored.
     */
    private transient Boolean result;

    PendingItem(Location location, Date time) {
        this.location = HTLocation.fromLocation(location);
        this.time = time != null ? time.getTime() : null;
    }

    Location getLocation() {
        return location != null ? location.toLocation() : null;
    }

    Date getTime() {
        return time != null ? new Date(time) : null;
    }

    Boolean getResult() {
        return result;
    }

    void setResult(Boolean result) {
        this.result = result;
    }
}
