/*
 * Immutable holder of the will an MQTT client registers when it connects: a topic, a JSON payload,
 * a QoS level and a retained flag, plus a version name, all fixed by the constructor.
 */
package io.dranetec.lib.common.network;

import org.json.JSONObject;

/**
 * The message the broker publishes for the client when its connection drops unexpectedly.
 */
public class MQTTLastWillTestament {

    private String versionName;
    private String topic;
    /**
     * When NetworkManager connects, it sends this payload as data.toString() encoded in UTF-8, so
     * it must not be null.
     */
    private JSONObject data;
    private int qos;
    private boolean retained;

    public MQTTLastWillTestament(String versionName, String topic, JSONObject data, int qos, boolean retained) {
        this.versionName = versionName;
        this.topic = topic;
        this.data = data;
        this.qos = qos;
        this.retained = retained;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getTopic() {
        return topic;
    }

    public JSONObject getData() {
        return data;
    }

    public int getQos() {
        return qos;
    }

    public boolean isRetained() {
        return retained;
    }
}
