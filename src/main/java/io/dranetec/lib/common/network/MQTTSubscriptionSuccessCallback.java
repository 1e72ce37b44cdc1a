/*
 * Told, on the main looper, which topic's subscription the broker acknowledged.
 */
package io.dranetec.lib.common.network;

public interface MQTTSubscriptionSuccessCallback {
    void onMQTTSubscriptionSuccess(String topic);
}
