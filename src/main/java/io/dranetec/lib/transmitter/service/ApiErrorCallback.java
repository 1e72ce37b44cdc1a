package io.dranetec.lib.transmitter.service;

import com.android.volley.VolleyError;

/**
 * Shared failure hook; each client callback subclass adds its own success method.
 */
abstract class ApiErrorCallback {

    /**
     * Called when an error has been occurred during a request.
     */
    public abstract void onError(VolleyError volleyError, Exception exception);

}
