/*
 * Pairs a batch of DeviceInfo records with a completed flag. The flag is a Boolean that stays null
 * until setCompleted is called, so callers can tell an unset flag from false.
 */
package io.dranetec.lib.transmitter.service;

import java.util.List;

class DeviceInfoRequest {

    private List<DeviceInfo> deviceInfo;

    private Boolean completed;

    public List<DeviceInfo> getDeviceInfo() {
        return this.deviceInfo;
    }

    public Boolean isCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public DeviceInfoRequest(List<DeviceInfo> deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

}
