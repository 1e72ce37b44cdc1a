/*
 * Extends the shared request fields with two MQTT callbacks and a driver ID. These are only stored
 * here and handed out through getters for whoever carries out a GET or subscription. The
 * constructor passes everything else to HTNetworkRequest, so the tag, URL or topic, client, reply
 * type and listeners behave as for any other request.
 */
package io.dranetec.lib.common.network;

import android.content.Context;

/**
 * An HTTP GET, or an MQTT subscription to the topic given as url.
 */
public class HTGetNetworkRequest<T> extends HTNetworkRequest<T> {

    private MQTTMessageArrivedCallback messageArrivedCallback;
    private MQTTSubscriptionSuccessCallback subscriptionSuccessCallback;
    private String driverID;

    public HTGetNetworkRequest(String tag, Context context, String versionName, String url,
                               HTNetworkClient networkClient, Class<T> responseType,
                               HTNetworkResponse.Listener<T> listener,
                               HTNetworkResponse.ErrorListener errorListener,
                               MQTTMessageArrivedCallback messageArrivedCallback,
                               MQTTSubscriptionSuccessCallback subscriptionSuccessCallback,
                               String driverID) {
        super(tag, context, versionName, url, networkClient, responseType, listener, errorListener);
        this.messageArrivedCallback = messageArrivedCallback;
        this.subscriptionSuccessCallback = subscriptionSuccessCallback;
        this.driverID = driverID;
    }

    public MQTTMessageArrivedCallback getMessageArrivedCallback() {
        return messageArrivedCallback;
    }

    public MQTTSubscriptionSuccessCallback getSubscriptionSuccessCallback() {
        return subscriptionSuccessCallback;
    }

    public String getDriverID() {
        return driverID;
    }
}
