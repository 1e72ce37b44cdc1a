package io.dranetec.lib.transmitter.service;

import android.location.Location;

import io.dranetec.lib.transmitter.model.HTTripParams;

import java.util.ArrayList;
import java.util.Date;

/**
 * A trip start that failed offline, queued for retry. It keeps the params' start time, so the
 * retried start carries the time it was first asked for.
 */
class PendingStartTrip extends PendingItem {

    private String tripID;

    private String driverID;

    private ArrayList<String> taskIDs;

    private String vehicleType;

    public PendingStartTrip(HTTripParams params) {
        super(params.getStartLocation(), params.getStartTime());
        this.tripID = params.getTripID();
        this.driverID = params.getDriverID();
        this.taskIDs = params.getTaskIDs();
        this.vehicleType = params.getVehicleType();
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
        return getTime();
    }

    public Location getStartLocation() {
        return getLocation();
    }

    public void setStarted(Boolean started) {
        setResult(started);
    }
}
