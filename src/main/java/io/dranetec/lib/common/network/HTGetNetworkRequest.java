package io.dranetec.lib.common.network;

import android.content.Context;

/**
 * An HTTP GET, or an MQTT subscription to the topic given as url.
 */
public class HTGetNetworkRequest<T> extends HTNetworkRequest {

    private Class<T> responseType;
    private HTNetworkResponse.Listener<T> listener;
    private HTNetworkResponse.ErrorListener errorListener;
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
        super(tag, context, versionName, url, networkClient);
        this.responseType = responseType;
        this.listener = listener;
        this.errorListener = errorListener;
        this.messageArrivedCallback = messageArrivedCallback;
        this.subscriptionSuccessCallback = subscriptionSuccessCallback;
        this.driverID = driverID;
    }

    public Class<T> getResponseType() {
        return responseType;
    }

    public HTNetworkResponse.Listener<T> getListener() {
        return listener;
    }

    public HTNetworkResponse.ErrorListener getErrorListener() {
        return errorListener;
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
