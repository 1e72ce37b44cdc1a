/*
 * Receives a subscribed topic's UTF-8 payload; any exception it throws is only logged.
 */
package io.dranetec.lib.common.network;

public interface MQTTMessageArrivedCallback {
    void onMessageArrived(String topic, String message) throws Exception;
}
