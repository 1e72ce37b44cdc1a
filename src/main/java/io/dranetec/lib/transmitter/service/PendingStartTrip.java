package io.dranetec.lib.transmitter.service;

import android.location.Location;

import io.dranetec.lib.transmitter.model.HTLocation;
import io.dranetec.lib.transmitter.model.HTTripParams;

import java.util.ArrayList;
import java.util.Date;

/**
 * A trip start that failed offline, queued for retry. It keeps the params' start time, so the
 * retried start carries the time it was first asked for.
 */
class PendingStartTrip {

    private String tripID;

    private String driverID;

    private ArrayList<String> taskIDs;

    private String vehicleType;

    /**
     * Milliseconds since the epoch, or null when the params had no start time.
     */
    private Long startTime;

    private HTLocation startLocation;

    /**
     * Set in memory by the retry callback; null until then and never stored.
     */
    private transient Boolean started;

    public PendingStartTrip(HTTripParams params) {
        this.tripID = params.getTripID();
        this.driverID = params.getDriverID();
        this.taskIDs = params.getTaskIDs();
        this.vehicleType = params.getVehicleType();
        this.startTime = params.getStartTime() != null ? params.getStartTime().getTime() : null;
        this.startLocation = HTLocation.fromLocation(params.getStartLocation());
    }

    public String getTripID() {
        return tripID;
    }

    public String getDriverID() {
        return driverID;
    }

    public ArrayList<String> getTaskIDs() {
        return taskIDs;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public Date getStartTime() {
        return startTime != null ? new Date(startTime) : null;
    }

    public Location getStartLocation() {
        return startLocation != null ? startLocation.toLocation() : null;
    }

    public Boolean isStarted() {
        return started;
    }

    public void setStarted(Boolean started) {
        this.started = started;
    }
}
