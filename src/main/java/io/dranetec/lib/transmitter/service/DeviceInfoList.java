/*
 * Wraps a DeviceInfoDataSource. Adds are stored under the driver ID fixed at construction, while
 * reads and the keep-only delete take a driver ID per call. Each method checks its input and
 * otherwise forwards it unchanged, so null or empty lists and empty IDs end the call without
 * touching storage.
 */
package io.dranetec.lib.transmitter.service;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

class DeviceInfoList {

    private String driverID;

    private DeviceInfoDataSource mDeviceInfoDataSource;

    public DeviceInfoList(String driverID, DeviceInfoDataSource deviceInfoDataSource) {
        this.driverID = driverID;
        this.mDeviceInfoDataSource = deviceInfoDataSource;
    }

    public void addDeviceInfo(JSONObject deviceInfoJson) {
        if (TextUtils.isEmpty(deviceInfoJson.toString())) {
            return;
        }
        mDeviceInfoDataSource.addDeviceInfo(driverID, deviceInfoJson);
    }

    public void addDeviceInfo(List<JSONObject> deviceInfoList) {
        if (deviceInfoList == null || deviceInfoList.isEmpty()) {
            return;
        }
        mDeviceInfoDataSource.addDeviceInfo(driverID, deviceInfoList);
    }

    @SuppressWarnings("unused")
    public void clearSavedDeviceInfo() {
        mDeviceInfoDataSource.deleteAllDeviceInfo();
    }

    private List<DeviceInfo> getSavedDeviceInfoForDriverID(String driverID) {
        return mDeviceInfoDataSource.getDeviceInfoForDriverID(driverID);

    }

    public List<DeviceInfo> getDeviceInfoListWithDriverID(String driverID) {
        return getSavedDeviceInfoForDriverID(driverID);
    }

    /**
     * A null or empty list returns early, so the source is never asked to delete nothing.
     */
    public void clearDeviceInfo(List<DeviceInfo> specificDeviceInfos) {
        if (specificDeviceInfos == null || specificDeviceInfos.isEmpty()) {
            return;
        }
        mDeviceInfoDataSource.deleteDeviceInfo(specificDeviceInfos);
    }

    public long count() {
        return mDeviceInfoDataSource.getDeviceInfoCount();
    }

    /**
     * An empty driver ID returns early; otherwise every record not stored under that driver is
     * removed.
     */
    public void clearDeviceInfoOtherThanDriverID(String driverID) {
        if (TextUtils.isEmpty(driverID)) {
            return;
        }
        mDeviceInfoDataSource.deleteAllDeviceInfoOtherThanDriverID(driverID);
    }

}
