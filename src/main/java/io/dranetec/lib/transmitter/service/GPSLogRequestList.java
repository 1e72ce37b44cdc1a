package io.dranetec.lib.transmitter.service;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits stored locations into upload batches and tells when every batch has a result.
 */
class GPSLogRequestList {

    /**
     * Most locations sent in one batch.
     */
    private static final int MAX_LOCATIONS_PER_REQUEST = 50;

    private List<GPSLogRequest> requests = new ArrayList<>();

    /**
     * Each batch gets its own copy of its part of the list, so clearing one batch leaves the
     * others untouched.
     */
    public GPSLogRequestList(List<GPSLocation> gpsLocations) {
        for (int start = 0; start < gpsLocations.size(); start += MAX_LOCATIONS_PER_REQUEST) {
            int end = Math.min(start + MAX_LOCATIONS_PER_REQUEST, gpsLocations.size());
            requests.add(new GPSLogRequest(new ArrayList<>(gpsLocations.subList(start, end))));
        }
    }

    public List<GPSLogRequest> getRequests() {
        return requests;
    }

    /**
     * True once every batch has a result, whether success or failure.
     */
    public boolean haveAllLogsBeenPosted() {
        for (GPSLogRequest request : requests) {
            if (request.isCompleted() == null) {
                return false;
            }
        }
        return true;
    }

    public boolean haveAllLogsBeenPostedSuccessfully() {
        for (GPSLogRequest request : requests) {
            if (!Boolean.TRUE.equals(request.isCompleted())) {
                return false;
            }
        }
        return true;
    }
}
