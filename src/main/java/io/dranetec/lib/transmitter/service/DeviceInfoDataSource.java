/*
 * Storage contract for device-info records grouped by driver ID; DeviceInfoList forwards each of
 * its operations to one of these methods.
 */
package io.dranetec.lib.transmitter.service;

import java.util.List;

import org.json.JSONObject;

interface DeviceInfoDataSource {

    long getDeviceInfoCount();

    void addDeviceInfo(String driverID, JSONObject deviceInfoJson);

    void addDeviceInfo(String driverID, List<JSONObject> deviceInfosList);

    void deleteDeviceInfo(List<DeviceInfo> deviceInfoList);

    void deleteAllDeviceInfo();

    List<DeviceInfo> getDeviceInfoForDriverID(String driverID);

    void deleteAllDeviceInfoOtherThanDriverID(String driverID);
}
