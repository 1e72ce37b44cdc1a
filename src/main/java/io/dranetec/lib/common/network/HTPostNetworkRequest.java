package io.dranetec.lib.common.network;

import android.content.Context;

/**
 * An HTTP POST, or an MQTT publish on the topic given as url; data is a JSONObject or JSONArray.
 */
public class HTPostNetworkRequest<T> extends HTNetworkRequest<T> {

    private Object data;

    public HTPostNetworkRequest(String tag, Context context, String versionName, String url,
                                HTNetworkClient networkClient, Object data, Class<T> responseType,
                                HTNetworkResponse.Listener<T> listener,
                                HTNetworkResponse.ErrorListener errorListener) {
        super(tag, context, versionName, url, networkClient, responseType, listener, errorListener);
        this.data = data;
    }

    public Object getData() {
        return data;
    }

}
