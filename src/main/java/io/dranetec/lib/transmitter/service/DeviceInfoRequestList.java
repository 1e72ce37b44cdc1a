package io.dranetec.lib.transmitter.service;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits stored device info into upload batches and tells when every batch has a result.
 */
class DeviceInfoRequestList {

    /**
     * Most device info rows sent in one batch.
     */
    private static final int MAX_DEVICE_INFO_PER_REQUEST = 50;

    private List<DeviceInfoRequest> requests = new ArrayList<>();

    /**
     * Each batch gets its own copy of its part of the list, so clearing one batch leaves the
     * others untouched.
     */
    public DeviceInfoRequestList(List<DeviceInfo> deviceInfoList) {
        for (int start = 0; start < deviceInfoList.size(); start += MAX_DEVICE_INFO_PER_REQUEST) {
            int end = Math.min(start + MAX_DEVICE_INFO_PER_REQUEST, deviceInfoList.size());
            requests.add(new DeviceInfoRequest(new ArrayList<>(deviceInfoList.subList(start, end))));
        }
    }

    public List<DeviceInfoRequest> getRequests() {
        return requests;
    }

    /**
     * True once every batch has a result, whether success or failure.
     */
    public boolean haveAllLogsBeenPosted() {
        for (DeviceInfoRequest request : requests) {
            if (request.isCompleted() == null) {
                return false;
            }
        }
        return true;
    }

    public boolean haveAllLogsBeenPostedSuccessfully() {
        for (DeviceInfoRequest request : requests) {
            if (!Boolean.TRUE.equals(request.isCompleted())) {
                return false;
            }
        }
        return true;
    }
}
