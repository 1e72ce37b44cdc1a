package io.dranetec.lib.common.network;

import android.content.Context;

/**
 * An HTTP POST, or an MQTT publish on the topic given as url; data is a JSONObject or JSONArray.
 */
public class HTPostNetworkRequest<T> extends HTNetworkRequest {

    private Object data;
    private Class<T> responseType;
    private HTNetworkResponse.Listener<T> listener;
    private HTNetworkResponse.ErrorListener errorListener;

    public HTPostNetworkRequest(String tag, Context context, String versionName, String url,
                                HTNetworkClient networkClient, Object data, Class<T> responseType,
                                HTNetworkResponse.Listener<T> listener,
                                HTNetworkResponse.ErrorListener errorListener) {
        super(tag, context, versionName, url, networkClient);
        this.data = data;
        this.responseType = responseType;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public Object getData() {
        return data;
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
}
