/*
 * Holds one device-info JSON record with its table row id. The id stays 0 until it is set, and
 * rows read back from the table carry their _id so they can be deleted by it.
 */
package io.dranetec.lib.transmitter.service;

import com.google.gson.annotations.Expose;

import org.json.JSONObject;

class DeviceInfo {

    /**
     * Expose with both flags false keeps the row id out of Gson output and input when Expose is
     * honoured.
     */
    @Expose(deserialize = false, serialize = false)
    private int id;

    private JSONObject deviceInfoJson;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public JSONObject getDeviceInfoJson() {
        return this.deviceInfoJson;
    }

    public void setDeviceInfoJson(JSONObject deviceInfoJson) {
        this.deviceInfoJson = deviceInfoJson;
    }

    public DeviceInfo(JSONObject deviceInfoJson) {
        this.deviceInfoJson = deviceInfoJson;
    }

    public DeviceInfo(int id, JSONObject deviceInfoJson) {
        this.id = id;
        this.deviceInfoJson = deviceInfoJson;
    }
}
