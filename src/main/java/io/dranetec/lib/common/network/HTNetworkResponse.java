package io.dranetec.lib.common.network;

import com.android.volley.VolleyError;

public class HTNetworkResponse {

    public interface Listener<T> {
        void onResponse(T response);
    }

    /**
     * volleyError is null for MQTT failures; exception is then the MQTT exception.
     */
    public interface ErrorListener {
        void onErrorResponse(VolleyError volleyError, Exception exception);
    }
}
