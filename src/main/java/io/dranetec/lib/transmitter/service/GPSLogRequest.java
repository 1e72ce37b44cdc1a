/*
 * Pairs a batch of GPSLocation entries with a Boolean completed flag that stays null until
 * setCompleted is called, in the same shape as DeviceInfoRequest.
 */
package io.dranetec.lib.transmitter.service;

import java.util.List;

class GPSLogRequest {

    private List<GPSLocation> gpsLocations;

    private Boolean completed;

    public List<GPSLocation> getGpsLocations() {
        return this.gpsLocations;
    }

    public Boolean isCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public GPSLogRequest(List<GPSLocation> gpsLocations) {
        this.gpsLocations = gpsLocations;
    }

}
